/*
 * Gates the app behind a license dialog whose acceptance is stored in private shared preferences.
 * onCreate checks the stored flag: if it is already set, the activity moves straight on to
 * ProxyActivity; otherwise it shows a non-cancelable dialog whose agreement text, loaded from an
 * HTML asset, stays hidden until a button reveals it. Accepting, by a tap or a gamepad A key-up,
 * saves the flag and continues forward. Declining, by a tap or a B key-up, only finishes the
 * activity, so the check runs again on the next launch. isOkToContinue lets other activities read
 * the same flag.
 */
package com.qualcomm.unityplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class EULAActivity extends Activity implements DialogInterface.OnKeyListener {

    /**
     * The same preference file name is used by FirstRunActivity, so both flags live in one file.
     */
    static final String PREFERENCES_NAME = "com.qualcomm.sgs.reignofamiratlk";
    static final String PREFERENCE_ITEM__IS_EULA_ACCEPTED = "isEULAAccepted";
    /**
     * Passed to showDialog and matched in onCreateDialog to pick which dialog to build.
     */
    static final int DIALOG_ID__SHOW_EULA = 501;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread's
     * message loop.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout is inflated with the dialog theme already
        // applied.
        setTheme(android.R.style.Theme_Dialog);
        setContentView( Utils.getResourceIdentifier("activity_eula", "layout", this) );

        performCheck();
    }

    /**
     * Always call this after the super.onCreate(...)
     * @param thisActivity The current activity
     */
    protected static boolean isOkToContinue( Activity thisActivity) {
        // Reads the same flag as performCheck; it is false until Accept has stored true.
        return isEULAAccepted(thisActivity);
    }

    private void performCheck()
    {
        if (isEULAAccepted(this))
        {
            ContinueForward();
        }
        else
        {
            // The first call makes the activity build the dialog through onCreateDialog with this
            // id.
            showDialog(DIALOG_ID__SHOW_EULA);
        }
    }

    private static boolean isEULAAccepted(Activity activity)
    {
        // The default of false means a fresh install always sees the dialog.
        return activity.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(PREFERENCE_ITEM__IS_EULA_ACCEPTED, false);
    }

    private void ContinueForward()
    {
        // continue forward from the message loop rather than from the current call
        handler.post(new Runnable () {

            @Override
            public void run() {
                Intent intent = new Intent();
                // No transition animation, so the hand-off to ProxyActivity is not visible.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setClass(EULAActivity.this, ProxyActivity.class);
                startActivity(intent);

                // Finishing removes this activity from the back stack, so Back from ProxyActivity
                // does not return to the license check.
                finish();
            }

        });

    }

    protected Dialog onCreateDialog(int id)
    {
        if(id == DIALOG_ID__SHOW_EULA)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
            dialogBuilder.setTitle( Html.fromHtml("Reign of Amira<small><small><small><small><sup>TM</sup></small></small></small></small> : The Lost Kingdom") );
            dialogBuilder.setIcon( Utils.getResourceIdentifier("app_icon","drawable",this) );
            // Not cancelable, so Back or an outside touch cannot dismiss it; the key listener
            // handles only A and B.
            dialogBuilder.setCancelable(false).setOnKeyListener( this )
                    .setPositiveButton( "I ACCEPT (A)", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Accept();
                        }
                    }).setNegativeButton( "I DO NOT ACCEPT (B)", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Decline();
                        }
                    });

            LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate( Utils.getResourceIdentifier("dialog_eula","layout",this), (ViewGroup) findViewById(Utils.getResourceIdentifier("root","id",this)));

            TextView agreement = (TextView)layout.findViewById(Utils.getResourceIdentifier("agreement","id",this));
            loadAgreement(agreement);

            // Made final so the click handler below can reveal it: a click hides the button and
            // shows the agreement, so the text appears only on request.
            final View agreement_root = layout.findViewById(Utils.getResourceIdentifier("agreement_root","id",this));

            View button = layout.findViewById(Utils.getResourceIdentifier("button_showEULA","id",this));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                    agreement_root.setVisibility(View.VISIBLE);
                }
            });

            dialogBuilder.setView(layout);

            return dialogBuilder.create();
        }
        else
        {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Sizes the buffer from available() and fills it in one read, then decodes it as ISO-8859-1,
     * where each byte becomes exactly one character. The result is rendered as HTML; on an
     * IOException the error is logged and the text view keeps its previous content.
     */
    void loadAgreement(TextView tv) {

        InputStream ins = null;
        try {
            ins = getAssets().open("eula_en_US.html");

            // Extract the entire input stream to a byte array
            int length = ins.available();
            byte[] data = new byte[length];
            ins.read(data);

            String decoded = new String(data, "ISO-8859-1");

            // Display the agreement text
            tv.setText( Html.fromHtml(decoded) );
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
        finally {
            if( ins != null ) {
                try {
                    ins.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returning true consumes A and B. Other keys return false and get default handling.
     * A press sends a key-down and a key-up, and only the key-up acts.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = true;

        // Both branches act on key-up only, so a single press fires Accept or Decline once, not
        // twice.
        if( keyCode == KeyEvent.KEYCODE_BUTTON_A ) {
            if( event.getAction() == KeyEvent.ACTION_UP ) {
                Accept();
            }
        }
        else if(  keyCode == KeyEvent.KEYCODE_BUTTON_B ) {
            if( event.getAction() == KeyEvent.ACTION_UP ) {
                Decline();
            }
        }
        else {
            result = false;
        }
        return result;
    }

    public void Accept()
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // isEULAAccepted already sees true right after this line.
        prefs.edit().putBoolean(PREFERENCE_ITEM__IS_EULA_ACCEPTED, true).apply();

        ContinueForward();
    }

    public void Decline()
    {
        // The flag is not written, so it stays false and the dialog appears again on the next
        // launch.
        finish();
        return;
    }
}
