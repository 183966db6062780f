/*
 * Logging hook whose static method takes a tag and message and does nothing.
 */
package com.galvolix.audiocutter;

public abstract class AudTrimLogger {
    public static void i(String tag, String message) {
    }
}
