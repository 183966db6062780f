/*
 * Seek bar that keeps its own reference to the last thumb drawable passed to setThumb and returns
 * it from getThumb.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MySeekBar extends AppCompatSeekBar {
    /**
     * No initializer, so a thumb set while the superclass constructor runs is kept.
     */
    private Drawable mThumb;
    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Drawable getThumb() {
        return mThumb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        super.setThumb(thumb);
    }
}
