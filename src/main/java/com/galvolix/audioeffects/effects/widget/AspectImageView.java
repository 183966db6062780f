/*
 * Image view that sizes itself to a width-to-height ratio, 16:9 unless the aspect attribute or
 * setAspect gives another. onMeasure takes the bounded side, checking width first, and derives the
 * other side through calculate. It then passes both sizes to the superclass as EXACTLY specs, so
 * the drawable's own size never decides the view's size. Padding is kept out of the ratio, so the
 * ratio holds for the content area.
 */
package com.galvolix.audioeffects.effects.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.galvolix.audioeffects.R;

public class AspectImageView extends AppCompatImageView {

    private float aspect = 16 / 9F;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {R.attr.aspect});
        aspect = a.getFloat(0, aspect);
        a.recycle();
    }

    /**
     * currentDimension 0 means givenSpec is a width and a height is returned; any other value
     * means a height is given and a width is returned. Example: width 340, left and right padding
     * 10 each, no vertical padding, aspect 16/9: (340 - 20) / 1.777 = 180, so the height is 180.
     */
    private int calculate(int givenSpec, float aspect, int currentDimension) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        if (currentDimension == 0) {
            return Math.round((givenSpec - horizontalPadding) / aspect) + verticalPadding;
        } else {
            return Math.round((givenSpec - verticalPadding) * aspect) + horizontalPadding;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // AT_MOST is treated like EXACTLY, so the view takes the full available size rather than
        // shrinking to its image.
        final boolean widthDef = (widthMode == MeasureSpec.EXACTLY) || (widthMode == MeasureSpec.AT_MOST);
        final boolean heightDef = (heightMode == MeasureSpec.EXACTLY) || (heightMode == MeasureSpec.AT_MOST);

        // Width wins whenever it is bounded, even if the height spec is EXACTLY.
        if (widthDef) {
            final int height = calculate(widthSize, aspect, 0);
            super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else if (heightDef) {
            final int width = calculate(heightSize, aspect, 1);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        } else {
            // Reached only when both specs are UNSPECIFIED, for example inside a container that
            // scrolls on both axes.
            throw new IllegalArgumentException("Either width or height should have exact value");
        }

    }

    public void setAspect(float aspect) {
        // Non-positive ratios are ignored, which keeps calculate from dividing by zero. An
        // unchanged ratio skips the relayout.
        if (this.aspect != aspect && aspect > 0) {
            this.aspect = aspect;
            requestLayout();
        }
    }
}
