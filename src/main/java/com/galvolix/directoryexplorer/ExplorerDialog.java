/*
 * Shows a folder picker as a dialog fragment and reports the chosen directory through
 * DirectorySelectionCallBack. show closes any instance already under the same tag, then passes the
 * start path in the arguments; onCreate adopts it only if it is an existing, visible directory.
 * onCreateView binds the views and init wires them, after which each navigation step (tapping a
 * folder, the back row or key, creating a folder) changes mCurrentDirectory and calls refreshList,
 * which lists that folder's visible subfolders and updates the header. Select hands
 * mCurrentDirectory to the callback, set by setCallBack or by a host activity implementing the
 * interface.
 */
package com.galvolix.directoryexplorer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galvolix.directoryexplorer.adapter.FileExplorerAdapter;
import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.ipaulpro.afilechooser.utils.AndroidUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExplorerDialog extends DialogFragment {

    private static final String ARGS_INIT_DIRECTORY = "ARGS_INIT_DIRECTORY";
    /**
     * Read once at class load; it is both the default start folder and the upper limit for going
     * back, because isRootReached compares against the same path.
     */
    private static final String ROOT_INITIAL_DIRECTORY =
            Environment.getExternalStorageDirectory().getPath();
    private static final String DEFAULT_INITIAL_DIRECTORY =
            ROOT_INITIAL_DIRECTORY;

    @SuppressWarnings("deprecation")
    private static void dismissIfNecessary(
            final FragmentManager fragmentManager, final String tag) {
        // Dismisses an earlier dialog under the tag and removes it in its own transaction, so the
        // new instance is the only one left with that tag.
        final Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            // not available
            return;
        }
        ((DialogFragment) fragment).dismiss();

        fragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit();
    }

    private static ExplorerDialog newInstance(
            final String initialFolder,
            final int init,
            final DirectorySelectionCallBack callBack) {
        final ExplorerDialog dialog = new ExplorerDialog();
        final Bundle arg = new Bundle();
        arg.putString(ARGS_INIT_DIRECTORY, initialFolder);
        dialog.setArguments(arg);
        // The callback lives only in this field, not in the arguments, so it is lost when the
        // fragment is recreated; onCreate handles that case.
        dialog.setCallBack(callBack);
        // Zero picks DsdTheme; any other value is used as a style id unchanged, so show(fm, path,
        // 0, cb) yields DsdTheme.
        final int theme = init != 0 ? init : R$style.DsdTheme;
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, theme);
        return dialog;
    }

    /**
     * Show Dialog and return The {@link ExplorerDialog}.
     *
     * @param fragmentManager     The {@link FragmentManager} instance.
     * @param initialDirectory   The initial folder path.
     * @param theme              The dialog theme resource id(Example: {@code R$style.DsdTheme} from
     *                           {@link R$style}). Use 0 for default theme.
     * @param directorySelectionCallBack A listen instance for DirectorySelectionCallBack.
     */
    public static ExplorerDialog show(
            final FragmentManager fragmentManager,
            final String initialDirectory,
            final int theme,
            final DirectorySelectionCallBack directorySelectionCallBack) {
        if (null == fragmentManager) {
            throw new IllegalArgumentException("fragmentManager should not be null");
        }

        final ExplorerDialog instance =
                newInstance(initialDirectory, theme, directorySelectionCallBack);

        final String tag = "ExplorerDialog";
        dismissIfNecessary(fragmentManager, tag);

        instance.show(fragmentManager, tag);

        return instance;
    }

    private DirectorySelectionCallBack mCallBack;
    /**
     * The one piece of navigation state; every listener and refreshList read or replace it. It
     * starts at the root until onCreate finds a usable argument.
     */
    private File mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
    private FileExplorerAdapter mAdapter;

    LinearLayout mBack;
    ImageView mBackIcon;
    TextView mFolderName;
    ImageView mAddFolder;
    ListView mList;

    TextView mCancel;
    TextView mSelect;

    private AdapterView.OnItemClickListener mOnFolderClicked =
            (parent, view, position, id) -> {
                // Adapter items are File objects; the tapped one becomes current and the list is
                // rebuilt from it.
                final File dir = (File) mAdapter.getItem(position);
                mCurrentDirectory = dir;
                refreshList();
            };

    private void init() {
        mAdapter = new FileExplorerAdapter(getActivity(), null);
        mList.setAdapter(mAdapter);
        mList.setDivider(
                new ColorDrawable(Color.parseColor("#d7d3d3")));
        mList.setDividerHeight(1);
        mList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        mList.setOnItemClickListener(mOnFolderClicked);

        mBack.setOnClickListener(v -> {

            // if is root folder then don't go up one level
            if (isRootReached()){
                return;
            }

            // Not at the root, so step to the parent; a start folder outside the root can climb
            // this way until getParentFile returns null at the filesystem top, where the click
            // does nothing.
            final File parent = mCurrentDirectory.getParentFile();
            if (null != parent) {
                mCurrentDirectory = parent;
                refreshList();
            }
        });

        mCancel.setOnClickListener(v -> dismiss());

        mSelect.setOnClickListener(v -> {
            // The callback is optional; Select closes the dialog whether or not it reports.
            if (null != mCallBack) {
                mCallBack.onSelectedDir(mCurrentDirectory);
            }
            dismiss();
        });

        mAddFolder.setOnClickListener(v -> showAddDirDialog());

        getDialog().setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Only the release of the back key is handled, and consuming it keeps the dialog's own
            // back handling from cancelling it, so back steps up a folder first and closes only at
            // the root.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction()
                    == KeyEvent.ACTION_UP)) {
                onBackPressed();
                return true;
            } else {
                return false;
            }
        });

        // set initial view
        refreshList();
    }

    private boolean isRootReached(){
        File initialDir = new File(DEFAULT_INITIAL_DIRECTORY);
        // A plain string comparison: a path string that differs from the root's, even if it names
        // the same folder, does not count as the root.
        return mCurrentDirectory.
                getPath().equals(initialDir.getPath());
    }

    /**
     * Is given filename valid (only works on most OS and file systems: ntfs, ext, hfs)
     */
    private boolean isFilenameValid(final String filename) {

        if (TextUtils.isEmpty(filename)) return true;

        final String invalidChars[] = {
                "|", "/", "\\", "?", "*", "<", "\"", ":", ">"
        };

        // Any listed character anywhere rejects the name: "a:b" fails on the colon, while "new
        // folder" passes.
        for (int i = 0; i < invalidChars.length; i++) {
            if (filename.contains(invalidChars[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private void refreshList() {

        // Without storage permission the dialog dismisses itself and nothing is listed or changed.
        if (!checkAndGrantStoragePermission()) return;

        List<File> folders = new ArrayList<>();

        // At the root the back row does nothing, so its icon is hidden and its click sound muted.
        if (isRootReached()) {
            mBackIcon.setVisibility(View.GONE);
            mBack.setSoundEffectsEnabled(false);
        } else {
            mBackIcon.setVisibility(View.VISIBLE);
            mBack.setSoundEffectsEnabled(true);
        }

        mFolderName.setText(mCurrentDirectory.getName());

        // A missing current folder is created; if that fails, listFiles below returns null and the
        // walk-up branch handles it.
        if (!mCurrentDirectory.exists() ||
                !mCurrentDirectory.isDirectory()) {
            // if current is not exist them create it
            mCurrentDirectory.mkdirs();
        }

        // Null when the path is not a directory or cannot be read, not merely when it is empty.
        final File[] files = mCurrentDirectory.listFiles();

        // Walks up from an unlistable folder to the nearest existing, visible directory, stopping
        // at the root, then lists that one by calling itself. An unlistable root is shown empty.
        if (null == files) {

            // the root cannot be listed, so show it empty
            if (isRootReached()) {
                mAdapter.changeList(folders);
                return;
            }

            // get the first exist valid folder above this one
            do {

                // if it's root then there error in local filesystem
                if (isRootReached()){
                    break;
                }

                // Climbs one level per pass. Example: if Old inside the root's Music folder cannot
                // be read and Music is an existing visible folder, one pass lands on Music and the
                // recursive call lists it.
                mCurrentDirectory = mCurrentDirectory.getParentFile();

                /*
                 * pretty much it should never be null
                 * */
                if (null == mCurrentDirectory ){
                    // Passing the filesystem top jumps to the root; the next pass breaks there if
                    // the root itself is missing or hidden.
                    File initialDir = new File(DEFAULT_INITIAL_DIRECTORY);
                    mCurrentDirectory = initialDir;
                }
            } while (
                    !mCurrentDirectory.exists()
                            || !mCurrentDirectory.isDirectory()
                            || mCurrentDirectory.isHidden());

            // after select a valid folder call this again
            refreshList();
            // The recursive call relists the folder reached; if that one cannot be listed either
            // it walks up again, and at the root it shows an empty list, so the recursion ends.
            return;
        }

        for (File f : files) {
            // Keeps only visible directories; regular files and hidden entries such as dot-folders
            // never appear. Order is whatever listFiles returns, which File does not guarantee.
            if (!f.isDirectory() || f.isHidden()) {
                continue;
            }
            folders.add(f);
        }

        mAdapter.changeList(folders);
    }

    private void showAddDirDialog() {
        // Inflated with no parent because the AlertDialog hosts it as its whole view.
        @SuppressLint("InflateParams")
        final EditText editText = (EditText)
                getActivity()
                        .getLayoutInflater()
                        .inflate(R$layout.dsd_create_folder_edittext, null, false);

        // tint the edittext - the tinting api was added in API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ColorStateList colorStateList =
                    ContextCompat.getColorStateList(
                            getActivity(),
                            R$color.dsd_ColorAccent
                    );
            editText.setBackgroundTintList(colorStateList);
        }

        // The Create button validates the trimmed text; AlertDialog closes itself after a button
        // press, while the Done key below dismisses explicitly.
        final AlertDialog dialog =
                new AlertDialog.Builder(getActivity(), R$style.DsdTheme)
                        .setView(editText)
                        .setTitle(getActivity().getString(R$string.dsd_folder_name))
                        .setPositiveButton(
                                R$string.dsd_create,
                                (dialogInterface, i) -> validateNewFolderCreation(
                                        editText.getText().toString().trim()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

        // set editor actions
        editText.setOnEditorActionListener(
                (textView, i, keyEvent) -> {
                    if (i == EditorInfo.IME_ACTION_DONE) {

                        validateNewFolderCreation(editText.getText().toString().trim());

                        if (null != dialog) {
                            dialog.dismiss();
                        }
                        return true;
                    } else {
                        return false;
                    }
                });

        final Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            // Opens the keyboard with the dialog and keeps the window from resizing around it.
            dialogWindow.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        dialog.show();
    }

    private void validateNewFolderCreation(final String folderName) {
        // One toast is built up front with no text and gets its message only on an error path.
        final Toast toast = Toast.makeText(
                getActivity().getApplicationContext(),
                null,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Worked cases: "  " trims to empty and returns silently; "a/b" shows the invalid-name
        // toast; an existing visible folder is entered without creating anything.
        if (TextUtils.isEmpty(folderName)) {
            // do nothing
            return;
        } else if (!isFilenameValid(folderName)) {
            toast.setText(
                    getActivity().getString(R$string.dsd_invalid_folder_name));
            toast.show();
            return;
        }

        // Since '/' is rejected, the name adds a single path element to the current folder. A name
        // that exists as a file or a hidden folder fails mkdirs and ends in the not-created toast.
        final File newDir = new File(mCurrentDirectory, folderName);
        if (newDir.exists()
                && newDir.isDirectory()
                && !newDir.isHidden()) {

            // dir already exist so navigate to it
            mCurrentDirectory = newDir;
            refreshList();
        } else if (newDir.mkdirs()) {
            // dir created then navigate to it
            mCurrentDirectory = newDir;
            refreshList();
        } else {
            // error
            toast.setText(
                    getActivity().getString(R$string.dsd_folder_not_created));
            toast.show();
        }
    }

    boolean checkAndGrantStoragePermission() {
        // Only checked on Marshmallow and later; a missing grant closes the dialog and returns
        // false so refreshList stops.
        if (AndroidUtil.isMarshMallowOrLater &&
                !PermissionsRequestActivity.hasStoragePermissions(getActivity())) {
            this.dismiss();
            return false;
        }
        return true;
    }

    @Override
    public void dismiss() {

        // dismiss only when the fragment is added, otherwise do nothing
        if(isAdded()){
            super.dismiss();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that implements the interface replaces any callback passed to show,
        // because attach runs after newInstance stored it.
        if (null != context &&
                (context instanceof DirectorySelectionCallBack)) {
            mCallBack = (DirectorySelectionCallBack) context;
        }
    }

    public void onBackPressed() {
        // Below the root it runs the back row's own click listener via callOnClick, so both paths
        // share one step-up rule.
        if (!isRootReached()) {
            // we aren't in the main dir (root dir) so navigate up one level
            mBack.callOnClick();
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after its screen was recreated, the dialog has lost a callback given to show.
        // Unless the host is the callback, it closes instead of offering a Select that does nothing.
        if (savedInstanceState != null && null == mCallBack) {
            dismiss();
            return;
        }

        // A start folder is adopted only if it exists as a visible directory; an empty, missing or
        // hidden path leaves the root default in place.
        final Bundle args = getArguments();
        if (null != args) {
            final String initDirectory = args.getString(ARGS_INIT_DIRECTORY);

            if (!TextUtils.isEmpty(initDirectory)) {
                final File initialFolder = new File(initDirectory);
                if (initialFolder.exists() &&
                        initialFolder.isDirectory()
                        && !initialFolder.isHidden()) {
                    mCurrentDirectory = new File(initDirectory);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R$layout.dsd_directory_explorer, container, false);
        mBack = view.findViewById(R$id.back);
        mBackIcon = view.findViewById(R$id.ic_back);
        mFolderName = view.findViewById(R$id.folder_name);
        mAddFolder = view.findViewById(R$id.add_folder);
        mList = view.findViewById(R$id.list);
        mCancel = view.findViewById(R$id.cancel);
        mSelect = view.findViewById(R$id.select);

        if (AndroidUtil.useScopeStorage()){
            mAddFolder.setVisibility(View.GONE);
        }else {
            mAddFolder.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback on detach means a restored dialog has none unless a host supplies
        // one in onAttach, which onCreate checks.
        mCallBack = null;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // request code 1 is the storage permission request
        if (requestCode == 1) {
            // Relists once access is granted; a refusal closes the picker instead of showing an
            // empty list.
            if (PermissionsRequestActivity.hasStoragePermissions(getActivity())) {
                // handle permission correctly
                refreshList();
            } else {
                this.dismiss();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (null != window) {
            // Reapplied on each resume: copying the current attributes keeps everything else, then
            // width wraps the content and height fills the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView bound the fields and once getDialog exists, which init needs for
        // the key listener; its last step performs the first listing.
        init();
    }

    public void setCallBack(DirectorySelectionCallBack callBack) {
        // A call made after attachment replaces whatever onAttach set.
        mCallBack = callBack;
    }

    public interface DirectorySelectionCallBack {
        /**
         * Receives mCurrentDirectory when Select is pressed; the dialog closes right after.
         */
        void onSelectedDir(File directoryFile);
    }
}
