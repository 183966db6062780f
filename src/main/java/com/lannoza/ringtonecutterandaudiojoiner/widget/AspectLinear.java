package com.lannoza.ringtonecutterandaudiojoiner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lannoza.ringtonecutterandaudiojoiner.R;

/**
 * Keeps its own measured box at mTargetAspect (width / height) by rewriting both specs. A value of
 * 0 or less leaves measuring to LinearLayout unchanged.
 */
public class AspectLinear extends LinearLayout {
    // The desired aspect ratio, width / height.
    private float mTargetAspect = 1.0f;

    public AspectLinear(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        int[] attribute = new int[] { R.attr.aspect };
        TypedArray values = context.obtainStyledAttributes(attributeSet, attribute);
        // Stays 1.0, a square, when the aspect attribute is absent.
        mTargetAspect = values.getFloat(0, mTargetAspect);
        values.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mTargetAspect > 0) {
            int demandedWidth = View.MeasureSpec.getSize(widthSpec);
            int demandedHeight = View.MeasureSpec.getSize(heightSpec);
            if (demandedHeight <= 0) demandedHeight = 1; // dodge divide by 0

            // Get padding
            int widthPadding = getPaddingLeft() + getPaddingRight();
            int heightPadding = getPaddingTop() + getPaddingBottom();

            // Subtract padding
            demandedWidth -= widthPadding;
            demandedHeight -= heightPadding;

            double viewAspectRatio = (double) demandedWidth / (double) demandedHeight;
            // Example: target 2.0 with 300x200 after padding gives 300/200 = 1.5 and 2/1.5 - 1 =
            // 0.33. That is positive, so width is kept and height becomes 150.
            double aspectDifference = mTargetAspect / viewAspectRatio - 1;

            // Within 1% the incoming specs pass through untouched, keeping their original modes.
            if (Math.abs(aspectDifference) < 0.01) {
                // We've pretty much got the aspect ratio right
            } else {
                // Width priority or height priority?
                if (aspectDifference > 0) {
                    // width priority
                    demandedHeight = (int) ((float) demandedWidth / mTargetAspect);
                } else {
                    // height priority
                    demandedWidth = (int) ((float) demandedHeight * mTargetAspect);
                }

                // Re-add padding
                demandedWidth += widthPadding;
                demandedHeight += heightPadding;

                // Measure with the adjusted dimensions
                widthSpec = View.MeasureSpec.makeMeasureSpec(demandedWidth,
                        View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(demandedHeight,
                        View.MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Set the desired aspect ratio. The value is
     * <code>widthAspect / heightAspect</code>.
     * 
     * @param aspectRatio The desired aspect ratio. Zero means no mandatory aspect
     *            ratio; negative values are rejected.
     */
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        // Setting the same ratio again triggers no layout pass.
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }
}
