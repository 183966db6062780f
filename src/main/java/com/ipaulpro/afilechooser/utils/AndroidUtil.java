package com.ipaulpro.afilechooser.utils;

import android.os.Build;

/**
 * Helper/utility class to quickly identify legacy and newer versions of Android OS.
 */
public abstract class AndroidUtil {

    /**
     * OS build >= N
     */
    public static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * OS build >= O
     */
    public static final boolean isOOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * OS build >= P
     */
    public static final boolean isPOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    /**
     * OS build >= Q (Android 10)
     */
    public static final boolean isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Each flag is read once, when the class loads. SDK_INT cannot change within a running
     * process, so the cached value stays correct. These three flags cover R, S and Tiramisu.
     */
    public static final boolean isROrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    public static final boolean isSOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    public static final boolean isTOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    /**
     * OS build >= L.
     */
    public static final boolean isLolliPopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * OS build >= MarshMallow
     */
    public static final boolean isMarshMallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * OS build >= Jelly Bean.
     */
    public static final boolean isJellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * OS build >= KitKat.
     */
    public static final boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /**
     * OS build >= Jelly Bean MR2.
     */
    public static final boolean isJellyBeanMR2OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * OS build >= Jelly Bean MR1.
     */
    public static final boolean isJellyBeanMR1OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * OS build >= Ice Cream Sandwich
     */
    public static final boolean isICSOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * OS build >= honeycomb mr2
     */
    public static final boolean isHoneycombMr2OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;

    /**
     * OS build >= honeycomb mr1
     */
    public static final boolean isHoneycombMr1OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;

    /**
     * OS build >= honeycomb.
     */
    public static final boolean isHoneycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Scoped storage is treated as in force from Q on. This returns the cached flag, so the answer
     * is fixed for the life of the process.
     */
    public static boolean useScopeStorage(){
        return isQOrLater;
    }
}
