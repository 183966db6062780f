/*
 * Edit-text input filter that accepts a change only when the resulting text parses to an integer
 * lying between the two configured bounds, inclusive.
 */
package com.galvolix.audiocutter;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private int max;
    private int min;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    // The bounds may be given in either order.
    private boolean isInRange(int bound1, int bound2, int value) {
        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Rebuilds the text as it would read after the edit: the kept prefix, then the
            // inserted characters, then the kept suffix.
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            // Returning null keeps the edit. With bounds 0 and 59, "5" plus a typed "9" gives 59
            // and passes, while "6" plus "0" gives 60 and is refused.
            if (isInRange(this.min, this.max, Integer.parseInt(result))) {
                return null;
            }
        } catch (NumberFormatException unused) {
        }
        // Empty or non-numeric text also lands here; the empty string replaces the inserted
        // characters with nothing.
        return "";
    }
}
