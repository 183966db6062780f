/*
 * A seek bar that only shows progress and ignores touch, and keeps its own reference to the thumb
 * drawable so getThumb returns whatever was last passed to setThumb.
 */
package com.galvolix.audioeffects.audiopreview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class UntouchableSeekBar extends AppCompatSeekBar {

    private Drawable mThumb;

    public UntouchableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Drawable getThumb() {
        // Returns null until setThumb has been called.
        return mThumb;
    }

    // Touch input is ignored so the bar only displays progress.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        super.setThumb(thumb);
    }
}
