/*
 * Picks the next startup screen on every start, in the fixed order agreement, first run, update
 * check, then splash, starting it without animation and finishing at once. Because the gates
 * restart this activity, the decision is remade after each one, and the static shownGates set
 * carries what was already offered across those restarts within one process.
 */
package com.qualcomm.unityplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Launcher activity with no screen of its own. Each gate hands back here when it is done, and the
 * first gate that cannot be skipped is started next; once all are passed the video splash plays,
 * which ends in the game.
 */
public class ProxyActivity extends Activity {

    /**
     * Gates already shown in this launch. One that hands back without passing (nowhere to write
     * the first run's files, an update put off) is not shown again until the next launch.
     */
    private static final Set<Class<?>> shownGates = new HashSet<Class<?>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher starts this activity with ACTION_MAIN; the gates hand back without an action.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // A fresh launcher start empties the set, so gates skipped earlier are offered again.
            shownGates.clear();
        }

        Class<?> next = VideoSplashActivity.class;
        // The agreement is checked every time: declining it closes the app.
        if (!EULAActivity.isOkToContinue(this)) {
            next = EULAActivity.class;
        } else if (!FirstRunActivity.isOkToContinue(this) && shownGates.add(FirstRunActivity.class)) {
            next = FirstRunActivity.class;
        } else if (!VersionCheckerActivity.isOkToContinue(this) && shownGates.add(VersionCheckerActivity.class)) {
            next = VersionCheckerActivity.class;
        }

        Intent intent = new Intent(this, next);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        // Finishing keeps this screenless activity out of the back stack.
        finish();
    }

    /**
     * Starts the game and finishes the caller, so Back does not return to the splash.
     */
    static void LaunchGameActivity(Activity activity) {
        Intent intent = new Intent(activity, HDUnityPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);

        activity.finish();
    }
}
