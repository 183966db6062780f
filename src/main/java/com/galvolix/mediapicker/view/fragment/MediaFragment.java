/*
 * Base fragment for the media-picker pages. On attach it takes the host activity as an
 * OnMediaClickListener, and returnResult later hands picked paths to that activity. It inflates a
 * shared options menu with sort, multi-select-hint and layout-toggle items. Subclasses choose
 * whether that menu appears through hasOptionMenu, and they react through overridable hooks such
 * as applySort and changeListLayout, which do nothing here. The chosen sort index and a 0/1 layout
 * flag are kept in fields that the menu and dialogs both read and update. playMedia opens the
 * audio player for type 1 or the video player for type 0.
 */
package com.galvolix.mediapicker.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galvolix.mediapicker.R;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;

public abstract class MediaFragment extends Fragment {

    /**
     * Position in the sort options array last picked in the sort dialog. It starts at 0,
     * preselects the dialog choice and is exposed to subclasses through getCurrentSort.
     */
    private int mCurrentSort;
    /**
     * Holds 0 or 1. The toggle item shows the grid title and icon for 0 and the list ones for 1.
     */
    private int mCurrentLayout = 0;

    /**
     * Read on each menu preparation to show or hide the layout toggle. It changes only through
     * setEnableChangeListLayout.
     */
    private boolean mEnableChangeListLayout = false;

    private OnMediaClickListener mMediaClickListener;

    /**
     * Read once in onCreate to decide whether this fragment adds options menu items at all.
     */
    public abstract boolean hasOptionMenu();

    public interface OnMediaClickListener {
        void onMediaClicked(String... paths);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with the context's text in the message. A host that lacks
            // the interface therefore fails at attach time, not at the first pick.
            mMediaClickListener = (OnMediaClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMediaClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so that the menu callbacks below run only for subclasses that return
        // true.
        setHasOptionsMenu(hasOptionMenu());
    }

    public int getCurrentSort() {
        return mCurrentSort;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_sort_menu, menu);
        // The multi-select item is visible only when the arguments hold ARG_MULTI_SELECT set to
        // true.
        menu.findItem(R.id.mpick_action_multiselect).setVisible(multiSelectEnabled());
        if (menu.findItem(R.id.mpick_action_change_layout) != null) {
            menu.findItem(R.id.mpick_action_change_layout)
                    .setTitle(mCurrentLayout == 0 ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
            menu.findItem(R.id.mpick_action_change_layout)
                    .setIcon(mCurrentLayout == 0 ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mpick_action_sort) {
            showSortDialog();
            return true;
        } else if (item.getItemId() == R.id.mpick_action_multiselect) {
            return showMultiSelectHint();
        } else if (item.getItemId() == R.id.mpick_action_change_layout) {
            // Flips the layout flag, so 0 becomes 1 and 1 becomes 0.
            int targetLayout = mCurrentLayout == 0 ? 1 : 0;
            // The subclass decides whether the switch took effect, and the base version always
            // agrees. On false the flag and the item stay unchanged and the event is reported as
            // unhandled.
            boolean set = changeListLayout(targetLayout);
            if (set) {

                mCurrentLayout = targetLayout;
                item.setTitle(targetLayout == 0 ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
                item.setIcon(mCurrentLayout == 0 ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
            }
            return set;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Re-applied each time the menu is prepared, so invalidateOptionsMenu from
        // setEnableChangeListLayout shows or hides the toggle.
        menu.findItem(R.id.mpick_action_change_layout).setVisible(mEnableChangeListLayout);

        if (menu.findItem(R.id.mpick_action_change_layout) != null) {
            menu.findItem(R.id.mpick_action_change_layout)
                    .setTitle(mCurrentLayout == 0 ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
            menu.findItem(R.id.mpick_action_change_layout)
                    .setIcon(mCurrentLayout == 0 ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
        }
    }

    public void onReselectTab() {

    }

    public void onPageChanged() {

    }

    /**
     * The base returns -1. The multi-select hint uses the audio wording only for 1 and the video
     * wording for any other value.
     */
    public int getMediaType() {
        return -1;
    }

    public void applySort() {

    }

    /**
     * Returns false with no activity, so the menu event stays unhandled. Otherwise it returns true
     * even when the dialog is skipped.
     */
    private boolean showMultiSelectHint() {
        if (getActivity() == null) {
            return false;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mpick_multiselect_hint_alert_title)
                .setMessage(getString(R.string.mpick_multiselect_hint_alert_message, getMediaType() == 1 ? getString(R.string.mpick_multi_select_action_audio_txt) : getString(R.string.mpick_multi_select_action_video_txt)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        // A dialog is not shown while the activity is finishing.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
        return true;
    }

    /**
     * The listener is null only before onAttach, and in that case the paths are dropped.
     */
    public void returnResult(String... paths) {
        if (mMediaClickListener != null) {
            mMediaClickListener.onMediaClicked(paths);
        }
    }

    /**
     * Returns true once a player is started for type 1 (audio) or 0 (video). Any other type
     * returns false and plays nothing.
     */
    boolean playMedia(int mediaType, String uri, String title) {

        switch (mediaType) {
            // 1: audio
            case 1:
                MusicPlayer.play((AppCompatActivity) getActivity(), uri, false);
                return true;
            // 0: video
            case 0:
                VideoPlayer.play(getActivity(), uri, title, false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Invalidates the menu only when the value actually changes and an activity is attached.
     */
    public void setEnableChangeListLayout(boolean enableChangeListLayout) {
        if (mEnableChangeListLayout != enableChangeListLayout) {
            mEnableChangeListLayout = enableChangeListLayout;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Receives 0 or 1 from the layout toggle. Returning false keeps the current layout state.
     */
    public boolean changeListLayout(int layoutType) {
        return true;
    }

    public boolean multiSelectEnabled() {
        Bundle extras = getArguments();
        return extras != null && extras.getBoolean("ARG_MULTI_SELECT", false);
    }

    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.mpick_sort_options), mCurrentSort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stored before applySort so that a subclass reading getCurrentSort sees the new
                // choice.
                mCurrentSort = which;
                applySort();
            }
        })
                .setTitle(R.string.mpick_sort)
                .setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
