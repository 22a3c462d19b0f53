/*
 * Runs one-time setup on first launch: it copies the shader_cache asset folder into the app's
 * external files directory while showing progress, then forwards to ProxyActivity. performCheck
 * reads an isFirstRun flag that defaults to true. When the flag is set, it resolves an output
 * directory and starts AssetCopyTask with this activity as listener, and the task's callbacks
 * drive the progress bar and status text. Only onComplete clears the flag, so a launch with no
 * usable output directory moves on without copying and tries again next time. isOkToContinue
 * exposes the same flag to other activities.
 */
package com.qualcomm.unityplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class FirstRunActivity extends Activity implements AssetCopyTask.Listener {

    /**
     * The same preference file name is used by EULAActivity.
     */
    private static final String PREFERENCES_NAME = "com.qualcomm.sgs.reignofamiratlk";
    private static final String PREFERENCE_ITEM__IS_FIRST_RUN = "isFirstRun";

    /**
     * Both views are looked up in onCreate before performCheck runs, because performCheck and the
     * task callbacks write to them.
     */
    ProgressBar progress;
    TextView textStatus;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Utils.getResourceIdentifier("activity_firstrun", "layout", this));

        textStatus = (TextView)findViewById(Utils.getResourceIdentifier("textStatus","id",this));
        progress = (ProgressBar)findViewById(Utils.getResourceIdentifier("progress","id",this));

        performCheck();
    }

    /**
     * Always call this after the super.onCreate(...)
     * @param thisActivity The current activity
     */
    protected static boolean isOkToContinue( Activity thisActivity) {
        return ! isFirstRun(thisActivity);
    }

    private void performCheck()
    {
        boolean isFirstRun = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(PREFERENCE_ITEM__IS_FIRST_RUN, true);

        if (isFirstRun)
        {
            // show first time loading screen here....
            textStatus.setText("Preparing for first run...");

            String srcDirectory = "shader_cache";
            String outputDirectory = getOutputDirectory(srcDirectory);

            if( outputDirectory != null ) {

                AssetCopyTask.Params params = new AssetCopyTask.Params(getAssets(), srcDirectory, outputDirectory);

                // Copy the assets in the background
                AssetCopyTask task = new AssetCopyTask(this);
                // execute runs the copy off the main thread; this activity stays on screen until
                // onComplete forwards.
                task.execute(params);
            }
            else {
                // skip the first run work since we can't save anything to disk
                ContinueForward();
            }
        }
        else
        {
            ContinueForward();
        }
    }

    /**
     * Returns null when write permission is not granted, external storage is not mounted, the
     * directory cannot be created, or any exception occurs. Otherwise it returns an absolute path
     * of the form <external root>/Android/data/<package>/files/shader_cache.
     */
    private String getOutputDirectory( String srcDirectory ) {
        String outputDirectory = null;

        try {
            int permissionCheck = checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {

                    File root = Environment.getExternalStorageDirectory();
                    File baseDir = new File(root.getPath() + "/Android/data/" + getPackageName() + "/files/" + srcDirectory);

                    boolean exists = baseDir.exists();
                    // mkdirs also creates missing parent folders and returns false on failure,
                    // which leaves the result null.
                    if (!exists) {
                        exists = baseDir.mkdirs();
                    }
                    if (exists) {
                        outputDirectory = baseDir.getAbsolutePath();
                    }
                }
            }
        }
        catch( Exception ex ) {

        }

        return outputDirectory;
    }


    private static boolean isFirstRun(Activity activity)
    {
        return activity.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(PREFERENCE_ITEM__IS_FIRST_RUN, true);
    }

    private void ContinueForward()
    {
        Intent intent = new Intent();
        intent.setClass(FirstRunActivity.this, ProxyActivity.class);
        startActivity(intent);

        finish();
    }

    @Override
    public void onComplete()
    {
        // The bar is set to full whatever number of files actually copied.
        progress.setProgress(100);
        textStatus.setText("Ready.");

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // Cleared here only after the task finishes, so an interrupted first run repeats the copy
        // on the next launch.
        prefs.edit().putBoolean(PREFERENCE_ITEM__IS_FIRST_RUN, false).apply();

        ContinueForward();
    }

    @Override
    public void onProgressUpdate(float progress) {
        // Scales the 0 to 1 fraction to whole percent, truncating, so 1/3 becomes 33 and the final
        // 1.0 becomes 100.
        this.progress.setProgress( (int)(progress * 100.0f) );
    }


}
