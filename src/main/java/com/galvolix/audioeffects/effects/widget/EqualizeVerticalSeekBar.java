/*
 * Seek bar shown as a vertical bar. Drawing rotates the canvas, and measuring and size changes
 * swap width and height, so the superclass treats the height as its track length. onTouchEvent is
 * replaced: a drag starts only when the press lands near the thumb, and finger height maps to
 * progress with the maximum at the top. Changes go to OnVerticalSeekBarChangeListener, and
 * mFromUser is true from a thumb press until up or cancel, so progress callbacks can tell drags
 * apart from calls to setProgress in code.
 */
package com.galvolix.audioeffects.effects.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class EqualizeVerticalSeekBar extends AppCompatSeekBar {

    /**
     * Slop in dp; isWithinThumb multiplies it by the screen density.
     */
    private static float THUMB_SLOP = 25;

    private boolean mIsMovingThumb = false;
    private boolean mFromUser;

    public EqualizeVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns y ± slop into a progress window. Example: max 400, height 400px, density 2 (slop
     * 50px), y 100: s = 150 and e = 50, so the press counts only if progress is between 250 and
     * 350.
     */
    private boolean isWithinThumb(MotionEvent event) {
        final int progress = getProgress();
        final float density = getResources().getDisplayMetrics().density;
        final float height = getHeight();
        final float y = event.getY();
        final float px = THUMB_SLOP * density;

        final int max = getMax();

        final int s = (int) (max * (y + px) / height);
        final int e = (int) (max * (y - px) / height);

        return progress >= max - s && progress <= max - e;
    }

    // Draw the horizontal seek bar rotated to a vertical orientation
    @Override
    protected void onDraw(Canvas c) {
        // After turning -90 degrees, the shift by -height brings the horizontal drawing back into
        // the view's bounds along the vertical axis.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are passed swapped so the superclass measures a horizontal bar whose length is the
        // available height. The result is then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped sizes let the superclass place the track and thumb along the height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a press away from the thumb means the rest of that gesture
                // is not delivered here, so the parent can use it, for example to scroll.
                if (!isWithinThumb(event)) {
                    return false;
                } else {

                    mFromUser = true;

                    // Stops a scrolling parent from taking over the drag once it has started on
                    // the thumb.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mIsMovingThumb = true;

                    if (mOnVerticalSeekBarChangeListener != null) {
                        mOnVerticalSeekBarChangeListener.onStartTrackingTouch(this);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsMovingThumb) {
                    final int max = getMax();
                    // y = 0 gives max and y = height gives 0. Example: max 400, height 400, y 100
                    // gives 300. Values from outside the view are clamped to 0..max by
                    // ProgressBar.
                    setProgress(max - (int) (max * event.getY() / getHeight()));
                    // Running the size logic again moves the drawn thumb to the new progress in
                    // the rotated layout.
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                } else {
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                mIsMovingThumb = false;
                mFromUser = false;

                if (mOnVerticalSeekBarChangeListener != null) {
                    mOnVerticalSeekBarChangeListener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag the same way as up, so the parent can intercept again and
                // mFromUser goes back to false.
                getParent().requestDisallowInterceptTouchEvent(false);
                mIsMovingThumb = false;
                mFromUser = false;

                if (mOnVerticalSeekBarChangeListener != null) {
                    mOnVerticalSeekBarChangeListener.onStopTrackingTouch(this);
                }
                break;

            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }

        return true;
    }

    /**
     * Thread-safe method for setting the progress.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Every call notifies the listener, including calls made in code, which pass mFromUser as
        // false unless a drag is in progress. getProgress gives the clamped value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);

        if (mOnVerticalSeekBarChangeListener != null) {
            mOnVerticalSeekBarChangeListener.onProgressChanged(this, getProgress(), mFromUser);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        // Always throws, so listeners must use setOnVerticalSeekBarChangeListener, the only path
        // that receives this class's callbacks.
        throw new IllegalStateException(
                "Should not call setOnSeekBarChangeListener directly, use setOnVerticalSeekBarChangeListener instead");
    }

    private OnVerticalSeekBarChangeListener mOnVerticalSeekBarChangeListener;

    public void setOnVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener onVerticalSeekBarChangeListener) {
        mOnVerticalSeekBarChangeListener = onVerticalSeekBarChangeListener;
    }

    public interface OnVerticalSeekBarChangeListener {

        void onProgressChanged(EqualizeVerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(EqualizeVerticalSeekBar seekBar);

        void onStopTrackingTouch(EqualizeVerticalSeekBar seekBar);
    }
}
