/*
 * Feeds a RecyclerView from a Cursor. It registers a DataSetObserver on the current cursor and
 * uses it to mark the data valid or invalid. It reports the row count and the row id from the
 * "_id" column, and moves the cursor to the requested position before handing it to the subclass's
 * cursor-based bind. swapCursor moves the observer to the new cursor and updates an optional empty
 * view. changeCursor does the same swap and also closes the old cursor.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter extends RecyclerView.Adapter {
    private int mRowIdColumn;
    private Cursor mCursor;
    private boolean mDataValid;
    private Context mContext;
    private DataSetObserver mDataSetObserver;
    private boolean mLoading;
    private View mEmptyView;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mDataValid = cursor != null;
        // getColumnIndex returns -1 here when there is no "_id" column, while swapCursor throws in
        // that case.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mDataSetObserver = new NotifyingDataSetObserver();
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * The adapter owns the old cursor once it is replaced here and closes it. swapCursor returns
     * null for the same cursor, so a cursor that is still in use is never closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the adapter's own cursor after moving it, not a copy, so any later move changes the
     * row it points at. The result of moveToPosition is not checked.
     */
    public Cursor getItemAtPosition(int position) {
        if (mCursor != null){
            mCursor.moveToPosition(position);
            return mCursor;
        }

        return null;

    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    /**
     * The empty view shows only when loading has finished and there are no rows.
     */
    public void isLoading(boolean isLoading) {
        mLoading = isLoading;
        if (mEmptyView != null) {
            mEmptyView.setVisibility((!mLoading && getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The observer clears the valid flag on invalidation, so a bind at that point throws.
        if(!mDataValid){
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if(!mCursor.moveToPosition(position)){
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        onBindViewHolder(holder, mCursor);
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the previous cursor without closing it, or null when newCursor is the current one.
     * Throws IllegalArgumentException if a non-null cursor has no "_id" column.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            mRowIdColumn = mCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();

        if (mEmptyView != null) {
            boolean isVisible = newCursor == null || newCursor.getCount() == 0;
            // A null or empty cursor shows the empty view; otherwise it is hidden as INVISIBLE,
            // not GONE.
            mEmptyView.setVisibility((isVisible ? View.VISIBLE : View.INVISIBLE));
        }
        return oldCursor;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // getItemCount reports 0 until a later onChanged or swap marks the data valid again.
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
