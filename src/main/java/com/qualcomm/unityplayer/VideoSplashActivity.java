/*
 * Plays splash.mp4 full screen in a SplashVideoView, then hands over to the game through
 * ProxyActivity.LaunchGameActivity. It moves on when the view reports completion, or when the
 * activity resumes after a pause, since a paused splash is stopped and never replayed. On KitKat
 * and later it keeps immersive mode: a visibility listener hides the bars again whenever they come
 * back, and the flags are set once more on resume and on regaining focus. Back is ignored, and
 * landscape is requested again after each configuration change.
 */
package com.qualcomm.unityplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VideoSplashActivity extends Activity implements SplashVideoView.Listener
{
    private SplashVideoView videoView = null;
    /**
     * Set by the first onPause and cleared in onResume after moving on.
     */
    private boolean bIsPaused = false;
    private final boolean bStretchVideo = false;

    private final String VIDEOSPLASH_FILEPATH = "splash.mp4";
    private final String LOG_TAG = "VideoSplashActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        videoView = new SplashVideoView(this, null, VIDEOSPLASH_FILEPATH);

        if(!hideSystemUIListener())
        {
            Log.i(LOG_TAG, "Build version in onCreate was not KITKAT");
        }

        ViewGroup rootView = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER 	   
                );       
        videoView.setLayoutParams(lp);
        videoView.setListener(this);
        videoView.requestFocus();
        
        rootView.addView(videoView);
        
        setContentView(rootView);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The flag keeps a second onPause before a resume from stopping the video again.
        if(!bIsPaused)
        {
            bIsPaused = true;

            if(videoView != null)
                videoView.stop();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(!hideSystemUI())
        {
            Log.i(LOG_TAG, "Build version in onResume was not KITKAT");
        }

        // Only after a pause: the video is not restarted, and the game is launched instead.
        if(bIsPaused)
        {
            if(videoView != null)
                videoView.stop();
            
            ContinueForward();
            bIsPaused = false;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops playback whenever the activity leaves the screen, whether it was paused first or
        // not.
        if(videoView!=null)
            videoView.stop();
    }
            
    @Override
    public void onCompletion() {
        // SplashVideoView.Listener callback; moves on exactly as a resume after a pause does.
        ContinueForward();
    }

    private void ContinueForward()
    {
        // This activity does not call finish here.
        ProxyActivity.LaunchGameActivity(this);
    }
        
    /**
     * Leaving out super.onBackPressed means back neither skips nor closes the splash.
     */
    public void onBackPressed()
    {
        // disable it
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Asks for landscape again after every configuration change, such as a rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Acts only when focus is gained; losing focus does nothing.
        if(hasFocus && !hideSystemUI())
        {
            Log.i(LOG_TAG, "Build version in onWindowFocusChanged was not KITKAT");
        }
    }

    private boolean hideSystemUIListener()
    {
        boolean buildVersionKITKAT = false;

        // KitKat is the first level with SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Log.i(LOG_TAG, "Registering setSystemUiVisibiliy Listener for Immersive Mode...");

            //needs to be final to access it via the listener
            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Acts only when the fullscreen or immersive-sticky bit is missing, then sets
                    // all six flags again; its own update sets both bits, so it does not set them
                    // a second time.
                    if((visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN)) != (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN))
                    {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            });

            buildVersionKITKAT = true;
        }

        // False before KitKat; callers only log it.
        return buildVersionKITKAT;
    }

    private boolean hideSystemUI()
    {
        boolean buildVersionKITKAT = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Log.i(LOG_TAG, "Calling setSystemUiVisibiliy for Immersive Mode...");

            // also call it whenever this activity gets the focus back
            View decorView = getWindow().getDecorView();
            // Same six flags the visibility listener applies.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

            buildVersionKITKAT = true;
        }

        return buildVersionKITKAT;
    }

}
