/*
 * Shows a dialog where the user picks a file name, a folder and, optionally, a title, artist and
 * album for a file to be saved, then hands the resulting path and tags to an ExportCallBack. A
 * static show call builds the fragment with its settings in the arguments Bundle and first closes
 * any earlier copy under the same tag. onCreate turns those arguments into an extension, a start
 * folder and a name; onCreateView makes the name unique in that folder; onViewCreated fills the
 * fields and wires the buttons. Under scoped storage the folder is a public media folder chosen by
 * the extension. Otherwise it is the folder last confirmed for the same preference key, or the
 * storage root plus an optional subfolder, and Done writes the chosen folder back to the app's
 * shared preferences before calling back.
 */
package com.galvolix.savefiledialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.directoryexplorer.ExplorerDialog;
import com.ipaulpro.afilechooser.utils.AndroidUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ExportFileDialog extends DialogFragment {

    /**
     * Root of shared external storage; every start folder is built under it.
     */
    public static File EXTERNAL_DIR = Environment.getExternalStorageDirectory();
    /**
     * Static, so all instances share it; onCreate rewrites it with a trailing slash when scoped
     * storage is off, which fillTxtFields and saveDirChanged rely on when cutting it off the front
     * of a path.
     */
    private static String INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();

    private static final String ARG_DEFAULT_PREFIX = "ARG_DEFAULT_PREFIX";
    private static final String ARG_FORMAT = "ARG_FORMAT";
    private static final String ARG_META_INFO = "ARG_META_INFO";
    private static final String ARG_SAVE_DIR_NAME = "ARG_SAVE_DIR_NAME";
    private static final String ARG_SAVE_DIR_TAG = "ARG_SAVE_DIR_TAG";
    private static final String PREF_DIR_PATH = "PREF_DIR_PATH";
    private static final String TAG = "ExportFileDialog";

    private boolean mWithMetaInfo;
    private SharedPreferences mPref;
    /**
     * File name without its extension; mSuffix holds the extension with its leading dot, so the
     * saved name is always mPrefix + mSuffix.
     */
    private String mPrefix;
    private String mSuffix;
    private String mTargetDir;
    /**
     * Prefix of the shared-preferences key, so callers passing different tags can remember
     * separate folders.
     */
    private String mTargetDirTag;
    private ExportCallBack mCallBack;

    private EditText mFileName, mEdAlbum, mEdArtist, mEdTitle;
    private TextView mFormat, mDirectory, mCancel, mDone, mMoreOptions;
    private Button mChangeFolder;
    private LinearLayout mMetaInfo;

    /**
     * Closes and removes a dialog already shown under the tag, so a new show call does not stack a
     * second copy.
     */
    private static void dismissIfNecessary(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            manager.beginTransaction().remove(fragment).commit();
        }
    }

    private void donePressed() {
        // Reads the typed name rather than mPrefix, so user edits win; a blank field falls back to
        // the current time in milliseconds.
        mPrefix = mFileName.getText().toString().trim();
        if (TextUtils.isEmpty(mPrefix)) {
            mPrefix = "" + new Date().getTime();
        }
        // Replaces each of \ / : * ? # " < > | with an underscore, e.g. "a/b:c" becomes "a_b_c".
        mPrefix = mPrefix.replaceAll("[\\\\/:*?#\"<>|]", "_");

        // The extension is read back from the format label, which fillTxtFields set to mSuffix.
        mSuffix = mFormat.getText().toString().toLowerCase().trim();
        // The folder is mTargetDir as set in onCreate or saveDirChanged, not the shortened text
        // shown for it.
        if (!mTargetDir.endsWith("/")) {
            mTargetDir = mTargetDir + "/";
        }
        // commit writes synchronously, so the folder is stored before the callback runs and
        // becomes the next start folder that onCreate reads under the same key.
        mPref.edit().putString(mTargetDirTag +PREF_DIR_PATH, mTargetDir).commit();
        String path = new File(mTargetDir, mPrefix + mSuffix).toString();
        // OutFile receives the full path, then the title, artist and album as typed (empty if the
        // panel stayed hidden), then the bare file name.
        OutFile fileInfo = new OutFile(path, mEdTitle.getText().toString(),mEdArtist.getText().toString(),mEdAlbum.getText().toString(),  mPrefix + mSuffix);
        // With no callback the folder is still saved and the dialog just closes.
        if (mCallBack != null) {
            mCallBack.onFileInfoSet(fileInfo);
        }
        dismiss();
    }

    private void fillTxtFields() {
        String path = mTargetDir;
        if (!AndroidUtil.useScopeStorage()) {
            // show the path relative to the external storage root
            if (path.startsWith(INTERNAL_STORAGE)) {
                path = path.substring(INTERNAL_STORAGE.length());
                // INTERNAL_STORAGE ends with a slash, so cutting it off also drops the leading
                // one: with root "/sdcard/", "/sdcard/Exports/" becomes "Exports/" and then
                // "/Exports/".
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
            }
        }
        mDirectory.setText(FileUtils.pathShortener(getActivity(), path));

        mFormat.setText(mSuffix);

        mFileName.setText(mPrefix);

        // Buttons are wired only here, so they stay inert when onViewCreated skips this method.
        initActionsListener();
    }

    /**
     * Tries the bare name first, then appends 1, 2, and so on: if song.mp3 and song1.mp3 exist,
     * mPrefix becomes song2. It runs from onCreateView, before onViewCreated shows mPrefix.
     */
    private void genUniqueFileName() {
        int i = 0;
        String baseName = mPrefix;
        String suffix = mSuffix;
        String dir = mTargetDir;

        String number = "";

        // append an increasing number until no file with that name exists
        while (new File(dir, baseName + number + suffix).exists()) {
            number = String.format(Locale.ENGLISH, "%d", i + 1);
            i++;
        }
        mPrefix = baseName + number;
    }



    private void initActionsListener() {
        mChangeFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Under scoped storage the folder is fixed by the file type, so the button only
                // shows a note naming the displayed folder.
                if (AndroidUtil.useScopeStorage()) {
                    new AlertDialog.Builder(getActivity()).setTitle(R$string.sfd_note).setMessage(getString(R$string.sfd_change_folder_android10_limtation_msg, mDirectory.getText())).setPositiveButton(R$string.sfd_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                } else {
                    // Otherwise a directory browser opens and the picked folder goes to
                    // saveDirChanged.
                    ExplorerDialog.show(getFragmentManager(), null, 0, new ExplorerDialog.DirectorySelectionCallBack() {
                        public void onSelectedDir(File file) {
                            saveDirChanged(file);
                        }
                    });
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        mDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                donePressed();
            }
        });
    }

    /**
     * Accepts a folder that mkdirs has just created, or one that already exists as a non-hidden
     * directory; mkdirs returns false for an existing folder, hence the second test, and the check
     * itself can create the folder.
     */
    private boolean isValidDirPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (new File(path).mkdirs()) {
            return true;
        }
        if (new File(path).exists() && new File(path).isDirectory() && !new File(path).isHidden()) {
            return true;
        }
        return false;
    }

    /**
     * The callback is set on the instance, not stored in the arguments Bundle.
     */
    private static ExportFileDialog newInstance(String saveDirName, String tag, String defaultPrefix, String format, int theme, boolean showMetaInfo, ExportCallBack callBack) {
        ExportFileDialog dialog = new ExportFileDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SAVE_DIR_NAME, saveDirName);
        args.putString(ARG_SAVE_DIR_TAG, tag);
        args.putString(ARG_DEFAULT_PREFIX, defaultPrefix);
        args.putString(ARG_FORMAT, format);
        args.putBoolean(ARG_META_INFO, showMetaInfo);
        dialog.setArguments(args);
        dialog.setCallBack(callBack);
        // A theme of 0 means the library's FsdTheme.
        if (theme == 0) {
            theme = R$style.FsdTheme;
        }
        dialog.setStyle(STYLE_NO_TITLE, theme);
        return dialog;
    }

    /**
     * Keeps the picked folder with a trailing slash and shows it shortened the same way
     * fillTxtFields does; it reaches the preferences only on Done.
     */
    private void saveDirChanged(File dir) {
        mTargetDir = dir.getAbsolutePath();
        if (!mTargetDir.endsWith("/")) {
            mTargetDir = mTargetDir + "/";
        }
        String newPath = mTargetDir;

        if (!AndroidUtil.useScopeStorage()) {
            if (newPath.startsWith(INTERNAL_STORAGE)) {
                newPath = newPath.substring(INTERNAL_STORAGE.length());
                if (!newPath.startsWith("/")) {
                    newPath = "/" + newPath;
                }
            }
        }
        mDirectory.setText(FileUtils.pathShortener(getActivity(), newPath));
    }

    public static ExportFileDialog show(FragmentManager manager, String saveDirName, String tag, String defaultPrefix,
                                          String format, int theme, ExportCallBack exportCallBack) {
        // Offers the metadata fields by default.
        return show(manager, saveDirName, tag, defaultPrefix, format, theme, true, exportCallBack);
    }

    public static ExportFileDialog show(FragmentManager manager, String saveDirName, String tag, String defaultPrefix,
                                          String format, int theme, boolean showMetaInfo, ExportCallBack exportCallBack) {
        ExportFileDialog dialog = newInstance(saveDirName, tag, defaultPrefix, format, theme, showMetaInfo, exportCallBack);

        // Runs before show, so an earlier dialog under TAG is gone when the new one is added.
        dismissIfNecessary(manager, TAG);
        dialog.show(manager, TAG);

        return dialog;
    }

    public void dismiss() {
        // Calls the framework dismiss only while isAdded is true; otherwise it does nothing.
        if (isAdded()) {
            super.dismiss();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences file named after the app package and private to the app; donePressed writes
        // to the same file.
        mPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // Restored after its screen was recreated, the dialog has lost its callback, so it closes
        // instead of offering a Done that hands the file to no one.
        if (savedInstanceState != null) {
            dismiss();
            return;
        }
        Bundle args = getArguments();
        String format = args.getString(ARG_FORMAT);
        // A missing, blank or one-character format closes the dialog and leaves mTargetDir null,
        // so onViewCreated fills nothing.
        if (format == null || TextUtils.isEmpty(format.trim())) {
            dismiss();
            return;
        }
        if (format.length() <= 1) {
            dismiss();
            return;
        }
        String saveDirName = args.getString(ARG_SAVE_DIR_NAME);
        if (saveDirName == null || saveDirName.trim().length() == 0) {
            saveDirName = "";
        }

        // E.g. format "MP3" gives ".mp3", and ".Wav" gives ".wav".
        this.mSuffix = format.toLowerCase();
        if (!mSuffix.startsWith(".")) {
            mSuffix = "." + mSuffix;
        }
        if (AndroidUtil.useScopeStorage()) {
            // pick the public media folder matching the file type
            int type = FileUtils.getFileType(mSuffix);
            // .3gp goes to Movies whatever code getFileType returned; in the switch, 1 maps to
            // Pictures, 2 to Music and any other code to Downloads.
            if (".3gp".equalsIgnoreCase(this.mSuffix)) {
                type = 3;
            }

            String dir = null;
            switch (type) {
                case 1:
                    dir = Environment.DIRECTORY_PICTURES;
                    break;
                case 2:
                    dir = Environment.DIRECTORY_MUSIC;
                    break;
                case 3:
                    dir = Environment.DIRECTORY_MOVIES;
                    break;
                default:
                    dir = Environment.DIRECTORY_DOWNLOADS;
                    break;
            }

            this.mTargetDir = new File(EXTERNAL_DIR, dir).toString();
            // A non-blank saveDirName becomes a subfolder of the media folder, e.g.
            // Music/Recordings.
            if (!TextUtils.isEmpty(saveDirName.trim())) {
                this.mTargetDir = new File(this.mTargetDir, saveDirName).toString();
            }
        } else {
            // Adds the trailing slash that the display code expects when stripping this root.
            INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();
            if (!INTERNAL_STORAGE.endsWith("/")) {
                INTERNAL_STORAGE = INTERNAL_STORAGE + "/";
            }
            this.mTargetDirTag = args.getString(ARG_SAVE_DIR_TAG);
            if (!TextUtils.isEmpty(mTargetDir)) {
                mTargetDirTag = mTargetDirTag + "_";
            }

            // Uses the folder last confirmed with Done under this key, or the storage root plus
            // saveDirName when none is stored or it fails isValidDirPath.
            String path = this.mPref.getString(mTargetDirTag + PREF_DIR_PATH, "");
            if (isValidDirPath(path)) {
                this.mTargetDir = new File(path).getAbsolutePath();
            } else {
                this.mTargetDir = INTERNAL_STORAGE;
                if (!TextUtils.isEmpty(saveDirName.trim())) {
                    this.mTargetDir = new File(this.mTargetDir, saveDirName).toString();
                }
            }
        }


        // Same cleaning as in donePressed: a blank default becomes a timestamp and forbidden
        // characters become underscores.
        this.mPrefix = args.getString(ARG_DEFAULT_PREFIX);
        if (TextUtils.isEmpty(mPrefix)) {
            mPrefix = "" + new Date().getTime();
        }
        mPrefix = mPrefix.replaceAll("[\\\\/:*?#\"<>|]", "_");
        // Later path joins and the stored preference all assume this trailing slash.
        if (!mTargetDir.endsWith("/")) {
            mTargetDir = mTargetDir + "/";
        }
        mWithMetaInfo = args.getBoolean(ARG_META_INFO);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature is requested before any content is set, as Window requires.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R$layout.fsd_export_file, container, false);
        mFileName = view.findViewById(R$id.file_name);
        mFormat = view.findViewById(R$id.format);
        mDirectory = view.findViewById(R$id.directory);
        mChangeFolder = view.findViewById(R$id.change_folder);
        mCancel = view.findViewById(R$id.cancel_action);
        mDone = view.findViewById(R$id.done_action);
        mMetaInfo = view.findViewById(R$id.meta_info);
        mMoreOptions = view.findViewById(R$id.more_options);
        mEdAlbum = view.findViewById(R$id.ed_album);
        mEdArtist = view.findViewById(R$id.ed_artist);
        mEdTitle = view.findViewById(R$id.ed_title);

        mMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMetaInfo.setVisibility(View.VISIBLE);
                mMoreOptions.setVisibility(View.GONE);
            }
        });
        mMetaInfo.setVisibility(View.GONE);
        // The More options link appears only if the caller asked for metadata; tapping it reveals
        // the title, artist and album panel and hides the link.
        mMoreOptions.setVisibility(mWithMetaInfo ? View.VISIBLE : View.GONE);
        genUniqueFileName();
        return view;
    }

    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            // The keyboard starts hidden, and the window resizes when it opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mTargetDir is null when onCreate returned early.
        if (mTargetDir != null) {
            fillTxtFields();
        }
    }


    public void setCallBack(ExportCallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Receives the chosen file only when Done is pressed.
     */
    public interface ExportCallBack {
        void onFileInfoSet(OutFile outFile);
    }
}
