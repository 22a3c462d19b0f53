/*
 * Drives EULAActivity's dialog under Robolectric: revealing the agreement text, accepting by
 * button or gamepad A, declining by button or gamepad B, and showing EULAFragment from an ordinary
 * activity. Acceptance must store the flag, start ProxyActivity exactly once and finish; declining
 * must finish with nothing stored or started. The preferences read here are the very file the
 * activity writes.
 */
package com.qualcomm.unityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EULAActivityTest {

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences(EULAActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);

    private EULAActivity activity;
    private AlertDialog dialog;

    private void launch() {
        // Idling the main looper runs whatever the activity posted, so the dialog is showing
        // before it is looked up.
        activity = Robolectric.buildActivity(EULAActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's most recent dialog, so each launch() in the loops picks up its own new
        // one.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    /** A gamepad press: its key goes down, then up. */
    private void press(int keyCode) {
        // Down and up are both sent, as a real press would be, so the test holds whichever edge
        // the dialog acts on.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private int id(String name) {
        // Resolves against the launched activity, so this works only after launch().
        return Utils.getResourceIdentifier(name, "id", activity);
    }

    @Test
    public void dialogRevealsTheAgreementFromTheAsset() {
        launch();
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Reign of Amira"));
        View layout = shadowOf(dialog).getView();
        View button = layout.findViewById(id("button_showEULA"));
        View agreementRoot = layout.findViewById(id("agreement_root"));
        assertEquals(View.GONE, agreementRoot.getVisibility());

        // performClick runs the listener at once, so the visibility checks need no idle.
        button.performClick();

        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, agreementRoot.getVisibility());
        TextView agreement = layout.findViewById(id("agreement"));
        // The phrase only proves that the agreement asset was loaded; rewording the asset breaks
        // this check.
        assertTrue(agreement.getText().toString().contains("licensed to you, not sold"));
    }

    @Test
    public void acceptByButtonOrGamepadAStoresTheFlagAndGoesOn() {
        for (int way = 0; way < 2; way++) {
            // Cleared so the second pass starts, like the first, with no acceptance stored.
            prefs.edit().clear().commit();
            launch();
            if (way == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                press(KeyEvent.KEYCODE_BUTTON_A);
            }
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(prefs.getBoolean(EULAActivity.PREFERENCE_ITEM__IS_EULA_ACCEPTED, false));
            assertTrue(EULAActivity.isOkToContinue(activity));
            assertEquals(ProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // getNextStartedActivity removes what it returns, so this null proves exactly one
            // activity was started.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void declineByButtonOrGamepadBClosesAndStoresNothing() {
        for (int way = 0; way < 2; way++) {
            launch();
            if (way == 0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                press(KeyEvent.KEYCODE_BUTTON_B);
            }
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // contains rather than getBoolean, so even a stored false fails.
            assertFalse(prefs.contains(EULAActivity.PREFERENCE_ITEM__IS_EULA_ACCEPTED));
        }
    }

    @Test
    public void fragmentShownByTheGameShowsTheAgreement() {
        // A plain Activity stands in for the game, so the fragment must work without EULAActivity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        EULAFragment fragment = EULAFragment.newInstance();
        fragment.show(game.getFragmentManager(), "eula");
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog exists once the show transaction has run, which the idle above ensures.
        Dialog shown = fragment.getDialog();
        assertTrue(shown.isShowing());
        TextView agreement = shown.findViewById(Utils.getResourceIdentifier("agreement", "id", game));
        assertTrue(agreement.getText().toString().contains("licensed to you, not sold"));
    }
}
