/*
 * Shows the license text in a dialog fragment with a fixed title. onCreateView inflates the layout
 * and then posts loadAgreement to the dialog window's decor view, so the asset read and HTML parse
 * run on a later pass of the main message loop instead of during view creation. loadAgreement
 * reads the whole asset, decodes it one byte per character as ISO-8859-1 and renders it as HTML.
 * Read errors are logged and leave the text unset.
 */
package com.qualcomm.unityplayer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class EULAFragment extends DialogFragment {

    static EULAFragment newInstance() {
        return new EULAFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(Html.fromHtml("End User License Agreement"));

        View root = inflater.inflate(Utils.getResourceIdentifier("fragment_eula","layout",getActivity()), container);

        final TextView agreement = (TextView)root.findViewById(Utils.getResourceIdentifier("agreement","id",getActivity()));

        // The TextView is captured as final so the posted runnable can fill it once the current
        // pass of view creation has returned.
        getDialog().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                loadAgreement(agreement);
            }
        });

        return root;
    }

    void loadAgreement(TextView tv) {

        InputStream ins = null;
        try {
            ins = getActivity().getAssets().open("eula_en_US.html");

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


}
