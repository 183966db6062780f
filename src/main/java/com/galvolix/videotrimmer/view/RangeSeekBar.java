/*
 * Keeps the selection as two fractions of the range and converts them to typed values and to pixel
 * positions. setRangeValues sets the ends, and the getters map the fractions back to T, choosing
 * the boxed type from the minimum's class. On a touch-down the thumb nearest the finger, within
 * two radii, is picked. Moves and the release then set that thumb's fraction, clamped against the
 * other thumb. The listener hears onSeekStart, then value changes either on every move or once on
 * release, then onSeekStop. onMeasure and onDraw use the same layout: one label line plus the
 * thumb diameter.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between two numbers, with each thumb's value written
 * beside it (above the bar when setShowLabelsAbove(true), below otherwise).
 */
public class RangeSeekBar<T extends Number> extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Thumb thumb, T minValue, T maxValue);

        void onSeekStart(RangeSeekBar<?> bar, Thumb thumb, T minValue, T maxValue);

        void onSeekStop(RangeSeekBar<?> bar, Thumb thumb, T minValue, T maxValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final float mThumbRadius;
    /**
     * Either may be null before setRangeValues, and the conversions then treat it as 0.
     */
    private T mAbsoluteMin, mAbsoluteMax;
    // The selection as fractions 0..1 of the whole range.
    private double mNormalizedMin = 0d, mNormalizedMax = 1d;
    private Thumb mPressedThumb;
    private boolean mNotifyWhileDragging;
    private boolean mShowLabelsAbove = true;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * mDensity;
        mPaint.setTextSize(12 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRangeValues(T min, T max) {
        mAbsoluteMin = min;
        mAbsoluteMax = max;
        invalidate();
    }

    public T getSelectedMinValue() {
        return normalizedToValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMax);
    }

    /**
     * Kept within the range and never above the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // Example: range 0 to 100 with the maximum at 0.4; setting 70 gives 0.7, which is cut to
        // 0.4, and values below the range become 0.
        mNormalizedMin = Math.max(0d, Math.min(valueToNormalized(value), mNormalizedMax));
        invalidate();
    }

    /**
     * Kept within the range and never below the selected minimum.
     */
    public void setSelectedMaxValue(T value) {
        mNormalizedMax = Math.min(1d, Math.max(valueToNormalized(value), mNormalizedMin));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notify) {
        mNotifyWhileDragging = notify;
    }

    public void setShowLabelsAbove(boolean above) {
        mShowLabelsAbove = above;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double min = mAbsoluteMin == null ? 0 : mAbsoluteMin.doubleValue();
        double max = mAbsoluteMax == null ? 0 : mAbsoluteMax.doubleValue();
        double value = min + normalized * (max - min);
        if (mAbsoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (mAbsoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        } else if (mAbsoluteMin instanceof Double) {
            return (T) Double.valueOf(value);
        }
        return (T) Integer.valueOf((int) Math.round(value));
    }

    private double valueToNormalized(T value) {
        double min = mAbsoluteMin == null ? 0 : mAbsoluteMin.doubleValue();
        double max = mAbsoluteMax == null ? 0 : mAbsoluteMax.doubleValue();
        // Equal ends would divide by zero, so every value then maps to 0.
        return max == min ? 0d : (value.doubleValue() - min) / (max - min);
    }

    // The thumbs' centres move between one radius in from each edge.
    private float normalizedToScreen(double normalized) {
        // Example: width 300px, no padding, radius 30px at density 3 give centres from 30 to
        // 270px, and 0.5 lands at 150.
        return (float) (getPaddingLeft() + mThumbRadius
                + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        // Inverse of normalizedToScreen, clamped to 0..1; a view too narrow for two radii maps
        // every touch to 0.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - getPaddingLeft() - mThumbRadius) / width));
    }

    private Thumb evalPressedThumb(float x) {
        float minDistance = Math.abs(x - normalizedToScreen(mNormalizedMin));
        float maxDistance = Math.abs(x - normalizedToScreen(mNormalizedMax));
        // A touch farther than a thumb diameter from both thumbs picks neither.
        if (Math.min(minDistance, maxDistance) > 2 * mThumbRadius) {
            return null;
        }
        // On a tie the thumb that can still move toward the touch wins.
        if (minDistance == maxDistance) {
            // Example: both thumbs at 1 and a touch right of them picks MIN, since MAX cannot move
            // further right.
            return x < normalizedToScreen(mNormalizedMin) || mNormalizedMax >= 1d ? Thumb.MIN : Thumb.MAX;
        }
        return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouchEvent(float x) {
        if (mPressedThumb == Thumb.MIN) {
            // The thumbs may meet but never cross.
            mNormalizedMin = Math.min(screenToNormalized(x), mNormalizedMax);
        } else {
            mNormalizedMax = Math.max(screenToNormalized(x), mNormalizedMin);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = evalPressedThumb(event.getX());
                if (mPressedThumb == null) {
                    // A touch that misses both thumbs gets View's default handling, such as
                    // clicks.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // Keeps a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onSeekStart(this, mPressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                }
                // The touch-down itself moves the thumb to the finger, so a touch beside a thumb
                // snaps it there.
                trackTouchEvent(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    trackTouchEvent(event.getX());
                    if (mNotifyWhileDragging && mListener != null) {
                        mListener.onRangeSeekBarValuesChanged(this, mPressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != null) {
                    trackTouchEvent(event.getX());
                    setPressed(false);
                    if (mListener != null) {
                        // Without per-move notifications the listener gets one change at release,
                        // before onSeekStop.
                        if (!mNotifyWhileDragging) {
                            mListener.onRangeSeekBarValuesChanged(this, mPressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                        }
                        mListener.onSeekStop(this, mPressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                    }
                    mPressedThumb = null;
                }
                break;
        }
        // Every event except a touch-down that missed both thumbs is reported as consumed.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Thumb diameter plus one text line (the ascent is negative, so subtracting it adds its
        // height) plus a 4dp gap and the vertical padding.
        int height = (int) (2 * mThumbRadius - mPaint.ascent() + mPaint.descent() + 4 * mDensity)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelHeight = -mPaint.ascent() + mPaint.descent() + 4 * mDensity;
        // Labels above push the thumb centre down by one label line.
        float centerY = getPaddingTop() + mThumbRadius + (mShowLabelsAbove ? labelHeight : 0);
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        // This colour fills the selected span and the idle thumbs; grey marks a disabled bar.
        int active = isEnabled() ? Color.rgb(0x00, 0x96, 0x88) : Color.GRAY;

        mPaint.setColor(Color.LTGRAY);
        // The 2dp grey track spans the full thumb travel; the selected span over it is 4dp thick.
        canvas.drawRect(normalizedToScreen(0), centerY - mDensity, normalizedToScreen(1), centerY + mDensity, mPaint);
        mPaint.setColor(active);
        canvas.drawRect(minX, centerY - 2 * mDensity, maxX, centerY + 2 * mDensity, mPaint);

        drawThumb(canvas, minX, centerY, Thumb.MIN, active);
        drawThumb(canvas, maxX, centerY, Thumb.MAX, active);

        // Text is drawn at its baseline, so subtracting the ascent puts the glyph tops at the top
        // padding, or 2dp below the thumbs' bottom.
        float labelY = mShowLabelsAbove ? getPaddingTop() - mPaint.ascent()
                : centerY + mThumbRadius + 2 * mDensity - mPaint.ascent();
        mPaint.setColor(Color.DKGRAY);
        canvas.drawText(String.valueOf(getSelectedMinValue()), minX, labelY, mPaint);
        canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, labelY, mPaint);
    }

    // A pressed thumb is drawn larger and darker than the idle one.
    private void drawThumb(Canvas canvas, float x, float y, Thumb thumb, int color) {
        boolean pressed = thumb == mPressedThumb;
        mPaint.setColor(pressed ? Color.rgb(0x00, 0x5f, 0x56) : color);
        // An idle thumb has 80% of the radius, e.g. 8dp against 10dp when pressed.
        canvas.drawCircle(x, y, pressed ? mThumbRadius : mThumbRadius * 0.8f, mPaint);
    }
}
