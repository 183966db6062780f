/*
 * Deletes the file paths passed in the "paths" extra after the user confirms, then reports
 * RESULT_OK or RESULT_CANCELED to the caller, with the paths attached under "EXTRA_PATHS". Where
 * the AndroidUtil.isROrLater check is false, an existing, unwritable file on the external SD card
 * must first have a persisted tree-URI grant, which is saved in default shared preferences.
 * Without one, the user is sent to the Storage Access Framework picker. Where that check is true,
 * files the app cannot write go through a MediaStore delete request instead. Both detours return
 * through onActivityResult (request codes 1 and 2), which starts the same DeleteTask. The activity
 * and its inner task share mPaths, mTask and mPDialog, and onDestroy cancels a running task and
 * dismisses both dialogs.
 */
package com.ipaulpro.afilechooser.utils;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.ipaulpro.afilechooser.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteFileActivity extends AppCompatActivity {
    /**
     * Paths from the "paths" launch extra, read in onCreate; null or empty means there is nothing
     * to delete, so the activity finishes at once with RESULT_OK.
     */
    private String[] mPaths;
    /**
     * Task currently deleting files; a new one is created each time a route reaches deletion, and
     * onDestroy cancels it only while it is RUNNING.
     */
    private DeleteFileActivity.DeleteTask mTask;
    /**
     * Spinner created in DeleteTask.onPreExecute and dismissed in onPostExecute or onDestroy.
     */
    private ProgressDialog mPDialog;
    /**
     * Held in a field so onActivityResult can dismiss it once a working grant arrives, and so
     * onDestroy can dismiss it.
     */
    private AlertDialog mGrantSDCardPermDialog;
    private int mResult;

    /**
     * Every result this activity reports is set here, keeping mResult in step with the code given
     * to setResult.
     */
    private void _setResult(int result, Intent intent) {
        this.mResult = result;
        this.setResult(result, intent);
    }

    // Probes write access to the granted tree by creating and deleting a temporary file.
    private static boolean canWriteOnExSDCard(Context context, String treeUriString) {
        // A null or empty string means no grant was ever saved.
        if (TextUtils.isEmpty(treeUriString)) {
            return false;
        } else {
            Uri treeUri = null;

            try {
                treeUri = Uri.parse(treeUriString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A parse failure leaves treeUri null and is treated as no access.
            if (treeUri == null) {
                return false;
            } else {
                DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
                int index = 0;

                // Tries TMPFILE0, TMPFILE1 and so on until a name is free; for example, if
                // TMPFILE0 already exists, the second pass creates TMPFILE1. An existing name is
                // never written or deleted.
                while (true) {
                    try {
                        String name = "TMPFILE" + index++;
                        DocumentFile existing = tree.findFile(name);
                        if (existing == null) {
                            DocumentFile tempFile = tree.createFile("text/plain", name);
                            // A null file means the provider refused the create, which counts as
                            // no write access.
                            if (tempFile == null) {
                                return false;
                            }

                            try {
                                // Writing through the content resolver is the real test; an
                                // IOException here skips to the catch below and returns false.
                                OutputStream stream = context.getContentResolver().openOutputStream(tempFile.getUri());
                                if (stream != null) {
                                    try {
                                        stream.write("...".getBytes());
                                    } finally {
                                        stream.close();
                                    }
                                }
                            } finally {
                                // Runs whether or not the write succeeded, so the probe file is
                                // removed in both outcomes; true is returned only when no
                                // IOException was thrown.
                                tempFile.delete();
                            }
                            return true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
    }

    private static boolean delete(Context context, String path) {
        // An empty path or a file that no longer exists counts as deleted, so only existing files
        // reach FileUtils.deleteFile and can fail.
        return !TextUtils.isEmpty(path) && new File(path).exists() ? FileUtils.deleteFile(context, new File(path)) : true;
    }

    private static String getTreeUri(Context context) {
        // Set by onActivityResult after a successful tree pick; null when none was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("delete_file_tree_uri", null);
    }

    private boolean isDeleteTaskRunning() {
        // A PENDING or FINISHED task is not treated as running, so onDestroy leaves it alone.
        return this.mTask != null && this.mTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private boolean isUriPermissionGranted(Uri uri) {
        // Before Lollipop there are no tree grants to check, so access is assumed.
        if (!AndroidUtil.isLolliPopOrLater) {
            return true;
        } else {
            String path = FileUtils.getPath(this, uri);
            // Paths under the primary external storage directory need no tree grant.
            if (!TextUtils.isEmpty(path) && path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                return true;
            } else {
                String treeUri = getTreeUri(this);
                if (TextUtils.isEmpty(treeUri)) {
                    return false;
                } else {
                    List persistedPermissions = this.getContentResolver().getPersistedUriPermissions();
                    if (persistedPermissions.isEmpty()) {
                        return false;
                    } else {
                        Iterator iterator = persistedPermissions.iterator();

                        // Skips null entries and keeps scanning past non-matching grants, such as
                        // a read-only grant for the same URI; reaching the end of the list returns
                        // false.
                        while (true) {
                            UriPermission permission;
                            do {
                                if (!iterator.hasNext()) {
                                    return false;
                                }

                                permission = (UriPermission) iterator.next();
                            } while (permission == null);

                            // The write probe runs only for a grant that matches the saved URI and
                            // has write permission.
                            if (permission.getUri() != null && permission.getUri().toString().equals(treeUri) && permission.isWritePermission() && canWriteOnExSDCard(this, treeUri)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
    }

    private void showConfirmDeleteAlert() {
        if (!this.isFinishing()) {
            (new AlertDialog.Builder(this)).setMessage(this.getResources().getString(R.string.delete_file_dialog_msg)).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DeleteFileActivity.this.deleteTheFiles();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DeleteFileActivity.this._setResult(RESULT_CANCELED, DeleteFileActivity.this.getIntent());
                    DeleteFileActivity.this.finish();
                }
            }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    DeleteFileActivity.this._setResult(RESULT_CANCELED, DeleteFileActivity.this.getIntent());
                    DeleteFileActivity.this.finish();
                }
            }).create().show();
        }
    }

    private void showNeedSdcardWritePermission() {
        // OK opens the tree picker. Cancel calls dialog.cancel(), which reaches the cancel
        // listener, so both cancel routes report RESULT_CANCELED and finish.
        this.mGrantSDCardPermDialog = (new AlertDialog.Builder(this)).setMessage(this.getResources().getString(R.string.grant_ext_sdcard_write_msg)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeleteFileActivity.this.triggerStorageAccessFramework();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                DeleteFileActivity.this._setResult(RESULT_CANCELED, DeleteFileActivity.this.getIntent());
                DeleteFileActivity.this.finish();
            }
        }).create();
        if (!this.isFinishing()) {
            this.mGrantSDCardPermDialog.show();
        }

    }

    // Request code 1: let the user pick the SD card root to grant write access.
    private void triggerStorageAccessFramework() {
        try {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            // With no activity to handle the picker, the request gives up with RESULT_CANCELED.
            this.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            this._setResult(RESULT_CANCELED, this.getIntent());
            this.finish();
        }

    }

    public void deleteTheFiles() {
        if (this.mPaths != null && this.mPaths.length != 0) {
            if (!AndroidUtil.isROrLater) {
                String[] paths = this.mPaths;
                int count = paths.length;
                int index = 0;

                boolean needsPermission;
                // Stops at the first existing file that is on the external SD card, is not
                // writable and has no usable grant. One such file asks for the grant before
                // anything is deleted.
                for (needsPermission = false; index < count; ++index) {
                    String path = paths[index];
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists() && FileUtils.isOnExtSdCard(this, file) && !FileUtils.isWritable(file) && !this.isUriPermissionGranted(Uri.fromFile(new File(path)))) {
                            needsPermission = true;
                            break;
                        }
                    }
                }

                if (!needsPermission) {
                    // No file needs a grant, so deletion starts without further prompts.
                    this.mTask = new DeleteFileActivity.DeleteTask();
                    this.mTask.execute(new Void[0]);
                } else {
                    this.showNeedSdcardWritePermission();
                }
            } else {
                // Splits paths into directly writable ones, which DeleteTask deletes itself, and
                // others mapped to MediaStore content URIs. A path with no content URI lands in
                // neither list.
                List uris = new ArrayList();
                List writablePaths = new ArrayList();
                String[] paths = this.mPaths;
                int count = paths.length;

                for (int index = 0; index < count; ++index) {
                    String path = paths[index];
                    File file = new File(path);
                    if (FileUtils.isWritable(file)) {
                        writablePaths.add(path);
                    } else {
                        Uri contentUri = FileUtils.getContentUriWithId(this, file);
                        if (contentUri != null) {
                            uris.add(contentUri);
                        }
                    }
                }

                // Nothing usable, so the activity finishes with the RESULT_CANCELED set in
                // onCreate.
                if (uris.isEmpty() && writablePaths.isEmpty()) {
                    this.finish();
                    return;
                }

                // All files are writable, so no system confirmation is needed.
                if (uris.isEmpty()) {
                    this.mTask = new DeleteFileActivity.DeleteTask();
                    this.mTask.execute(new Void[0]);
                    return;
                }

                // Request code 2: system confirmation for deleting media the app does not own.
                try {
                    // Whether building the request or launching it fails, the activity finishes
                    // with the cancelled result. After approval, DeleteTask walks all of mPaths;
                    // files the system already removed no longer exist and are counted as deleted.
                    PendingIntent deleteRequest = MediaStore.createDeleteRequest(this.getContentResolver(), uris);

                    try {
                        this.startIntentSenderForResult(deleteRequest.getIntentSender(), 2, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        this.finish();
                    }
                } catch (IllegalArgumentException e) {
                    this.finish();
                }
            }
        } else {
            // An empty path list counts as success.
            this._setResult(RESULT_OK, this.getIntent());
            this.finish();
        }

    }

    public void finish() {
        super.finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 returns from the MediaStore confirmation. A refusal finishes with the
        // cancelled result, and approval runs DeleteTask.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                this.mTask = new DeleteFileActivity.DeleteTask();
                this.mTask.execute(new Void[0]);
            } else {
                this.finish();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK && data.getData() != null) {
            Uri treeUri = data.getData();
            // Only a volume root on a secondary volume is accepted: a tree path ending in ":" with
            // no "primary" in it. Any other pick finishes with the cancelled result.
            if (treeUri.getPath().endsWith(":") && !treeUri.getPath().contains("primary") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Read plus write, so the grant survives restarts and can later be
                    // matched by isUriPermissionGranted.
                    this.getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // commit writes synchronously, so getTreeUri returns the new value straight
                    // away.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("delete_file_tree_uri", treeUri.toString()).commit();
                } catch (SecurityException e) {
                    // Without a persistable grant there is no way to write, so the activity ends
                    // cancelled.
                    this.finish();
                    return;
                }

                // The grant is accepted only if the write probe succeeds. Otherwise the activity
                // finishes without deleting.
                if (canWriteOnExSDCard(this, treeUri.toString())) {
                    if (this.mGrantSDCardPermDialog != null) {
                        this.mGrantSDCardPermDialog.dismiss();
                    }

                    this.mTask = new DeleteFileActivity.DeleteTask();
                    this.mTask.execute(new Void[0]);
                } else {
                    this.finish();
                }
            } else {
                this.finish();
            }
        } else if (requestCode == 1) {
            this.finish();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transparent status bar and window background leave only the dialogs visible over
            // the previous screen.
            this.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.mPaths = this.getIntent().getStringArrayExtra("paths");
        // Starts as cancelled, so any finish() that sets no result reports cancellation.
        this._setResult(RESULT_CANCELED, this.getIntent());
        // Confirmation is shown only when there are paths; otherwise nothing to delete is reported
        // as success.
        if (this.mPaths != null && this.mPaths.length != 0) {
            this.showConfirmDeleteAlert();
        } else {
            this._setResult(RESULT_OK, this.getIntent());
            this.finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // The grant dialog is dismissed but the field is not cleared.
        if (this.mGrantSDCardPermDialog != null) {
            this.mGrantSDCardPermDialog.dismiss();
        }

        if (this.isDeleteTaskRunning()) {
            // cancel(true) stops the loop at its next isCancelled check. A cancelled AsyncTask
            // gets onCancelled instead of onPostExecute, so it sets no result and does not call
            // finish.
            this.mTask.cancel(true);
            this.mTask = null;
        }

        if (this.mPDialog != null) {
            this.mPDialog.dismiss();
            this.mPDialog = null;
        }

    }

    protected void onResume() {
        super.onResume();
    }

    private class DeleteTask extends AsyncTask<Void, Boolean, Integer[]> {
        /**
         * Indexes into the counts array: slot 0 counts deleted paths, slot 1 counts failed ones.
         */
        private final int SUCCESS;
        private final int FAIL;

        private DeleteTask() {
            this.SUCCESS = 0;
            this.FAIL = 1;
        }

        // Returns {deleted count, failed count}.
        protected Integer[] doInBackground(Void... params) {
            Integer[] counts = new Integer[]{0, 0};
            // Cancelled before starting, the task returns zero counts.
            if (this.isCancelled()) {
                return counts;
            } else {
                String[] paths = DeleteFileActivity.this.mPaths;
                int count = paths.length;

                for (int index = 0; index < count; ++index) {
                    String path = paths[index];
                    if (this.isCancelled()) {
                        break;
                    }

                    // An existing file is deleted and counted in one slot; a non-empty missing
                    // path counts as deleted; an empty path is counted in neither. For example, an
                    // existing "/a" that deletes, a missing "/b" and "" give {2, 0}.
                    if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
                        if (DeleteFileActivity.delete(DeleteFileActivity.this, path)) {
                            ++counts[SUCCESS];
                        } else {
                            ++counts[FAIL];
                        }
                    } else if (!TextUtils.isEmpty(path)) {
                        ++counts[SUCCESS];
                    }
                }

                return counts;
            }
        }

        protected void onPostExecute(Integer[] counts) {
            super.onPostExecute(counts);
            // Once cancelled, the task neither dismisses the spinner nor sets a result; onDestroy
            // handles the spinner.
            if (!this.isCancelled()) {
                if (DeleteFileActivity.this.mPDialog != null) {
                    DeleteFileActivity.this.mPDialog.dismiss();
                    DeleteFileActivity.this.mPDialog = null;
                }

                // With one path, the result is OK only if that file was counted as deleted. With
                // several paths, it is OK only if none failed.
                if (DeleteFileActivity.this.mPaths.length == 1 ? counts[SUCCESS] != 1 : counts[FAIL] != 0) {
                    // Both outcomes put mPaths on the launch intent as "EXTRA_PATHS", so the
                    // caller can tell which paths were involved.
                    DeleteFileActivity.this._setResult(RESULT_CANCELED, DeleteFileActivity.this.getIntent().putExtra("EXTRA_PATHS", DeleteFileActivity.this.mPaths));
                } else {
                    Toast.makeText(DeleteFileActivity.this.getApplicationContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
                    DeleteFileActivity.this._setResult(RESULT_OK, DeleteFileActivity.this.getIntent().putExtra("EXTRA_PATHS", DeleteFileActivity.this.mPaths));
                }

                DeleteFileActivity.this.finish();
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // A spinner left from an earlier run is dismissed first, so only one is shown at a
            // time.
            if (DeleteFileActivity.this.mPDialog != null) {
                DeleteFileActivity.this.mPDialog.dismiss();
                DeleteFileActivity.this.mPDialog = null;
            }

            DeleteFileActivity.this.mPDialog = new ProgressDialog(DeleteFileActivity.this);
            DeleteFileActivity.this.mPDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            DeleteFileActivity.this.mPDialog.setMessage(DeleteFileActivity.this.getString(R.string.deleting));
            // Not cancelable, so the user cannot dismiss it while files are being deleted.
            DeleteFileActivity.this.mPDialog.setCancelable(false);
            DeleteFileActivity.this.mPDialog.setTitle(null);
            // The spinner is not shown on a finishing or destroyed activity, where its window
            // could not be attached.
            if (!DeleteFileActivity.this.isFinishing() && !DeleteFileActivity.this.isDestroyed()) {
                DeleteFileActivity.this.mPDialog.show();
            }

        }
    }
}
