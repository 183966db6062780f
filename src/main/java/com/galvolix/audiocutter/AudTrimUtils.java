/*
 * Formats a count of seconds as a clock-style string for display.
 */
package com.galvolix.audiocutter;

import java.util.Formatter;
import java.util.Locale;

public abstract class AudTrimUtils {
    public static String stringForTime(int totalSeconds) {
        // Example: 3725 gives 5 seconds, 2 minutes and 1 hour, so "1:02:05"; 125 has no hours and
        // yields "02:05", with the minutes zero-padded.
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        Formatter formatter = new Formatter();
        if (hours > 0) {
            return formatter.format(Locale.US, "%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)).toString();
        }
        return formatter.format(Locale.US, "%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)).toString();
    }
}
