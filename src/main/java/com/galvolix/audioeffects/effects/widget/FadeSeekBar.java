/*
 * Seek bar whose setEnabled only controls touch handling. While it is off, onTouchEvent returns
 * false without passing the event to the superclass.
 */
package com.galvolix.audioeffects.effects.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class FadeSeekBar extends AppCompatSeekBar {

    private boolean mEnabled = true;

    public FadeSeekBar(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEnabled) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    // Only blocks touch input; the view's enabled state is left unchanged
    @Override
    public void setEnabled(boolean states) {
        mEnabled = states;
    }
}
