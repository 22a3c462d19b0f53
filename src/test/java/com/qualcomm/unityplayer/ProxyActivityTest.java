/*
 * Sets preferences step by step and checks which screen each launcher start leads to, then walks
 * one launch in which two gates hand back without passing. The helpers build each activity from
 * the intent its predecessor started, so the chain runs as on a device, one step at a time.
 */
package com.qualcomm.unityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences(EULAActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);

    /**
     * ACTION_MAIN marks a launcher start, which empties the set of gates already shown.
     */
    private static final Intent LAUNCHER =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /** Starts the activity that the intent names and returns it. */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is handed over so the activity sees the action its starter gave, or none.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that the intent names and returns the one it starts next. */
    private static Intent next(Intent intent) throws Exception {
        Activity activity = start(intent);
        assertTrue(activity.isFinishing());
        // This removes the intent it returns, so each started activity is read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private Intent launch() throws Exception {
        return next(new Intent(LAUNCHER).setClass(RuntimeEnvironment.getApplication(), ProxyActivity.class));
    }

    @Test
    public void eachLaunchStartsTheFirstGateNotPassed() throws Exception {
        // Fresh preferences: nothing is accepted, so the agreement comes first.
        assertStarts(EULAActivity.class, launch());

        prefs.edit().putBoolean(EULAActivity.PREFERENCE_ITEM__IS_EULA_ACCEPTED, true).commit();
        assertStarts(FirstRunActivity.class, launch());

        // Writing false under the raw key isFirstRun passes the first-run gate.
        prefs.edit().putBoolean("isFirstRun", false).commit();
        assertStarts(VersionCheckerActivity.class, launch());

        // An update time of now passes the update check.
        prefs.edit().putLong(VersionCheckerActivity.PREFERENCE_ITEM__LAST_UPDATE_TIME, System.currentTimeMillis()).commit();
        assertStarts(VideoSplashActivity.class, launch());
    }

    @Test
    public void gatesHandedBackWithoutPassingAreNotShownAgainInTheSameLaunch() throws Exception {
        // Accepted, first run not done and nowhere to write, an update cached and not yet due.
        prefs.edit().putBoolean(EULAActivity.PREFERENCE_ITEM__IS_EULA_ACCEPTED, true)
                .putInt(VersionCheckerActivity.PREFERENCE_ITEM__AVAILABLE_VERSION, 10100086)
                .putLong(VersionCheckerActivity.PREFERENCE_ITEM__LAST_UPDATE_TIME, System.currentTimeMillis())
                .commit();

        Intent firstRun = launch();
        assertStarts(FirstRunActivity.class, firstRun);
        // First run hands back to the proxy, which, having shown it already, moves on to the
        // update check.
        Intent versionChecker = next(next(firstRun));
        assertStarts(VersionCheckerActivity.class, versionChecker);

        // The negative button puts the update off; the proxy then skips the checker and starts the
        // splash.
        Activity checker = start(versionChecker);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarts(VideoSplashActivity.class, next(shadowOf(checker).getNextStartedActivity()));

        // A new start from the launcher begins afresh.
        assertStarts(FirstRunActivity.class, launch());
    }
}
