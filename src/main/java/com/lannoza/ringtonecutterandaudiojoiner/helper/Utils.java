/*
 * Static helpers that build a share Intent for a file, open a URL, look up a media title in
 * MediaStore and show toasts. getShareFileIntent gets its Uri from getUri: a FileProvider content
 * Uri on Android N and later, a file Uri on older versions. retrieveMediaTitle falls back to the
 * file name without extension whenever the lookup yields nothing.
 */
package com.lannoza.ringtonecutterandaudiojoiner.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public abstract class Utils {
    public static Intent getShareFileIntent(File inputFile, Context context) {
        if (inputFile == null) return null;

        Intent target = new Intent(Intent.ACTION_SEND);

        String path = inputFile.getPath();
        File tempFile = new File(path);
        Uri contentUri = getUri(tempFile, context);
        String type;
        switch (FileUtils.getFileType(inputFile.getPath())) {
            case 1:
                type = "image/*";
                break;
            case 2:
                type = "audio/*";
                break;
            case 3:
                type = "video/*";
                break;
            default:
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());
                type = mimeTypeMap.getMimeTypeFromExtension(extension);
                break;
        }

        if (type == null) {
            type = "*/*";
        }

        target.setType(type);
        if (target.resolveActivity(context.getPackageManager()) == null) {
            target.setType("*/*");
        }
        target.putExtra(Intent.EXTRA_STREAM, contentUri);
        // setFlags replaces all flags, so it has to come before addFlags. The read grant lets the
        // receiving app open the content Uri.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK);

        return target;
    }

    private static Uri getUri(File file, Context context) {
        Uri contentUri = null;
        if (file != null) {
            // From Android N, passing a file Uri to another app throws. A FileProvider Uri is used
            // there instead, and its authority string must match a provider the app declares.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                contentUri = Uri.fromFile(file);
            } else {
                contentUri = FileProvider.getUriForFile(context, "com.lannoza.ringtonecutterandaudiojoiner.fileprovider", file);
            }
        }
        return contentUri;
    }

    public static void openUrl(Context context, String url) {
        // Failures such as no activity handling the URL are caught and printed, so the caller is
        // not interrupted.
        try {
            Intent implicit = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                implicit.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                implicit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(implicit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty path returns "" and a null context returns the path itself. Otherwise it queries
     * the TITLE column of the row whose _data equals the path.
     */
    public static String retrieveMediaTitle(Context context, String path) {
        if (TextUtils.isEmpty(path)) return "";
        if (context == null) return path;

        int fileType = 0;
        if (FileUtils.isMediaSupported(path)) {
            fileType = FileUtils.getFileType(path);
        }

        String[] projection = {MediaStore.MediaColumns.TITLE};
        switch (fileType) {
            case 1:
            case 2:
            case 3:
                projection = new String[]{MediaStore.MediaColumns.TITLE};
                break;
        }

        String retVal = null;
        Cursor cursor = null;
        Uri uri = FileUtils.getContentUriForPath(context, path);
        // With no content Uri for the path, there is nothing to query, so the file name is used.
        if (uri == null) return FileUtils.getNameWithoutExtension(path);

        try {
            cursor = context.getContentResolver().query(uri, projection, "_data=?",
                    new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return TextUtils.isEmpty(retVal) ? FileUtils.getNameWithoutExtension(path) : retVal;
    }

    public static void showToast(Context context, int msgId, boolean desiredPlacement){
        showToast(context, context.getString(msgId), desiredPlacement);
    }

    public static void showToast(Context context, String message, boolean desiredPlacement) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // When true, the toast is centred on screen instead of using its default position.
        if (desiredPlacement) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
