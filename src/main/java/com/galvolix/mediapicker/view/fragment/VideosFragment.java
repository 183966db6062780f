/*
 * Shows the device's videos in a list fed by a cursor loader, with search filtering, sorting, a
 * multi-select action mode and returning the chosen file paths. onCreateView builds the views and
 * adapter, and onActivityCreated calls reLoad, which checks storage permission and then starts or
 * restarts loader 2 with the current filter. The loader callbacks swap each new cursor into the
 * adapter and then prune selections that no longer match through onDataChanged. Item clicks either
 * return one path, toggle a selection while mActionMode is active, or play the video. returnResult
 * sets mReturnedResult, which onStop and onDestroy use to clear the selection and search text.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.data.DataLoader;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.mediapicker.view.adapter.MediaAdapter;
import com.galvolix.mediapicker.view.adapter.VideosAdapter;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScroller;
import com.ipaulpro.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideosFragment extends MediaFragment {

    /**
     * Non-null only while the multi-select action mode is shown; the click handlers test it to
     * choose between toggling a selection and picking or playing directly.
     */
    ActionMode mActionMode;
    EditText mEditSearch;
    RecyclerFastScroller mFastScroller;
    VideosAdapter mAdapter;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefresh;
    RelativeLayout mLoading;

    // the flag whether the user has got results from MediaPicker or not?
    private boolean mReturnedResult;

    /**
     * Done returns every selected path at once and sort opens the sort dialog; finishing the mode
     * always goes through onDestroyActionMode, which is where the selection is wiped.
     */
    private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.mpick_action_done) {

                returnResult(mAdapter.getSelectedPaths());

                return true;
            }else if (item.getItemId() == R.id.mpick_action_sort) {

                showSortDialog();

                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Returning true lets the mode start with the inflated menu.
            getActivity().getMenuInflater().inflate(R.menu.action_mode_menu, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The mode can be torn down after the fragment is detached, when getActivity would be
            // null, so the activity is notified only while attached.
            if (isAdded())
                ((MediaPickActivity) getActivity()).onActionModeFinished();

            if (mAdapter != null)
                mAdapter.clearSelections();

            // Clearing the reference returns taps to single-pick behaviour and lets the next long
            // press start a fresh mode.
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false reports that the menu was not changed.
            return false;
        }
    };

    /**
     * Each handler reads the row at the clicked position from the adapter's cursor, taking column
     * 4 as the file path and column 9 as the id used for selection.
     */
    private MediaAdapter.OnItemClickListener mItemClickListener = new MediaAdapter.OnItemClickListener() {

        @Override
        public void onClick(View v, int position) {

            // A negative position means the view is no longer bound to a row, so the tap is
            // ignored.
            if (position < 0)
                return;

            Cursor cursor = mAdapter.getItemAtPosition(position);

            if (cursor == null)
                return;

            String path = cursor.getString(4);
            long id = cursor.getLong(9);

            // While the action mode is active a tap toggles the item, and the selection marker on
            // the tapped view is updated directly instead of rebinding the row.
            if (mActionMode != null) {

                mAdapter.toggleSelection(id, path);

                if (v != null) {
                    boolean isSelected = mAdapter.isSelected(id);

                    v.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }

                int count = mAdapter.getSelectedCount();

                // Deselecting the last item ends the mode; for example, with one item selected a
                // tap toggles it off, count becomes 0 and finish runs onDestroyActionMode.
                if (count == 0)
                    mActionMode.finish();
                else
                    mActionMode.setTitle(String.valueOf(count));

            } else {

                // Outside the action mode a tap picks this single file; returnResult also sets
                // mReturnedResult.
                returnResult(path);
            }
        }

        @Override
        public void onPlayClick(View v, int position){
            Cursor cursor = mAdapter.getItemAtPosition(position);

            if (cursor == null)
                return;

            String path = cursor.getString(4);
            long id = cursor.getLong(9);

            if (mActionMode != null) {

                mAdapter.toggleSelection(id, path);

                if (v != null) {
                    boolean isSelected = mAdapter.isSelected(id);

                    v.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }

                int count = mAdapter.getSelectedCount();

                if (count == 0)
                    mActionMode.finish();
                else
                    mActionMode.setTitle(String.valueOf(count));

            } else {
                // Outside the action mode the play button plays the file, using column 0 as its
                // title.
                String title = cursor.getString(0);
                playMedia(0, path, title);
            }
        }

        @Override
        public boolean onLongClick(View v, int position) {

            if (position < 0)
                return false;

            Cursor cursor = mAdapter.getItemAtPosition(position);

            if (cursor == null)
                return false;

            long id = cursor.getLong(9);
            String path = cursor.getString(4);
            String title = cursor.getString(0);

            // With multi-select on, a long press starts or extends the selection; otherwise it
            // ends any mode and plays the item instead.
            if (multiSelectEnabled()) {

                mAdapter.toggleSelection(id, path);

                int count = mAdapter.getSelectedCount();

                if (v != null) {
                    boolean isSelected = mAdapter.isSelected(id);

                    v.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }

                if (count == 0) {

                    if (mActionMode != null)
                        mActionMode.finish();

                } else {

                    // The mode is created lazily on the first selected item; after that only its
                    // title changes, e.g. "3" for three selected videos.
                    if (mActionMode == null) {
                        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallBack);
                    }

                    // set the title with selected items count.
                    mActionMode.setTitle(String.valueOf(count));
                }

            } else {

                if (mActionMode != null)
                    mActionMode.finish();

                // The result of playMedia becomes the long-click return value, i.e. whether the
                // event was consumed.
                return playMedia(0, path, title);
            }

            return true;
        }
    };

    /**
     * Trimmed search text, where empty means no filter; sent to the loader as ARG_FILTER and
     * compared in onTextChanged to skip reloads when the trimmed text is unchanged.
     */
    private String mFilter = "";

    /**
     * The callbacks are declared raw, so the Object overload of onLoadFinished casts the data and
     * forwards to the Cursor overload below.
     */
    private LoaderManager.LoaderCallbacks mLoadingCallback = new LoaderManager.LoaderCallbacks() {

        @Override
        public Loader onCreateLoader(int id, Bundle arguments) {

            // The spinner replaces the list only when nothing is shown yet, so a refresh over
            // existing rows keeps the list visible.
            if (mAdapter == null || mAdapter.getItemCount() == 0) {
                mLoading.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.INVISIBLE);
            }

            // While the adapter reports loading, changeListLayout refuses to switch layouts;
            // onLoadFinished clears the flag.
            mAdapter.isLoading(true);

            // Missing arguments give a null filter, which is passed on to the loader as is.
            String filter = arguments != null ? arguments
                    .getString("ARG_FILTER") : null;

            return DataLoader.getVideoLoader(getActivity(), filter,
                    getCurrentSort());
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onLoadFinished(loader, (Cursor) data);
        }

        public void onLoadFinished(Loader loader, Cursor cursor) {

            // A load can finish after the fragment is detached, when its views must not be
            // touched.
            if (!isAdded())
                return;

            mLoading.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // The adapter gets the new cursor first, then selections are checked against the same
            // rows.
            mAdapter.changeCursor(cursor);
            onDataChanged(cursor);

            mAdapter.isLoading(false);
            Log.i("onLoadFinishedCalled", "true");
            // Stops the pull-to-refresh spinner whether or not the load was started by a pull.
            mSwipeRefresh.setRefreshing(false);
        }

        @Override
        public void onLoaderReset(Loader loader) {

            if (!isAdded())
                return;

            // Drops the adapter's reference to the old cursor once the loader resets.
            mAdapter.changeCursor(null);
        }
    };

    /**
     * Called when the data has changed for handling the selection status.
     *
     * @param cursor the data which managed by loader
     */
    private void onDataChanged(Cursor cursor) {

        // With nothing selected there is nothing to reconcile with the new data.
        if (mAdapter == null || mAdapter.getSelectedCount() == 0)
            return;

        boolean needRedraw = false;

        // if there is no filter query
        if (TextUtils.isEmpty(mFilter)) {

            // When the cursor can't move to the first row, there is no data,
            // so we must reset all selected media
            if (cursor == null || !cursor.moveToFirst()) {

                if (mActionMode != null)
                    mActionMode.finish();
                else
                    mAdapter.clearSelections();

                return;
            }

            // Without a filter the cursor holds the full video list, so any selected id absent
            // from it has gone; e.g. selected {5, 8} against rows {5, 7} drops 8, leaves count 1
            // and sets the title to "1".
            List<Long> ids = new ArrayList<>();

            do {
                ids.add(cursor.getLong(9));

            } while (cursor.moveToNext());

            for (Iterator<Long> iterator = mAdapter.getSelectedList().iterator(); iterator.hasNext(); ) {

                Long id = iterator.next();
                if (!ids.contains(id)) {
                    iterator.remove();
                    needRedraw = true;
                }
            }

        } else {
            // when there is a filter query,
            // we only check whether the selected file still exist or not.
            // if it is not exist, then deselect it.
            for (Iterator<Long> iterator = mAdapter.getSelectedList().iterator(); iterator.hasNext(); ) {

                // With a filter the cursor holds only matches, so an item missing from it may
                // still exist; instead the file is checked on disk, and an empty stored path also
                // deselects.
                Long id = iterator.next();
                String path = mAdapter.getSelectedPath(id);

                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    iterator.remove();
                    needRedraw = true;
                }
            }
        }

        // redraw
        if (needRedraw) {

            // If pruning left nothing, the mode ends (or the selection is cleared when no mode is
            // open); otherwise the title shows the new count and the whole list is rebound so
            // selection markers match.
            int count = mAdapter.getSelectedCount();

            if (count == 0) {

                if (mActionMode != null)
                    mActionMode.finish();
                else
                    mAdapter.clearSelections();

            } else {

                if (mActionMode != null)
                    mActionMode.setTitle(String.valueOf(count));

                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getMediaType() {
        return 0;
    }

    @Override
    public boolean hasOptionMenu() {
        return true;
    }

    @Override
    public void applySort() {

        // Restarting the loader makes onCreateLoader run again and read the new sort through
        // getCurrentSort.
        reLoad();
    }

    /**
     * Reloads the UI
     */
    private void reLoad() {

        // Without storage permission a request is started and nothing loads yet; onActivityResult
        // with code 11 calls reLoad again once permission is granted.
        if (!checkAndRequestPermissionsIfNeeded())
            return;

        if (getActivity() == null)
            return;

        Bundle args = new Bundle();
        args.putString("ARG_FILTER", mFilter);

        LoaderManager lm = getActivity().getSupportLoaderManager();

        // The first call creates loader 2; later calls restart it so the new filter in args takes
        // effect, which initLoader on an existing loader would not do.
        if (lm.getLoader(2) == null) {

            lm.initLoader(2, args, mLoadingCallback);

        } else {

            lm.restartLoader(2, args, mLoadingCallback);
        }
    }

    /**
     * Checks for storage permission. If not granted then requests for permission.
     */
    private boolean checkAndRequestPermissionsIfNeeded() {

        // Both messages are built from format strings that take the localized "your video" text.
        String rationale = getString(R.string.mpick_permission_storage_relational, getString(R.string.mpick_your_video));
        String settingsHint = getString(R.string.mpick_permission_storage_perm_deny, getString(R.string.mpick_your_video));

        if (!PermissionsRequestActivity.hasStoragePermissions(getActivity())) {

            // Request code 11 is the case handled in onActivityResult.
            PermissionsRequestActivity.requestStoragePermissions(this,
                    new String[]{rationale, settingsHint},
                    11);

            return false;
        }

        return true;
    }

    @Override
    public boolean changeListLayout(int layout) {

        // Returns false, leaving the layout unchanged, when there is no adapter or a load is in
        // progress.
        if (mAdapter == null || mAdapter.isLoading())
            return false;

        mAdapter.changeLayout(mRecyclerView, layout);

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here because reLoad needs the activity's loader manager.
        reLoad();
        setEnableChangeListLayout(true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 11:
                Logger.i("MediaPicker", "Grant Permission Result: " + resultCode);

                // A granted permission triggers the load; a refusal shows a centred toast and
                // closes the hosting activity, since the list cannot be filled.
                if (resultCode == Activity.RESULT_OK) {
                    reLoad();
                } else {

                    // The fragment may already be detached when the result arrives.
                    if (getActivity() == null)
                        return;

                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.mpick_storage_permission_not_granted), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mpick_fragment_videos,
                container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mFastScroller = (RecyclerFastScroller) rootView
                .findViewById(R.id.fastscroller);
        mSwipeRefresh = (SwipeRefreshLayout) rootView
                .findViewById(R.id.refresh_layout);
        mLoading = (RelativeLayout) rootView.findViewById(R.id.loading);
        mEditSearch = (EditText) rootView.findViewById(R.id.ed_search);

        // The adapter starts with no cursor; rows appear once the first load delivers one.
        mAdapter = new VideosAdapter(getActivity(), null);
        mAdapter.setEmptyView(rootView.findViewById(R.id.no_data));
        mAdapter.setOnItemClickListener(mItemClickListener);

        mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.mpick_colorAccent));
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoad();
            }
        });

        mRecyclerView.setHasFixedSize(true);

        // The adapter is not loading yet, so this applies layout 0 before any data arrives.
        changeListLayout(0);

        mFastScroller.setOnHandleTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // While the fast-scroll handle is dragged, pull-to-refresh is switched off so the
                // drag is not taken as a pull; on release it is re-enabled only when no filter is
                // active.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

                    mSwipeRefresh.setRefreshing(false);
                    mSwipeRefresh.setEnabled(false);

                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mSwipeRefresh.setEnabled(TextUtils.isEmpty(mFilter));
                }

                // Returning false leaves the touch for the scroller itself to handle.
                return false;
            }
        });

        mFastScroller.attachRecyclerView(mRecyclerView);

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Comparing trimmed text means that, for example, typing a trailing space does not
                // restart the loader.
                if (mFilter.equals(s.toString().trim()))
                    return;

                mFilter = s.toString().trim();
                // Pull-to-refresh is offered only for the unfiltered list.
                mSwipeRefresh.setEnabled(TextUtils.isEmpty(mFilter));

                reLoad();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rootView;
    }

    @Override
    public void onPageChanged() {

        // Leaving the page clears the search and ends any selection.
        if (mEditSearch == null)
            return;

        if (!TextUtils.isEmpty(mEditSearch.getText())) {

            // Clearing the text fires onTextChanged, which resets mFilter to empty and reloads the
            // full list.
            mEditSearch.setText(null);
        }

        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onReselectTab() {

        if (mRecyclerView == null || mAdapter == null)
            return;

        // Reselecting the tab scrolls back to the top, but only when the list is shown and has
        // rows.
        if (mRecyclerView.getVisibility() == View.VISIBLE) {

            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // if the user has got results from MediaPicker, reset the selection and the search text
        if (mReturnedResult) {

            if (mActionMode != null)
                mActionMode.finish();

            if (mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText())) {
                mEditSearch.setText(null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // if the user has got results from MediaPicker, reset the selection, the search text and the flag
        if (mReturnedResult) {

            if (mActionMode != null)
                mActionMode.finish();

            if (mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText())) {
                mEditSearch.setText(null);
            }

            // Clearing the flag here means onDestroy repeats this reset only if returnResult ran
            // again after this stop.
            mReturnedResult = false;
        }
    }

    @Override
    public void returnResult(String... paths) {

        // The flag is set before passing the paths on so that onStop and onDestroy reset the
        // selection and search once a result has been returned.
        mReturnedResult = true;
        super.returnResult(paths);
    }
}
