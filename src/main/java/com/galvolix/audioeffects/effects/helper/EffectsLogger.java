/*
 * Writes info logs only while DEBUG is set, putting the class tag in place of a null tag and an
 * empty string in place of a null message.
 */
package com.galvolix.audioeffects.effects.helper;

import android.util.Log;

public abstract class EffectsLogger {
    private static final String TAG = "EffectsLogger";
    private static boolean DEBUG;

    public static void i(String tag, String msg) {
        if (DEBUG) {
            if(tag == null) tag = TAG;
            if(msg == null) msg = "";

            Log.i(tag, msg);
        }
    }
}
