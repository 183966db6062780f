/*
 * Checks whether a MIME type string names a video by comparing the text before its first slash
 * with "video".
 */
package com.galvolix.videoplayer.util;

public abstract class MimeTypes {

    /**
     * Yields an empty string for null or slashless input, so isVideo then returns false.
     */
    private static String getTopLevelType(String mimeType) {
        if (mimeType == null) {
            return "";
        }
        int indexOfSlash = mimeType.indexOf('/');
        if (indexOfSlash == -1) {
            return "";
        }
        return mimeType.substring(0, indexOfSlash);
    }

    public static boolean isVideo(String mimeType) {
        return getTopLevelType(mimeType).equals("video");
    }
}
