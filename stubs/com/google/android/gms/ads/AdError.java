/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry
 * here serves. It serves no ad: every load reports a failure, as when no ad comes.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
