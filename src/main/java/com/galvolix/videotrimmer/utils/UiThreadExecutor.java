/*
 * Holds a handler on the main looper plus a map of named entries that cancelAll removes under the
 * map's lock.
 */
package com.galvolix.videotrimmer.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public abstract class UiThreadExecutor {

    private static final Map TOKENS = new HashMap();
    /**
     * Messages carrying a callback run it on the main thread and then pass their obj, cast to
     * Token, to decrementToken; others get the default handling.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.getCallback() != null) {
                msg.getCallback().run();
                decrementToken(((Token)msg.obj));
            } else {
                super.handleMessage(msg);
            }

        }
    };

    public static void cancelAll(String uniqueName) {
        synchronized(TOKENS) {
            // Token has no instances, so any stored value fails this cast
            Token token = (Token)TOKENS.remove(uniqueName);
        }
    }

    private static void decrementToken(Token token) {
        synchronized(TOKENS) {
            throw null;
        }
    }

    private abstract static class Token {
    }
}
