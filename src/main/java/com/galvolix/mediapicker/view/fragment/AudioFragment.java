/*
 * Shows the device's audio files in a searchable, pull-to-refresh list and hands the chosen path
 * or paths back through MediaFragment.returnResult. Every reload goes through reLoad, which first
 * checks storage permission and then starts or restarts loader 1 with the current search filter;
 * onCreateLoader builds the cursor query, and onLoadFinished swaps the cursor into the adapter and
 * prunes selections that are no longer valid. A tap returns one path straight away. A long press,
 * when multi-select is enabled, opens an action mode whose done item returns every selected path.
 * mReturnedResult marks that a result was sent, so onStop can clear the search and the selection.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.data.DataLoader;
import com.galvolix.mediapicker.util.LinearLayoutManagerWithSmoothScroller;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.mediapicker.view.adapter.AudioAdapter;
import com.galvolix.mediapicker.view.adapter.MediaAdapter;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioFragment extends MediaFragment {

    AudioAdapter mAdapter;
    RecyclerFastScroller mFastScroller;
    SwipeRefreshLayout mSwipeRefresh;
    RecyclerView mRecyclerView;
    RelativeLayout mLoading;
    EditText mEditSearch;

    ActionMode mActionMode;

    /**
     * Set by returnResult and read in onStop and onDestroy to reset the search box and action mode
     * once a result has gone out; only onStop sets it back to false.
     */
    private boolean mReturnedResult;
    /**
     * Drives the multi-select action bar that the long-click handler starts; its title shows the
     * number of selected rows.
     */
    private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu inflated in onCreateActionMode
            // needs no further update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.mpick_action_done) {

                // Returns all selected paths at once, as opposed to a plain tap, which returns a
                // single path.
                returnResult(mAdapter.getSelectedPaths());
                return true;
            }
            if (item.getItemId() == R.id.mpick_action_sort) {

                showSortDialog();
                return true;
            }
            return false;
        }

        // Runs however the mode ends, whether from the done item, back navigation or the many
        // finish() calls in this class, so this is the one place where selections are cleared and
        // mActionMode goes back to null. The other handlers test mActionMode against null to tell
        // whether multi-select is active.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            if (isAdded()) {
                ((MediaPickActivity)getActivity()).onActionModeFinished();
            }

            if (mAdapter != null) {
                mAdapter.clearSelections();
            }
            mActionMode = null;
        }
    };

    /**
     * Trimmed search text; an empty string means no filter. It is compared against new input
     * before each reload and decides whether swipe-to-refresh is allowed.
     */
    private String mFilter = "";
    /**
     * Loader callbacks for loader id 1, the id reLoad uses. The filter travels in the args bundle
     * under ARG_FILTER.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoadingCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // mAdapter is used below without a null check, so a loader must only be created after
            // onCreateView has assigned it. The spinner shows, and the list hides, only while there
            // are no rows yet, so a reload keeps the rows on screen.
            if (mAdapter == null || mAdapter.getItemCount() == 0) {
                mLoading.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.INVISIBLE);
            }
            // Flags the adapter as loading until onLoadFinished sets the flag back to false.
            mAdapter.isLoading(true);

            String filter = null;
            if (args != null) {
                filter = args.getString("ARG_FILTER");
            }
            return DataLoader.getAudioLoader(getActivity(), filter, getCurrentSort());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A load can finish after the fragment has been detached, and the views touched below
            // would then be stale.
            if (!isAdded()) {
                return;
            }

            mLoading.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.changeCursor(data);
            // Runs after the new cursor is installed, so a selection that no longer matches the
            // data is dropped before the user can act on it.
            onDataChanged(data);
            mAdapter.isLoading(false);
            mSwipeRefresh.setRefreshing(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (!isAdded()) {
                return;
            }

            // The loader's cursor is going away, so the adapter must stop referring to it.
            mAdapter.changeCursor(null);
        }
    };

    /**
     * Row callbacks. The cursor row is read by column index: 0 holds the display name, 1 the file
     * path and 9 the id used as the selection key.
     */
    private MediaAdapter.OnItemClickListener mItemClickListener = new MediaAdapter.OnItemClickListener() {
        @Override
        public void onClick(View view, int position) {
            if (position < 0) {
                return;
            }

            Cursor c = mAdapter.getItemAtPosition(position);
            if (c == null) {
                return;
            }

            String path = c.getString(1);
            long id = c.getLong(9);

            // In multi-select a tap toggles the row, not returning it. The check overlay on the
            // tapped row is updated directly here.
            if (mActionMode != null) {
                mAdapter.toggleSelection(id, path);

                if (view != null) {
                    boolean selected = mAdapter.isSelected(id);
                    ((View) view.findViewById(R.id.mpick_active)).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                }

                int selectedCount = mAdapter.getSelectedCount();

                if (selectedCount == 0) {
                    // Finishing with zero rows selected ends multi-select, and onDestroyActionMode
                    // then resets the adapter's selection state.
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
                return;
            }

            returnResult(path);
        }

        @Override
        public boolean onLongClick(View view, int position) {
            if (position < 0) {
                return false;
            }

            Cursor c = mAdapter.getItemAtPosition(position);
            if (c == null) {
                return false;
            }

            long id = c.getLong(9);
            String path = c.getString(1);
            String name = c.getString(0);

            // multiSelectEnabled is decided by MediaFragment. When it returns false, a long press
            // previews the file instead of selecting it.
            if (multiSelectEnabled()) {
                mAdapter.toggleSelection(id, path);
                if (view != null) {
                    boolean selected = mAdapter.isSelected(id);
                    ((View) view.findViewById(R.id.mpick_active)).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                }

                int selectedCount = mAdapter.getSelectedCount();

                if (selectedCount == 0) {
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                } else {
                    if (mActionMode == null) {
                        // The action mode is started lazily on the first selection and reused for
                        // later long presses.
                        mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallBack);
                    }

                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
                return true;
            }

            // Ends any open multi-select before previewing the file with playMedia.
            if (mActionMode != null) {
                mActionMode.finish();
            }

            return playMedia(1, path, name);
        }


        // The play button follows the tap logic while multi-select is active, so it toggles
        // selection; otherwise it previews the file without returning it.
        @Override
        public void onPlayClick(View view, int position) {
            if (position < 0) {
                return;
            }

            Cursor c = mAdapter.getItemAtPosition(position);
            if (c == null) {
                return;
            }

            String path = c.getString(1);
            long id = c.getLong(9);

            if (mActionMode != null) {
                mAdapter.toggleSelection(id, path);

                if (view != null) {
                    boolean selected = mAdapter.isSelected(id);
                    ((View) view.findViewById(R.id.mpick_active)).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                }

                int selectedCount = mAdapter.getSelectedCount();

                if (selectedCount == 0) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
                return;
            }

            String name = c.getString(0);
            playMedia(1, path, name);
        }
    };

    @Override
    public boolean hasOptionMenu () {
        return true;
    }

    @Override
    public int getMediaType() {
        // 1 is the media type this fragment passes to playMedia; in BrowseFragment, 1 selects
        // audio handling.
        return 1;
    }

    @Override
    public void applySort() {
         // A new sort order only takes effect through a new query, because onCreateLoader reads
         // getCurrentSort each time it builds a loader.
         reLoad();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The first load starts here, after the activity exists, because reLoad needs
        // getActivity() for both the permission check and the LoaderManager.
        reLoad();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the one that checkAndRequestPermissionsIfNeeded passes when asking
        // for storage permission. If permission is denied, the picker cannot list anything, so it
        // closes the hosting activity after showing a toast.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                reLoad();
            }
            else {
                if (getActivity() == null) {
                    return;
                }

                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                        this.getString(R.string.mpick_storage_permission_not_granted),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mpick_fragment_audio, container, false);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        mFastScroller = (RecyclerFastScroller) root.findViewById(R.id.fastscroller);
        mSwipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        mLoading = (RelativeLayout) root.findViewById(R.id.loading);
        mEditSearch = (EditText) root.findViewById(R.id.ed_search);
        if (getActivity() != null) {
            mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.mpick_colorAccent));
        }
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoad();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManagerWithSmoothScroller(getActivity().getApplicationContext());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                mRecyclerView.getContext(), layoutManager.getOrientation());
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mpick_inset_audio_divider));
        mRecyclerView.addItemDecoration(itemDecoration);

        // 0 when no ARG_PLACE_HOLDER argument is given; the value goes straight to the adapter.
        int placeHolder = 0;
        if (getArguments() != null) {
            placeHolder = getArguments().getInt("ARG_PLACE_HOLDER", 0);
        }

        // The adapter starts without a cursor; rows arrive in onLoadFinished.
        mAdapter = new AudioAdapter(getActivity(), null, placeHolder);
        mAdapter.setEmptyView(root.findViewById(R.id.no_data));
        mAdapter.setOnItemClickListener(mItemClickListener);
        mRecyclerView.setAdapter(mAdapter);

        // While the fast-scroll handle is held, pull-to-refresh is switched off so dragging does
        // not also start a refresh. On release it is switched back on only if there is no search
        // filter, matching the rule in the text watcher. Returning false leaves the event for the
        // scroller to handle.
        mFastScroller.setOnHandleTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mSwipeRefresh.setRefreshing(false);
                    mSwipeRefresh.setEnabled(false);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mSwipeRefresh.setEnabled(TextUtils.isEmpty(mFilter));
                }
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
               // The input is trimmed before comparing, so only changes to the trimmed text
               // trigger a reload. For example, going from "rock" to "rock " trims to the same
               // string and does not requery.
               if (mFilter.equals(s.toString().trim())) {
                   return;
               }

               mFilter = s.toString().trim();
               // Pull-to-refresh is turned off while a filter is active.
               mSwipeRefresh.setEnabled(TextUtils.isEmpty(mFilter));

               reLoad();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return root;
    }

    @Override
    public void onReselectTab() {
        // The tab can be reselected before onCreateView has run.
        if (mRecyclerView == null || mAdapter == null) {
            return;
        }

        if (mRecyclerView.getVisibility() == View.VISIBLE && mAdapter.getItemCount() > 0) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onPageChanged() {
        if (mEditSearch == null) {
            return;
        }
        // Clearing the text fires the watcher, which resets mFilter to "" and reloads the full
        // list.
        if (!TextUtils.isEmpty(mEditSearch.getText())) {
            mEditSearch.setText(null);
        }

        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Applies the same cleanup as onStop. It only acts if onStop has not already run and reset the
     * flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReturnedResult) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            if (mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText())) {
                mEditSearch.setText(null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mReturnedResult) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            if (mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText())) {
                mEditSearch.setText(null);
            }

            mReturnedResult = false;
        }
    }

    /**
     * Returns true when storage permission is already held. Otherwise it asks for permission with
     * request code 10 and returns false; the answer arrives in onActivityResult, which calls
     * reLoad again if permission was granted. The two strings are the rationale and the denial
     * message, both built around the audio label.
     */
    private boolean checkAndRequestPermissionsIfNeeded() {
        final String rationale = getString(R.string.mpick_permission_storage_relational,
                getString(R.string.mpick_your_audio));

        final String deny = getString(R.string.mpick_permission_storage_perm_deny,
                getString(R.string.mpick_your_audio));

        if (!PermissionsRequestActivity.hasStoragePermissions(getActivity())) {

            PermissionsRequestActivity.requestStoragePermissions(this, new String[]{rationale, deny},
                    10);
            return false;
        }

        return true;
    }

    /**
     * Every refresh path (first load, sort, search, pull-to-refresh, permission grant) comes here.
     */
    private void reLoad() {

        if (!checkAndRequestPermissionsIfNeeded()) {
           return;
        }

        if (getActivity() == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("ARG_FILTER", mFilter);

        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // The first call creates loader 1 through initLoader. Later calls use restartLoader,
        // because initLoader would keep the existing loader and ignore the new filter args.
        if (loaderManager.getLoader(1) == null) {
            loaderManager.initLoader(1, args, mLoadingCallback);
        } else {
            loaderManager.restartLoader(1, args, mLoadingCallback);
        }
    }

    /**
     * Drops selected rows that are no longer valid after a reload, then updates the action bar
     * title or ends multi-select.
     */
    private void onDataChanged(Cursor data) {

        if (mAdapter == null || mAdapter.getSelectedCount() == 0) {
            return;
        }
        boolean isSelectedChanged = false;

        // A filtered cursor holds only matching rows, so its ids cannot show whether a selected
        // row still exists. In that case each selection is checked by whether its stored path
        // still exists on disk.
        if (!TextUtils.isEmpty(mFilter)) {
            List<Long> selectedList = mAdapter.getSelectedList();

            for (Iterator<Long> iterator = selectedList.iterator(); iterator.hasNext();) {
                Long key = iterator.next();
                String path = mAdapter.getSelectedPath(key);
                if (TextUtils.isEmpty(path) || !(new File(path)).exists()) {
                    iterator.remove();
                    isSelectedChanged = true;
                }
            }
        } else {
            // Without a filter, an empty or null cursor means nothing can still be selected.
            // Finishing the action mode clears selections through onDestroyActionMode; when no
            // mode is open, the selections are cleared directly.
            if (data == null || !data.moveToFirst()) {
                if (mActionMode != null) {
                    mActionMode.finish();
                } else {
                    mAdapter.clearSelections();
                }
                return;
            }

            // Collects every id in the unfiltered result. For example, if the selected ids are {5,
            // 8} and the cursor holds 5, 6 and 7, then 8 is removed from the list that
            // getSelectedList returns.
            List<Long> ids = new ArrayList<>();
            do {
                ids.add(data.getLong(9));
            }
            while(data.moveToNext());

            List<Long> selectedList = mAdapter.getSelectedList();

            for (Iterator<Long> iterator = selectedList.iterator(); iterator.hasNext();) {
                Long id = iterator.next();
                if (!ids.contains(id)) {
                    iterator.remove();
                    isSelectedChanged = true;
                }
            }
        }

        if (isSelectedChanged) {
            int selectedCount = mAdapter.getSelectedCount();
            if (selectedCount == 0) {
                if (mActionMode != null) {
                    mActionMode.finish();
                } else {
                    mAdapter.clearSelections();
                }
            } else {
                if (mActionMode != null) {
                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
                // Rebinds the rows so their check overlays match the pruned selection.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void returnResult(String... paths) {
        // The flag is set before super.returnResult hands off the result, so onStop sees it when
        // the screen goes away.
        mReturnedResult = true;
        super.returnResult(paths);
    }
}
