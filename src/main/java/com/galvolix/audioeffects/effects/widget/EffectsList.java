/*
 * Wraps a RecyclerView that shows ListEffectItem entries either as a vertical list with a divider
 * (view type 0) or as a two-column grid with 10dp spacing (view type 1). setViewType stores the
 * mode and calls onViewChanged. That method builds a new layout manager, swaps the item decoration
 * and sets the same adapter again, so rows are rebuilt with the layout for that mode. The adapter
 * keeps its own copy of the list given to setList. Each bound row sends clicks to the
 * OnEffectClickListener through a debouncing click listener.
 */
package com.galvolix.audioeffects.effects.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.model.ListEffectItem;
import butterknife.internal.DebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class EffectsList extends FrameLayout {

    private RecyclerView mList;
    private MyAdapter mAdapter;
    private DividerItemDecoration mDividerDecor;
    private GridSpacingItemDecoration mGridSpacingDecor;

    /**
     * Shared mode flag: onViewChanged reads it to pick the layout manager, and the adapter returns
     * it as every row's view type.
     */
    private int mViewType = 0;

    public EffectsList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectsList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Rounds the density-scaled value. Example: 10dp at density 2.0 gives 20px.
     */
    private int dpToPx(int dp) {
        Resources r = getContext().getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.recycler_view, this, true);

        mList = findViewById(R.id.recycler_view);
        // The adapter starts with an empty list, so getItemCount is 0 until setList is called.
        mAdapter = new MyAdapter(null);

        mList.setHasFixedSize(true);

        onViewChanged();
    }

    private void onViewChanged() {

        RecyclerView.LayoutManager layoutManager;

        if (mViewType == 0) {

            layoutManager = new LinearLayoutManager(getContext().getApplicationContext());

            // The divider decoration is created only once and reused on later switches back to
            // list mode.
            if (mDividerDecor == null) {
                mDividerDecor = new DividerItemDecoration(getContext(), ((LinearLayoutManager)layoutManager).getOrientation());

                final Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.effects_list_divider);
                if (divider != null) {
                    mDividerDecor.setDrawable(divider);
                }
            }

            // Both decorations are removed before one is added, so repeated mode switches leave
            // exactly one decoration and no doubled spacing or dividers.
            mList.removeItemDecoration(mGridSpacingDecor);
            mList.removeItemDecoration(mDividerDecor);
            mList.addItemDecoration(mDividerDecor);
        } else {

            layoutManager = new GridLayoutManager(getContext(), 2);

            if (mGridSpacingDecor == null) {
                // The span count 2 must match the GridLayoutManager above, or the column math in
                // the decoration would be wrong.
                mGridSpacingDecor = new GridSpacingItemDecoration(2, dpToPx(10), true);
            }

            mList.removeItemDecoration(mDividerDecor);
            mList.removeItemDecoration(mGridSpacingDecor);
            mList.addItemDecoration(mGridSpacingDecor);
        }

        mList.setLayoutManager(layoutManager);
        // Setting the adapter again makes the RecyclerView drop its current rows and create new
        // ones, so onCreateViewHolder inflates the layout for the new view type.
        mList.setAdapter(mAdapter);
    }

    public void setList(List<ListEffectItem> list) {
        mAdapter.setList(list);
    }

    public void setOnEffectClickListener(OnEffectClickListener l) {
        mListener = l;
    }

    public void setViewType(int viewType) {
        // Values other than 0 and 1 are ignored, and the current mode is kept.
        if (viewType != 0 && viewType != 1) {
            return;
        }
        mViewType = viewType;
        onViewChanged();
    }

    private OnEffectClickListener mListener;

    private class MyAdapter
            extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private List mEffects;

        public MyAdapter(List e) {
            if (e == null) {
                e = new ArrayList();
            }
            mEffects = e;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 inflates the grid cell layout and any other value inflates the list row.
            // Both layouts must contain title and icon views for MyViewHolder.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 1 ? R.layout.grid_effect_item : R.layout.effect_item, parent, false);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, so all rows use one layout at a time.
            return mViewType;
        }

        @Override
        public int getItemCount() {
            return mEffects.size();
        }

        public void setList(List list) {
            // Null clears the list. The copy means later changes to the caller's list show only
            // after another setList call.
            if (list == null) {
                list = new ArrayList();
            }
            mEffects = new ArrayList(list);
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView icon;
            AppCompatTextView title;

            MyViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                title = itemView.findViewById(R.id.title);
                icon = itemView.findViewById(R.id.icon);
            }

            void bind(int position) {
                // Positions outside the current list are skipped and leave the row's old content
                // in place.
                if (position < 0 || position >= mEffects.size()) {
                    return;
                }
                final ListEffectItem item = (ListEffectItem) mEffects.get(position);
                title.setText(item.title);
                icon.setImageResource(item.icon);

                // A new listener is set on each bind, so a recycled row reports the item it shows
                // now. mListener is read at click time, so a listener set after binding still gets
                // clicks, and the debouncing base class drops rapid repeat taps.
                itemView.setOnClickListener(new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        if (mListener != null) {
                            mListener.onClick(item);
                        }
                    }
                });
            }
        }
    }

    public interface OnEffectClickListener {
        void onClick(ListEffectItem item);
    }
}
