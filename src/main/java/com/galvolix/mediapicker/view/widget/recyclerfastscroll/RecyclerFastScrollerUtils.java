/*
 * Static helpers that convert dp to whole pixels, set a view's background, read one color from a
 * theme attribute, and report whether the layout direction is right-to-left; each one works only
 * on the Context or View it is given and keeps no state.
 */
package com.galvolix.mediapicker.view.widget.recyclerfastscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Utility class for keeping common functions.
 */

public abstract class RecyclerFastScrollerUtils {

    public static int convertDpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static int resolveColor(Context context, int attribute) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attribute});
        // Yields 0 when the attribute holds no color.
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
