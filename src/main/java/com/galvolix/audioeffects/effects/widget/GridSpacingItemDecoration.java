/*
 * Item decoration that sets gaps between the cells of a grid with spanCount columns. It finds each
 * item's column as position % spanCount, so it expects every item to span one column. includeEdge
 * also puts spacing on the outer edges. Left and right offsets are mirrored when the locale
 * language is ar, fa, iw or he.
 */
package com.galvolix.audioeffects.effects.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    /**
     * Taken from the first decorated view, because the constructor receives no context.
     */
    private Context context;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @SuppressWarnings("deprecation")
    private boolean isRightToLeft() {
        if (context == null) {
            return false;
        }
        final String language = context.getResources().getConfiguration().locale.getLanguage();
        return "ar".equals(language) || "fa".equals(language) || "iw".equals(language) || "he".equals(language);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (context == null) {
            context = view.getContext();
        }

        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {

            if (isRightToLeft()) {
                // With the edge included, spanCount 2 and spacing 20: column 0 gets 20 on the
                // outer side and 10 on the inner side, and column 1 gets 10 inner and 20 outer.
                // Every gap is 20 wide and the cells stay the same width.
                outRect.right = spacing - column * spacing / spanCount;
                outRect.left = (column + 1) * spacing / spanCount;
            } else {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
            }

            // Only the first row gets top spacing, and every item gets bottom spacing, so each row
            // gap is spacing wide.
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            if (isRightToLeft()) {
                outRect.right = column * spacing / spanCount;
                outRect.left = spacing - (column + 1) * spacing / spanCount;
            } else {
                // Without the edge, with spanCount 2 and spacing 20: column 0 gets left 0 and
                // right 10, and column 1 gets left 10 and right 0. The outer edges are flush.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
            }
            // Every row after the first gets top spacing, and nothing is added above the first row
            // or below the last.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
