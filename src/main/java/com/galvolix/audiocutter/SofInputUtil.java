package com.galvolix.audiocutter;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class SofInputUtil {
    public static void hideInputMethod(View view) {
        // getSystemService may return null, so the hide call is skipped then.
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard of the focused view, or of the window when nothing has focus.
     */
    public static void hideInputMethod(Activity activity) {
        View focus = activity.getCurrentFocus();
        hideInputMethod(focus != null ? focus : activity.getWindow().getDecorView());
    }
}
