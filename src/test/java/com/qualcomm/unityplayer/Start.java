/*
 * Each pass builds the activity an intent names, idles the looper, prints its visible texts and
 * surfaces, then lets a second of clock time pass so a video can finish. A showing dialog is
 * printed with its two buttons and answered with the next word from start.press, and the walk also
 * ends on an intent that names no component. The next intent is whatever that activity started,
 * read after any press.
 */
package com.qualcomm.unityplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app as a phone's launcher does and prints what the user sees at each step, until a
 * dialog waits for the user or nothing more starts. It also plays the host's part: it creates the
 * splash's surface, and a video plays for a second.
 * Run with: mvn -q test -Dtest=Start [-Dstart.press=positive,negative,...]
 * where start.press lists the dialog buttons to press in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // An unset property gives one empty entry, which the check below reads as no presses;
        // positive,negative gives two.
        String[] presses = System.getProperty("start.press", "").split(",");
        int pressed = 0;
        // Background work runs at once, so each step is done before its screen is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // The same intent a launcher would use for this package.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            // Without a component there is no activity class to build, so the intent is printed
            // and the walk ends.
            if (intent.getComponent() == null) {
                System.out.println("Intent: " + intent.getAction() + " " + intent.getData());
                return;
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // An activity that finished in onCreate, such as the proxy, is listed without its
            // screen.
            if (activity.isFinishing()) {
                System.out.println("Activity: " + cls.getSimpleName() + " (finished)");
            } else {
                System.out.println("Activity: " + cls.getSimpleName());
                // Surfaces are created everywhere but in the game, whose GL view cannot render
                // here.
                show(activity.getWindow().getDecorView(), cls != HDUnityPlayerActivity.class);
                // 1100 ms passes the 1000 ms clip length, so a video started here has completed
                // before the next intent is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            }

            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog stays recorded after it closes, hence the isShowing check.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                show(shadowOf(dialog).getView(), false);
                System.out.println("  Buttons: [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                        + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
                // Stops with the dialog waiting when the presses run out or the next one is empty.
                if (pressed >= presses.length || presses[pressed].isEmpty()) {
                    return;
                }
                String press = presses[pressed++];
                System.out.println("  Pressed: " + press);
                // Any word other than positive presses the negative button.
                dialog.getButton("positive".equals(press) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Null, when nothing was started, ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Prints the visible texts and surfaces; with createSurfaces, creates the surfaces too. */
    private static void show(View view, boolean createSurfaces) {
        // Hidden views and everything under them are skipped.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof SurfaceView) {
            System.out.println("  " + view.getClass().getSimpleName());
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Each callback on the holder, including the view's own, is told that the surface
            // exists.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                if (createSurfaces) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        // Children are visited in layout order, depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), createSurfaces);
            }
        }
    }
}
