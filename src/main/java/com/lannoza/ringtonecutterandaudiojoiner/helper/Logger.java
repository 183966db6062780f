/*
 * Info logging switched by the constant DEBUG, which is false, so i returns without logging. A
 * null tag or message gets a default.
 */
package com.lannoza.ringtonecutterandaudiojoiner.helper;

import android.util.Log;

public abstract class Logger {

    private static final boolean DEBUG = false;
    private static final String TAG = "Logger";

    public static void i(String tag, String msg) {
        if (!DEBUG) return;
        tag = tag == null ? TAG : tag;
        msg = msg == null ? "" : msg;
        Log.i(tag, msg);
    }
}
