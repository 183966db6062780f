/*
 * Holds the value and position of one thumb in a two-thumb range control. Thumbs can only be made
 * through initThumbs, because the constructor is private.
 */
package com.galvolix.audioeffects.audiopreview.rangeseekbar;

import java.util.List;
import java.util.Vector;

public class AudioPreviewRangeSeekThumb {

    private float mVal = 0, mPos = 0;
    private int mIndex;

    private AudioPreviewRangeSeekThumb() {

    }

    /**
     * Returns exactly two thumbs, indexed 0 and 1, each with value and position 0 until set. The
     * list is a Vector, which synchronizes each single call.
     */
    public static List initThumbs() {
        List thumbs = new Vector();
        for (int i = 0; i < 2; ++i) {
            AudioPreviewRangeSeekThumb t = new AudioPreviewRangeSeekThumb();
            t.setIndex(i);
            thumbs.add(t);
        }
        return thumbs;
    }

    private void setIndex(int i) {
        mIndex = i;
    }


    public int getIndex() {
        return mIndex;
    }

    public float getPos() {
        return mPos;
    }

    public float getVal() {
        return mVal;
    }

    public void setPos(float pos) {
        mPos = pos;
    }

    public void setVal(float val) {
        mVal = val;
    }

}
