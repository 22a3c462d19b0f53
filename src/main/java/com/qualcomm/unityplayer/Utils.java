/*
 * A single static helper that the tests call to find views such as progress and agreement by their
 * resource names.
 */
package com.qualcomm.unityplayer;

import android.content.Context;

public class Utils {

    /**
     * Looks a resource up by name in the app's own package; 0 when there is none.
     */
    public static int getResourceIdentifier(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
