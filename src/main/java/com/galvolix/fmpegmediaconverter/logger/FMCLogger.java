/*
 * Wraps Log.i behind loggable(); since loggable() returns false, i never logs. A null tag falls
 * back to TAG, a null message to empty.
 */
package com.galvolix.fmpegmediaconverter.logger;

import android.util.Log;

public abstract class FMCLogger {

    private static final String TAG = "FMCLogger";

    public static void i(String tag, String message) {
        if (loggable()) {
            Log.i(tag == null ? TAG : tag, message == null ? "" : message);
        }
    }

    public static boolean loggable() {
        return false;
    }
}
