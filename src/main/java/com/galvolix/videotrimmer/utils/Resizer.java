/*
 * Rescales views laid out for a 1080x1920, 420 dpi reference screen to the current display. init
 * reads the display size, density and orientation into static scale factors, and sizeX and sizeY
 * apply them. ResizeView uses those factors on a view's explicit size, margins, padding and text
 * size, and ResizeViewAndChildren walks a whole tree with it. Until init runs every factor is 1.0,
 * so resizing leaves values unchanged.
 */
package com.galvolix.videotrimmer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public abstract class Resizer {
    private static double dev_w = 1080.0;
    private static double dev_h = 1920.0;
    private static double dev_dpi = 420.0;
    private static double ScaleX = 1.0;
    private static double ScaleY = 1.0;
    private static double ScaleDPI = 1.0;
    private static boolean isPortrait = true;

    public static void ResizeAll(View root) {
        ResizeViewAndChildren(root);
    }

    /**
     * Scales values in place, so calling it twice on one view scales them twice.
     */
    public static void ResizeView(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only explicit positive pixel sizes scale; the match, fill and wrap constants and zero
        // stay as they are.
        if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT &&
                lp.width != ViewGroup.LayoutParams.FILL_PARENT &&
                lp.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
                lp.width > 0) {
            lp.width = (int) sizeX(lp.width);
        }

        if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT &&
                lp.height != ViewGroup.LayoutParams.FILL_PARENT &&
                lp.height != ViewGroup.LayoutParams.WRAP_CONTENT &&
                lp.height > 0) {
            lp.height = (int) sizeY(lp.height);
        }

        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (mlp.leftMargin > 0) mlp.leftMargin = (int) sizeX(mlp.leftMargin);
            if (mlp.rightMargin > 0) mlp.rightMargin = (int) sizeX(mlp.rightMargin);
            if (mlp.topMargin > 0) mlp.topMargin = (int) sizeY(mlp.topMargin);
            if (mlp.bottomMargin > 0) mlp.bottomMargin = (int) sizeY(mlp.bottomMargin);
            // Start and end margins are copied from the scaled left and right ones; any exception
            // here is ignored.
            try {
                mlp.setMarginStart(mlp.leftMargin);
                mlp.setMarginEnd(mlp.rightMargin);
            } catch (Exception ignored) {}
        }

        v.setLayoutParams(lp);
        v.setPadding(
                (int) sizeX(v.getPaddingLeft()),
                (int) sizeY(v.getPaddingTop()),
                (int) sizeX(v.getPaddingRight()),
                (int) sizeY(v.getPaddingBottom())
        );
        // getTextSize is in pixels, so the scaled value is truncated to whole pixels and set back
        // in pixels.
        if (v instanceof TextView) {
            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) sizeY(((TextView) v).getTextSize()));
        }
    }

    /**
     * Resizes the parent before recursing depth-first into each child.
     */
    public static void ResizeViewAndChildren(View v) {
        ResizeView(v);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ResizeViewAndChildren(vg.getChildAt(i));
            }
        }
    }

    private static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return new int[]{size.x, size.y};
    }

    private static Activity act = null;

    public static void init(Activity activity) {
        act = activity;
        init(activity.getApplicationContext());
    }

    public static void init(Context context) {
        int[] sz = getScreenSize(context);
        dev_w = sz[0];
        dev_h = sz[1];
        dev_dpi = context.getResources().getDisplayMetrics().densityDpi;
        // A density below 420 gives a factor above 1, for example 420/320 = 1.3125.
        ScaleDPI = 420.0 / dev_dpi;

        isPortrait = context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        // ScaleX divides the portrait width by 1080 and ScaleY the portrait height by 1920,
        // whichever orientation is current.
        ScaleX = (isPortrait ? dev_w : dev_h) / 1080.0;
        ScaleY = (isPortrait ? dev_h : dev_w) / 1920.0;
    }

    /**
     * Horizontal factor is width/1080 in portrait and width/1920 in landscape, times ScaleDPI; a
     * 720x1280 portrait screen at 320 dpi gives sizeX(30) = 30 x 0.667 x 1.3125 = 26.25.
     */
    public static double sizeX(double x) {
        return x * (isPortrait ? ScaleX : ScaleY) * ScaleDPI;
    }

    public static double sizeY(double y) {
        return y * (isPortrait ? ScaleY : ScaleX) * ScaleDPI;
    }
}
