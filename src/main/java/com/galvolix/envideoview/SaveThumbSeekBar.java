package com.galvolix.envideoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar that keeps its thumb drawable so getThumb() can return it, and that ignores touches when disabled.
 */
public class SaveThumbSeekBar extends AppCompatSeekBar {

    private boolean mEnabled = true;

    //saved thumb drawable, returned by getThumb()
    private Drawable mThumb;

    public SaveThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Drawable getThumb() {
        return mThumb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, touches are reported as unhandled and never reach the seek bar, so the
        // thumb cannot be dragged.
        return mEnabled && super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only this flag changes. super.setEnabled is not called.
        mEnabled = enabled;
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Stored so getThumb() returns the same drawable that was passed in.
        mThumb = thumb;
        super.setThumb(thumb);
    }
}
