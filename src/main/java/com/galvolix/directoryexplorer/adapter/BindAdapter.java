package com.galvolix.directoryexplorer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Binds data to UI.
 * can automatically handle view holders
 */
public abstract class BindAdapter extends BaseAdapter {
    private Context mContext;

    private List mItems;

    BindAdapter(Context context, List items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Call this method to change the list of items in your adapter and get the data UI updated.
     */
    public void changeList(List itemsList) {
        mItems = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Get item model object.
     */
    public Object getItem(int position) {
        // Returns null when no list is set or the position is past the end, so bindView must
        // accept a null model.
        if (mItems == null || position >= mItems.size())
            return null;

        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow items across changeList.
        return position;
    }

    /**
     * return inflated layout, all view holders stuff are applied for you.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A view is inflated only when no recycled view is offered. A recycled view is rebound in
        // place, so bindView must set everything it shows.
        if (convertView == null) {
            view = newView(mContext, position, parent);
        }
        else {
            view = convertView;
        }

        bindView(view, mContext, getItem(position));
        return view;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        if (mItems != null) {
            return mItems.size();
        }
        return 0;
    }

    /**
     * Binds model object with the view.
     *
     * @param view - view to bind.
     * @param object - model object to bind.
     * @param context - adapter context.
     */
    public abstract void bindView(View view, Context context, Object object);

    /**
     * Inflates your view.
     *
     * @param context - adapter context.
     * @param position - item position
     */
    public abstract View newView(Context context, int position, ViewGroup parent);
}
