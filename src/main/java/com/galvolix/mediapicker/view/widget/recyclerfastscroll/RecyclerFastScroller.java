/*
 * Draws a thin translucent track and an accent-coloured handle beside a RecyclerView and keeps the
 * two in step in both directions. attachRecyclerView registers scroll and layout listeners that
 * call updateHandle. updateHandle maps the list's scroll offset onto the handle's vertical
 * translation and hides the whole view when nothing can scroll. Touches on the handle go the other
 * way: dragHandleTo maps the handle's top to a scroll offset and scrolls the list by the
 * difference. The handle's pressed state separates the two, so list callbacks during a drag leave
 * the handle where the finger put it.
 */
package com.galvolix.mediapicker.view.widget.recyclerfastscroll;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A track with a drag handle along the side of a RecyclerView. The handle's place shows how far
 * the list is scrolled, and dragging it scrolls the list by the same proportion. It shows only
 * while the list is longer than the screen.
 */
public class RecyclerFastScroller extends FrameLayout {

    private final View mBar;
    private final View mHandle;
    private final int mHandleHeight;
    private RecyclerView mRecyclerView;
    private View.OnTouchListener mOnHandleTouchListener;
    private float mDownY;
    private float mDownTop;

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48dp tall handle; its height is subtracted from the view height to get the handle's
        // travel.
        mHandleHeight = RecyclerFastScrollerUtils.convertDpToPx(context, 48);
        mBar = new View(context);
        RecyclerFastScrollerUtils.setViewBackground(mBar, new ColorDrawable(0x33000000));
        // A 4dp-wide track, centred and running the full height.
        addView(mBar, new LayoutParams(RecyclerFastScrollerUtils.convertDpToPx(context, 4),
                LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        // The handle takes touches across the scroller's whole width but is drawn 8dp wide.
        int inset = RecyclerFastScrollerUtils.convertDpToPx(context, 8);
        mHandle = new View(context);
        RecyclerFastScrollerUtils.setViewBackground(mHandle, new InsetDrawable(new ColorDrawable(
                RecyclerFastScrollerUtils.resolveColor(context, androidx.appcompat.R.attr.colorAccent)), inset, 0, inset, 0));
        // The layout width is three insets, 24dp, and the inset drawable paints only the middle
        // 8dp of it.
        addView(mHandle, new LayoutParams(3 * inset, mHandleHeight));
        // Stays hidden until updateHandle finds a positive scroll range.
        setVisibility(INVISIBLE);

        mHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A supplied listener that returns true consumes the event, and the handle's own
                // drag handling is skipped.
                if (mOnHandleTouchListener != null && mOnHandleTouchListener.onTouch(v, event)) {
                    return true;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the pager and the refresh layout from taking over the drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        mHandle.setPressed(true);
                        // Raw screen Y is used because the handle moves under the finger as it is
                        // translated, which would shift coordinates taken relative to it.
                        mDownY = event.getRawY();
                        mDownTop = mHandle.getTranslationY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // New top is the top at touch-down plus the finger's travel, e.g. top
                        // 100px with the finger moving from 500 to 560 gives 160.
                        dragHandleTo(mDownTop + event.getRawY() - mDownY);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHandle.setPressed(false);
                        return true;
                }
                return false;
            }
        });
    }

    public void setOnHandleTouchListener(View.OnTouchListener listener) {
        mOnHandleTouchListener = listener;
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                updateHandle();
            }
        });
        recyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                updateHandle();
            }
        });
    }

    private int scrollRange() {
        // How far the list can scroll: total content height minus the visible part; zero or less
        // means everything fits.
        return mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
    }

    /** Scrolls the list so that the handle's top lands at handleTop. */
    private void dragHandleTo(float handleTop) {
        // Distance the handle's top can travel; zero or less leaves no room to drag.
        int travel = getHeight() - mHandleHeight;
        if (mRecyclerView == null || travel <= 0) {
            return;
        }
        // Example: height 1000px and handle 144px give travel 856; a top of 428 with range 4000
        // targets offset 2000, and scrollBy moves by that minus the current offset.
        float top = Math.max(0, Math.min(travel, handleTop));
        int target = Math.round(scrollRange() * top / travel);
        mRecyclerView.scrollBy(0, target - mRecyclerView.computeVerticalScrollOffset());
        mHandle.setTranslationY(top);
    }

    private void updateHandle() {
        int range = scrollRange();
        setVisibility(range > 0 ? VISIBLE : INVISIBLE);
        // Skipped while pressed so that, during a drag, the handle keeps the place dragHandleTo
        // gave it.
        if (range > 0 && !mHandle.isPressed()) {
            // Inverse of dragHandleTo: offset 2000 of range 4000 with travel 856 puts the handle's
            // top at 428.
            mHandle.setTranslationY((getHeight() - mHandleHeight) * (float) mRecyclerView.computeVerticalScrollOffset() / range);
        }
    }
}
