/*
 * Adds item selection and click dispatch to the cursor adapter. Selected ids are kept in a list,
 * in the order they were chosen, together with a map from each id to its file path, so paths can
 * be returned in selection order. Subclasses use isSelected while binding and forward row clicks
 * to the registered OnItemClickListener.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MediaAdapter extends CursorRecyclerViewAdapter {
    private List mSelectedIds = new ArrayList<>();
    private Map mSelectedMap = new HashMap<>();
    private OnItemClickListener mOnItemClickListener;

    public MediaAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Adds the id if absent and removes it if present, without notifying the adapter. A negative
     * id or an empty path is ignored.
     */
    public void toggleSelection(long id, String path) {
        if (id >= 0 && !TextUtils.isEmpty(path)) {
            if (mSelectedIds.contains(id)) {
                mSelectedIds.remove(id);
                mSelectedMap.remove(id);
            } else {
                mSelectedIds.add(id);
                mSelectedMap.put(id, path);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    /**
     * Returns the adapter's own list, so any changes a caller makes alter the selection.
     */
    public List getSelectedList() {
        return mSelectedIds;
    }

    public boolean isSelected(long id) {
        return mSelectedIds.contains(id);
    }

    public String getSelectedPath(long id) {
        return (String) mSelectedMap.get(id);
    }

    /**
     * Paths come out in selection order; for example, selecting ids 7 and then 3 gives {path of 7,
     * path of 3}.
     */
    public String[] getSelectedPaths() {
        String[] a = new String[mSelectedIds.size()];
        int i = 0;
        Iterator it = mSelectedIds.iterator();
        while (it.hasNext()){
            a[i] = (String) mSelectedMap.get(it.next());
            i++;
        }
        return a;
    }

    public void clearSelections() {
        // With nothing selected there are no rows to redraw, so the notify is skipped.
        if (mSelectedIds.isEmpty()){
            mSelectedMap.clear();
            return;
        }
        mSelectedIds.clear();
        mSelectedMap.clear();
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onClick(View itemView, int position);

        boolean onLongClick(View itemView, int position);

        void onPlayClick(View itemView, int position);
    }
}
