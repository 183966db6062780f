/*
 * Formats file sizes, durations and file names as short display text.
 */
package com.galvolix.mediapicker.util;

import android.text.TextUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class Utils {

    /**
     * Uses binary units with one decimal place; for example, 1536 gives "1.5 KB" and 5242880 gives
     * "5.0 MB". Anything below 1024, including negative values, prints as whole bytes.
     */
    public static String formatFileSize(long size) {
        String hrSize;
        if(size < 1024) {
            hrSize = String.format(Locale.US, "%d B", size);
        } else if(size < 1024 * 1024) {
            float k = size / 1024.0f;
            hrSize = String.format(Locale.US, "%.1f KB", k);
        } else if(size < 1024 * 1024 * 1024) {
            float m = ((size / 1024.0f) / 1024.0f);
            hrSize = String.format(Locale.US, "%.1f MB", m);
        } else {
            float g = (((size / 1024.0f) / 1024.0f) / 1024.0f);
            hrSize = String.format(Locale.US, "%.1f GB", g);
        }
        return hrSize;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops any leftover milliseconds. For
     * example, 3725000 gives "01:02:05", and 65000 gives "01:05" because the hour field appears
     * only when it is nonzero.
     */
    public static String getFormattedDuration(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);
        long min = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(min);
        long sec = TimeUnit.MILLISECONDS.toSeconds(duration);

        return (hours > 0) ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, min, sec)
                :String.format(Locale.ENGLISH, "%02d:%02d", min, sec);
    }

    /**
     * Returns the file name up to its last dot, so "/a/clip.final.mp4" gives "clip.final". A name
     * with no dot gives "" rather than the whole name.
     */
    public static String getNameWithoutExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) return "";
        String fileName = new File(filePath).getName();
        if (TextUtils.isEmpty(fileName)) return "";
        int index = fileName.lastIndexOf('.');
        if (index == -1) return "";
        return fileName.substring(0, index);
    }
}
