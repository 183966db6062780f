/*
 * Frame layout that measures itself square by passing one of its two measure specs for both
 * dimensions. The sfl_fixed attribute, read once at construction, picks which spec is used.
 */
package com.galvolix.fmpegmediaconverter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    /**
     * Any value other than 1 makes the height spec decide, not only 2.
     */
    private int mFixed =1;  //1: size follows the width, 2: size follows the height

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareFrameLayout, 0, 0);

        if (a.hasValue(R.styleable.SquareFrameLayout_sfl_fixed)) {
            mFixed = a.getInt(R.styleable.SquareFrameLayout_sfl_fixed, 2);
        }

        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mFixed==1) {
            // Reusing the width spec as the height spec gives a parent offering 300px of width an
            // equal 300px height.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }else{
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }

}
