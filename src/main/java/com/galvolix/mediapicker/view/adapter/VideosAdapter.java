/*
 * Shows video rows from a media cursor as either a linear list or a two-column grid, with size,
 * duration, title, a thumbnail frame, a selected marker and a play button. changeLayout sets the
 * RecyclerView's layout manager and item decoration and records the mode; onCreateViewHolder reads
 * that mode to choose the row layout. The thumbnail handling follows the same scheme as the audio
 * rows: bind records the video id shown for each path, and swapCursor gives a fresh Glide
 * signature to ids whose path changed, so a stale frame is not reused. Selection state and clicks
 * go through MediaAdapter.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.data.DataLoader;
import com.galvolix.mediapicker.util.LinearLayoutManagerWithSmoothScroller;
import com.galvolix.mediapicker.util.Utils;
import com.galvolix.audioeffects.effects.widget.GridSpacingItemDecoration;

import java.util.HashMap;
import java.util.Map;

public class VideosAdapter extends MediaAdapter {
    /**
     * -1 until changeLayout runs. Any value other than 1 inflates the list row layout.
     */
    private int mCurrentLayout = -1;
    private DividerItemDecoration mDividerDecor;
    private GridSpacingItemDecoration mGridSpacingDecor;
    private Map mVidIdMap = new HashMap<>();
    private Map mVidsSignature = new HashMap<>();

    public VideosAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Rounds a dp value to pixels for the current display; for example, 10 dp at density 1.5 gives
     * 15 px.
     */
    private int dpToPx(int dp) {
        Resources r = getContext().getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Returns true if any path recorded by an earlier bind now maps to a different video id. That
     * id gets a new signature. Paths never bound do not count.
     */
    private boolean isDataChanged(Cursor source) {
        boolean dataChanged = false;
        if (source != null && source.getCount() > 0 && source.moveToFirst()) {
            do {
                // column 9: video id, column 4: file path
                long id = source.getLong(9);
                String path = source.getString(4);
                if (mVidIdMap.containsKey(path)) {
                    long oldId = (long) mVidIdMap.get(path);
                    if (oldId != id) {
                        mVidsSignature.put(id, String.valueOf(System.nanoTime()));
                        if (!dataChanged) {
                            dataChanged = true;
                        }
                    }
                }
            } while (source.moveToNext());
        }
        return dataChanged;
    }

    /**
     * layoutType 0 gives a linear list and 1 a two-column grid, each with its item layout. Any
     * other layoutType, or a null view, changes nothing.
     */
    public void changeLayout(RecyclerView itemView, int layoutType) {
        // 0: linear list, 1: grid
        if (layoutType != 0 && layoutType != 1)
            return;

        if (itemView == null)
            return;

        mCurrentLayout = layoutType;
        RecyclerView.LayoutManager layoutManager;
        RecyclerView.ItemDecoration itemDecoration;
        if (layoutType == 0) {
            // The divider is built once, with this manager's orientation and the inset drawable
            // when that resource resolves; later calls reuse it.
            layoutManager = new LinearLayoutManagerWithSmoothScroller(getContext().getApplicationContext());
            if (mDividerDecor == null) {
                mDividerDecor = new DividerItemDecoration(itemView.getContext(), ((LinearLayoutManager) layoutManager).getOrientation());
                //Inset Drawable
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.mpick_inset_video_divider);
                if (drawable != null) {
                    mDividerDecor.setDrawable(drawable);
                }
            }
            // The other mode's decoration is removed so that switching modes never leaves both
            // decorations on the list.
            itemView.removeItemDecoration(mGridSpacingDecor);
            itemDecoration = mDividerDecor;
        } else {
            // Grid mode uses 2 columns; its spacing decoration is created once, with 2 and 10 dp
            // converted to pixels.
            layoutManager = new GridLayoutManager(getContext(), 2);
            if (mGridSpacingDecor == null) {
                mGridSpacingDecor = new GridSpacingItemDecoration(2, dpToPx(10), true);
            }
            itemView.removeItemDecoration(mDividerDecor);
            itemDecoration = mGridSpacingDecor;
        }
        // Removed first, so asking again for the layout the list has does not add it twice.
        itemView.removeItemDecoration(itemDecoration);
        itemView.addItemDecoration(itemDecoration);
        // The adapter is set again after mCurrentLayout changes so the list rebuilds its rows
        // through onCreateViewHolder, which picks the row layout for the new mode.
        itemView.setLayoutManager(layoutManager);
        itemView.setAdapter(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                (mCurrentLayout == 1) ? R.layout.mpick_grid_video_item : R.layout.mpick_video_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        onBindViewHolder((ViewHolder) holder, cursor);
    }

    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        holder.bind(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Runs before the base swap so replaced signatures are in place when rows rebind against
        // the new cursor.
        if (isDataChanged(newCursor)) {
            notifyDataSetChanged();
        }
        return super.swapCursor(newCursor);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView mFileSize;
        TextView mVideoDuration;
        TextView mVideoTitle;
        ImageView mPhoto;
        FrameLayout mPlay;
        ImageView mIcPlay;
        FrameLayout mActive;
        View mView;

        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mFileSize = itemView.findViewById(R.id.video_size);
            mVideoDuration = itemView.findViewById(R.id.video_duration);
            mVideoTitle = itemView.findViewById(R.id.video_title);
            mPhoto = itemView.findViewById(R.id.photo);
            mPlay = itemView.findViewById(R.id.play);
            mIcPlay = itemView.findViewById(R.id.ic_play);
            mActive = itemView.findViewById(R.id.mpick_active);
            // Drawable alpha runs from 0 to 255, so 70 leaves the duration background at about 27%
            // opacity.
            mVideoDuration.getBackground().setAlpha(70);
        }

        void bind(Cursor cursor) {
            // Columns read: 9 video id, 6 size, 7 duration, 0 title, 4 path. Unlike the audio
            // holder, there is no check for a null cursor.
            long videoId = cursor.getLong(9);
            long size = cursor.getLong(6);
            long length = cursor.getLong(7);
            String name = cursor.getString(0);
            String path = cursor.getString(4);
            // An empty title falls back to the file name without its extension.
            name = TextUtils.isEmpty(name) ? Utils.getNameWithoutExtension(path) : name;
            mFileSize.setText(Utils.formatFileSize(size));
            mVideoDuration.setText(Utils.getFormattedDuration(length));
            mVideoTitle.setText(name);

            if (isSelected(videoId)) {
                mActive.setVisibility(View.VISIBLE);
            } else {
                mActive.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(path)) {
                // The signature is created only for rows with a path, and only the first time the
                // id is seen. isDataChanged replaces it when the path's id changes.
                if (!mVidsSignature.containsKey(videoId)) {
                    mVidsSignature.put(videoId, String.valueOf(System.nanoTime()));
                }

                Uri uri = ContentUris.withAppendedId(DataLoader.VideoContract.CONTENT_URI, videoId);
                // Null fallback, error and placeholder leave the image blank while loading or
                // after a failure. frame(1000L) asks for the frame at 1000 microseconds (1 ms).
                // With the disk cache off, a new signature forces a fresh decode.
                Glide.with(getContext())
                        .asBitmap()
                        .load(uri)
                        .fallback(null)
                        .error((Drawable) null)
                        .placeholder(null)
                        .apply(new RequestOptions().frame(1000L))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(new ObjectKey(mVidsSignature.get(videoId)))
                        .into(mPhoto);

                // Recorded after the load starts, so only paths that have shown a thumbnail are
                // checked by isDataChanged.
                mVidIdMap.put(path, videoId);
            } else {
                // Cancels any pending load and blanks the image so a recycled row does not keep
                // its previous thumbnail.
                Glide.with(getContext()).clear(mPhoto);
                mPhoto.setImageDrawable(null);
            }

            // Listeners read the adapter position when clicked, so it stays current after items
            // move; it is RecyclerView.NO_POSITION (-1) if the row has been removed.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        listener.onClick(mView, getAdapterPosition());
                    }
                }
            });
            mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        return listener.onLongClick(mView, getAdapterPosition());
                    }
                    return false;
                }
            });
            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        listener.onPlayClick(mView, getAdapterPosition());
                    }
                }
            });
            mIcPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.mpick_ic_play_color_filter), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
