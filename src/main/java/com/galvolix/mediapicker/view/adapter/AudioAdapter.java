/*
 * Shows audio rows from a media cursor, each with its title, artist, album, album artwork, a
 * selected marker and a play button. Row state comes from the cursor and from the selection kept
 * by MediaAdapter. Two maps tie artwork loads to audio ids: bind records which id each path
 * showed. When a new cursor is swapped in, swapCursor checks whether any path now has a different
 * id and gives that id a fresh Glide signature, so the old artwork image is not reused. Clicks,
 * long clicks and play clicks go to the listener registered on MediaAdapter.
 */
package com.galvolix.mediapicker.view.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AudioAdapter extends MediaAdapter {
    /**
     * Appending an album id gives that album's artwork URI; for example, album id 12 yields
     * ".../albumart/12".
     */
    private static final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * Drawable resource id for placeholder, error and fallback images; 0 selects the default audio
     * icon.
     */
    private int mPlaceHolder;
    /**
     * mAudioIdMap maps a path to the audio id last bound for it. mAudioSignatures maps an audio id to
     * a nanoTime string used as the Glide cache key.
     */
    private Map mAudioIdMap = new HashMap<>();
    private Map mAudioSignatures = new HashMap<>();

    public AudioAdapter(Context context, Cursor cursor, int placeHolder) {
        super(context, cursor);
        mPlaceHolder = placeHolder;
    }

    /**
     * Returns true if any path recorded by an earlier bind now has a different audio id. Example:
     * "/a.mp3" was bound with id 5 and the new cursor lists it as id 8, so id 8 gets a new
     * signature and the method returns true. Paths never bound are ignored.
     */
    private boolean isDataChanged(Cursor source) {
        boolean dataChanged = false;
        // The scan leaves the cursor past its last row; the base class repositions it before each
        // bind.
        if (source != null && source.getCount() > 0 && source.moveToFirst()) {
            do {
                // column 9: audio id, column 1: file path
                long id = source.getLong(9);
                String path = source.getString(1);
                if (mAudioIdMap.containsKey(path)) {
                    long oldId = (long) mAudioIdMap.get(path);
                    if (oldId != id) {
                        mAudioSignatures.put(id, String.valueOf(System.nanoTime()));
                        if (!dataChanged) {
                            dataChanged = true;
                        }
                    }
                }
            } while (source.moveToNext());
        }
        return dataChanged;
    }

    @Override
    public AudioAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mpick_audio_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        onBindViewHolder((ViewHolder) holder, cursor);
    }

    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // Skips the bind, and the Glide load inside it, while the hosting Activity is finishing.
        if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
            return;
        }
        holder.bind(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Runs before the base swap so that signatures replaced here are already in place when
        // rows rebind against the new cursor.
        if (isDataChanged(newCursor)) {
            notifyDataSetChanged();
        }
        return super.swapCursor(newCursor);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mPhoto;
        ImageView mIcPlay;
        TextView mTitle;
        TextView mArtist;
        TextView mAlbum;
        FrameLayout mPlay;
        FrameLayout mActive;
        View mView;

        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mPhoto = itemView.findViewById(R.id.photo);
            mIcPlay = itemView.findViewById(R.id.ic_play);
            mTitle = itemView.findViewById(R.id.tv_audio_title);
            mArtist = itemView.findViewById(R.id.tv_audio_artist);
            mAlbum = itemView.findViewById(R.id.tv_audio_album);
            mPlay = itemView.findViewById(R.id.play);
            mActive = itemView.findViewById(R.id.mpick_active);
        }

        void bind(final Cursor cursor) {
            if (cursor == null)
                return;

            // Columns read: 0 title, 2 artist, 3 album, 4 album id.
            String name = cursor.getString(0);
            String artist = cursor.getString(2);
            String album = cursor.getString(3);
            String path = cursor.getString(1);
            long audioId = cursor.getLong(9);
            long albumId = cursor.getLong(4);
            // An empty title falls back to the file name without its extension.
            name = TextUtils.isEmpty(name) ? Utils.getNameWithoutExtension(path) : name;
            artist = TextUtils.equals("<unknown>", artist) ? getContext().getString(R.string.mpick_unknown) : artist;
            album = TextUtils.equals("<unknown>", album) ? getContext().getString(R.string.mpick_unknown) : album;
            mTitle.setText(name);
            mArtist.setText(artist);
            mAlbum.setText(album);

            // Adds a signature only the first time an id is seen; isDataChanged is the only code
            // that replaces one.
            if (!mAudioSignatures.containsKey(audioId)) {
                mAudioSignatures.put(audioId, String.valueOf(System.nanoTime()));
            }

            if (isSelected(audioId)) {
                mActive.setVisibility(View.VISIBLE);
            } else {
                mActive.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(path)) {
                int placeHolderResId = (mPlaceHolder != 0) ? mPlaceHolder : R.drawable.mpick_audio_icon;
                // With the disk cache off and the signature keyed by audio id, a replaced
                // signature makes Glide load the artwork again rather than reuse the cached
                // bitmap.
                Glide.with(getContext())
                        .asBitmap()
                        .load(ContentUris.withAppendedId(ARTWORK_CONTENT_URI, albumId))
                        .fallback(placeHolderResId)
                        .error(placeHolderResId)
                        .placeholder(placeHolderResId)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(new ObjectKey(mAudioSignatures.get(audioId)))
                        .into(mPhoto);
                // Recorded only after a load is started, so isDataChanged only checks paths that
                // have shown artwork.
                mAudioIdMap.put(path, audioId);
            } else {
                // Cancels any pending load so a recycled row stops showing artwork from its
                // previous item.
                Glide.with(getContext()).clear(mPhoto);
            }

            mIcPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.mpick_ic_play_color_filter), PorterDuff.Mode.SRC_ATOP);
            // The position is read when the click happens, not at bind time, so it stays current
            // after items move; it is RecyclerView.NO_POSITION (-1) if the row is no longer in the
            // adapter.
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
        }
    }
}
