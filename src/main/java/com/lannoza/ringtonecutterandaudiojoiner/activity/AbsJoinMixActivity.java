/*
 * Base screen for joining or mixing several audio files. It collects file paths from the media
 * picker, reads their info, and shows them in a reorderable list before handing the ordered list
 * to a subclass. Paths arrive either in the launch intent or as a picker result, and both go
 * through getAudioInfo. That method reads file info asynchronously, looks up each file's album id
 * in the media store and appends the items to MyAdapter. Rows can be dragged to reorder them or
 * deleted, and the apply button calls the abstract onSave once at least two items are listed.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.util.Swappable;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.helper.AdUnitIdFetcher;
import com.lannoza.ringtonecutterandaudiojoiner.model.JoinMixMusic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbsJoinMixActivity extends BaseEditActivity {

    /**
     * Request code that ties results from pickAudioFile to the check in onActivityResult.
     */
    private static final int REQUEST_PICKER = 110;
    /**
     * Type value for joining; any other multiple type is treated as mixing.
     */
    private static final int MULTIPLE_JOIN = 1;
    private static final String ARG_MULTIPLE_TYPE = "ARG_MULTIPLE_TYPE";
    private static final String ARG_RETURN_DATA = "ARG_RETURN_DATA";
    /**
     * Extra key holding the list of selected file paths, read both from picker results and from
     * the launch intent.
     */
    private static final String ARG_DATA = "data";

    @BindView(R.id.list)
    DynamicListView mList;

    private MyAdapter mAdapter;

    /**
     * Chooses the concrete subclass by type: 1 opens JoinActivity and any other value opens
     * MixActivity. The type is also stored in the intent so onCreate can choose the matching title
     * and button text.
     */
    public static Intent getLaunchIntent(Context ctx, int multipleType) {
        Intent intent;
        if (multipleType == MULTIPLE_JOIN) {
            intent = new Intent(ctx, JoinActivity.class);
        } else {
            intent = new Intent(ctx, MixActivity.class);
        }
        intent.putExtra(ARG_MULTIPLE_TYPE, multipleType);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful picker results that carry data are handled, and their paths are appended
        // after the files already listed.
        if (requestCode == REQUEST_PICKER && resultCode == RESULT_OK && data != null) {
            final List<String> paths = data.getStringArrayListExtra(ARG_DATA);
            getAudioInfo(paths.toArray(new String[paths.size()]));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_mix);
        ButterKnife.bind(this);

        // A missing type extra defaults to join.
        int multipleType = getIntent().getIntExtra(ARG_MULTIPLE_TYPE, MULTIPLE_JOIN);
        setTitle(getString((multipleType == MULTIPLE_JOIN)
                ? R.string.multiple_join_title : R.string.multiple_mix_title));

        final TextView applyAction = findViewById(R.id.apply);
        applyAction.setText(getString((multipleType == MULTIPLE_JOIN)
                ? R.string.multiple_join_convert_btn : R.string.multiple_mix_convert_btn));
        applyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joining or mixing needs at least two files, so with fewer a hint is shown
                // instead of saving.
                if (mAdapter.getCount() < 2) {
                    showToast(getString(R.string.join_mix_add_files_hint_msg));
                    return;
                }
                // The adapter's own list is passed, in the order the user arranged by dragging.
                onSave(mAdapter.getList());
            }
        });

        final View footerView = LayoutInflater.from(this).inflate(R.layout.effects_footer, null);
        footerView.findViewById(R.id.add_new_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickAudioFile();
            }
        });
        // The shared footer layout also holds an effects button and a separator; this screen hides
        // both so only the add-file action remains.
        footerView.findViewById(R.id.add_audio_effect).setVisibility(View.GONE);
        footerView.findViewById(R.id.footer_in_separator).setVisibility(View.GONE);
        mList.setFooterDividersEnabled(false);
        mList.enableDragAndDrop();
        mList.disableSwipeToDismiss();
        // Added as non-selectable, so taps on the footer are not treated as item clicks.
        mList.addFooterView(footerView, null, false);
        // Passing null gives the adapter a fresh empty list to append to.
        mAdapter = new MyAdapter(null);
        mList.setAdapter(mAdapter);

        // Paths are loaded only when the intent carries ARG_RETURN_DATA set to true. Otherwise the
        // picker is started with this activity's class and current extras, and this instance
        // finishes without showing a list.
        if (getIntent().getBooleanExtra(ARG_RETURN_DATA, false)) {
            final List<String> paths = getIntent().getStringArrayListExtra(ARG_DATA);
            getAudioInfo(paths.toArray(new String[paths.size()]));
        } else {
            Intent intent = MediaPickActivity.getMediaPickIntent(this, 1, R.drawable.ic_audio_placeholder,
                    getClass(), getIntent().getExtras(), true, AdUnitIdFetcher.getBannerAdUnitId());
            startActivity(intent);
            finish();
        }
    }

    public abstract void onSave(List<JoinMixMusic> data);

    /**
     * Resolves each path through FMCUtils.getFileInfo and appends the readable ones to the
     * adapter; a null argument does nothing.
     */
    private void getAudioInfo(final String... inputs) {
        if (inputs == null) {
            return;
        }
        FMCUtils.getFileInfo(this, new FMCUtils.FileInfoListener() {
            @Override
            public void onError() {
                // The count in the message is the number of inputs passed; for example, three
                // paths select the plural form for three files.
                showErrorMessage(getResources().getQuantityString(R.plurals.plurals_failed_read_inputs,
                        inputs.length, inputs.length));
            }

            @Override
            public void onFinished(ClipItem... outF) {
                List<JoinMixMusic> musicList = new ArrayList<>();
                for (ClipItem clipItem : outF) {
                    // createFrom may return null, and such clips are skipped.
                    JoinMixMusic musicItem = JoinMixMusic.createFrom(AbsJoinMixActivity.this, clipItem);
                    if (musicItem != null) {
                        long albumId = -1;

                        Cursor cursor = null;
                        try {
                            // The album id is found by matching the file path against the media
                            // store's data column; it is later used to build the album art URI.
                            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Audio.Media.ALBUM_ID}, "_data=?", new String[] { musicItem.getPath() }, null);
                            if (cursor != null) {
                                // If no row matches, the read after moveToFirst throws, and the
                                // catch closes the cursor while albumId stays -1.
                                cursor.moveToFirst();
                                albumId = cursor.getLong(0);
                                cursor.close();
                            }
                        } catch (Exception ignored) {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        musicItem.setAlbumId(albumId);
                        musicList.add(musicItem);
                    }
                }
                // An error is shown only when none of the returned clips became items; when only
                // some fail, the failures are dropped without a message.
                if (musicList.isEmpty()) {
                    showErrorMessage(getResources().getQuantityString(R.plurals.plurals_failed_read_inputs,
                            outF.length, outF.length));
                } else {
                    mAdapter.appendList(musicList);
                }
            }
        }, inputs);
    }

    private void pickAudioFile() {
        // Unlike the launch path in onCreate, no return class or extras are given, and the result
        // is read in onActivityResult under REQUEST_PICKER.
        Intent intent = MediaPickActivity.getMediaPickIntent(this, 1, R.drawable.ic_audio_placeholder,
                null, null,
                true,
                AdUnitIdFetcher.getBannerAdUnitId());
        startActivityForResult(intent, REQUEST_PICKER);
    }

    private void showErrorMessage(String msg) {
        AlertDialog mAlertDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        mAlertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        // Showing is skipped while the activity is finishing, since the async info callback can
        // arrive after the screen starts closing.
        if (!isFinishing()) {
            mAlertDlg.show();
        }
    }

    protected void showToast(String message) {
        // Uses the application context and centers the toast on screen.
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Per-row click handler that holds the item bound at bind time, so delete acts on that item
     * rather than on a position that may have shifted after a drag.
     */
    private class OnMusicActionClickListener implements View.OnClickListener {

        private JoinMixMusic mJoinMixMusic;

        private OnMusicActionClickListener(JoinMixMusic joinMixMusic) {
            mJoinMixMusic = joinMixMusic;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.delete_music:
                    // remove matches by id, so every list entry sharing this item's id is removed.
                    mAdapter.remove(mJoinMixMusic);
                    break;
            }
        }
    }

    /**
     * Adapter over the mutable list of chosen files; implementing Swappable lets DynamicListView
     * reorder items while the user drags.
     */
    class MyAdapter extends BaseAdapter implements Swappable {

        private LayoutInflater mInflater;
        /**
         * Guards the additions in appendList and the removals in remove.
         */
        private final Object mLock = new Object();
        private List<JoinMixMusic> mListItems;

        MyAdapter(List<JoinMixMusic> listItems) {
            mListItems = listItems;
            if (mListItems == null) {
                mListItems = new ArrayList<>();
            }
            mInflater = LayoutInflater.from(AbsJoinMixActivity.this);
        }

        public void appendList(List<JoinMixMusic> newList) {
            if (newList == null || newList.isEmpty()) {
                return;
            }
            synchronized (mLock) {
                mListItems.addAll(newList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public JoinMixMusic getItem(int i) {
            // Out-of-range positions give null, which getItemId turns into -1 and ViewHolder.bind
            // treats as nothing to show.
            if (i < 0 || i >= getCount()) {
                return null;
            }
            return mListItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i) == null ? -1 : getItem(i).getId();
        }

        public List<JoinMixMusic> getList() {
            return mListItems;
        }

        @Override
        public boolean hasStableIds() {
            // Row ids come from each item's getId and follow the item when the list is reordered.
            return true;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a view is inflated only when none is passed in, and its holder is
            // kept in the view tag for later reuse.
            if (view == null) {
                view = mInflater.inflate(R.layout.join_mix_music_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.bind(position);

            return view;
        }

        public void remove(JoinMixMusic joinMixMusic) {
            if (joinMixMusic == null) {
                return;
            }
            boolean itemRemoved = false;
            // Scans the whole list rather than stopping at the first match, and notifies the list
            // only when something was removed.
            for (Iterator<JoinMixMusic> iterator = mListItems.iterator(); iterator.hasNext(); ) {
                JoinMixMusic fileInfo = iterator.next();
                if (fileInfo.getId() == joinMixMusic.getId()) {
                    synchronized (mLock) {
                        iterator.remove();
                        itemRemoved = true;
                    }
                }
            }
            if (itemRemoved) {
                notifyDataSetChanged();
            }
        }

        /**
         * Moves the item at i to position i1 through a chain of adjacent swaps, shifting the items
         * in between by one. For example, with [A,B,C], swapItems(0,2) gives [B,A,C] and then
         * [B,C,A]. Equal indices change nothing but still notify.
         */
        @Override
        public void swapItems(int i, int i1) {
            if (i < i1) {
                for (int ii = i; ii < i1; ii++) {
                    Collections.swap(mListItems, ii, ii + 1);
                }
            } else {
                for (int ii = i; ii > i1; ii--) {
                    Collections.swap(mListItems, ii, ii - 1);
                }
            }

            notifyDataSetChanged();
        }

        class ViewHolder {
            @BindView(R.id.album_art)
            AppCompatImageView mAlbumArt;
            @BindView(R.id.music_title)
            AppCompatTextView mMusicTitle;
            @BindView(R.id.delete_music)
            FrameLayout mDelete;
            @BindView(R.id.root)
            LinearLayout mRoot;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }

            void bind(final int position) {
                // A null item for this position leaves the row with whatever content and listeners
                // it had before.
                final JoinMixMusic joinMixMusic = getItem(position);

                if (joinMixMusic == null) {
                    return;
                }

                mMusicTitle.setText(joinMixMusic.getName());
                mDelete.setOnClickListener(new OnMusicActionClickListener(joinMixMusic));

                // Listeners are set on every bind because a recycled row would otherwise act on
                // the item it showed before.
                mRoot.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Dragging starts only when at least two items are listed; returning false
                        // leaves the long click unconsumed.
                        if (mAdapter.getCount() < 2) {
                            return false;
                        } else {
                            mList.startDragging(position);
                        }
                        return true;
                    }
                });

                // The album id is -1 when the media store lookup failed; missing art or any load
                // failure shows the audio placeholder.
                long albumId = joinMixMusic.getAlbumId();
                final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                final Uri trackUri = ContentUris.withAppendedId(artworkUri, albumId);
                Glide.with(AbsJoinMixActivity.this)
                        .load(trackUri)
                        .placeholder(R.drawable.ic_audio_placeholder)
                        .fallback(R.drawable.ic_audio_placeholder)
                        .error(R.drawable.ic_audio_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(mAlbumArt);
            }
        }
    }
}
