package com.ipaulpro.afilechooser.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.util.Locale;

/**
 * Paths, names, types and deletion of the files the app reads and writes.
 * File types: 1 = image, 2 = audio, 3 = video, 0 = anything else.
 */
public abstract class FileUtils {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";

    /**
     * The file-system path a Uri stands for: the path of a Uri without scheme or of a file: Uri,
     * the "_data" column of a content: Uri, or the path a storage document names. Null when none
     * can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) return uri.getPath();
        if (!"content".equalsIgnoreCase(scheme)) return null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":", 2);
                if (EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
                    if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                        return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
                    }
                    return null;
                }
                if (DOWNLOADS_AUTHORITY.equals(uri.getAuthority())) {
                    if (docId.startsWith("raw:")) return docId.substring(4);
                    return getDataColumn(context, uri, null, null);
                }
                if (MEDIA_AUTHORITY.equals(uri.getAuthority()) && split.length == 2) {
                    Uri collection = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Files.getContentUri("external");
                    return getDataColumn(context, collection, "_id=?", new String[]{split[1]});
                }
            }
            return getDataColumn(context, uri, null, null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                return index < 0 ? null : cursor.getString(index);
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * The extension with its dot (".mp3"), or "" when the name has none. A bare ".mp3" is its own
     * extension.
     */
    public static String getExtension(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot) : "";
    }

    public static String getNameWithExtension(String path) {
        if (path == null) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getNameWithoutExtension(String path) {
        String name = getNameWithExtension(path);
        if (name == null) return null;
        return name.substring(0, name.length() - getExtension(name).length());
    }

    public static String getFileDir(String path) {
        return path == null ? null : new File(path).getParent();
    }

    /**
     * MIME type from the extension, lower case, or null when the extension is unknown.
     */
    public static String getMimeType(File file) {
        if (file == null) return null;
        String extension = getExtension(file.getName());
        if (extension.length() <= 1) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.US));
    }

    /**
     * 1 image, 2 audio, 3 video, 0 other, from the extension of a path or a bare extension such
     * as ".mp3".
     */
    public static int getFileType(String path) {
        String mime = getMimeType(new File(path == null ? "" : path));
        if (mime == null) return 0;
        if (mime.startsWith("image/")) return 1;
        if (mime.startsWith("audio/")) return 2;
        if (mime.startsWith("video/")) return 3;
        return 0;
    }

    public static boolean isMediaSupported(String path) {
        int type = getFileType(path);
        return type >= 1 && type <= 3;
    }

    /**
     * Deletes the file if it is there. Null and empty paths are ignored.
     */
    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    /**
     * Deletes the file, through the storage tree the user granted (preference
     * "delete_file_tree_uri") when java.io cannot, and removes its MediaStore row.
     */
    public static boolean deleteFile(Context context, File file) {
        boolean deleted = !file.exists() || file.delete();
        if (!deleted) {
            DocumentFile document = getDocumentFile(context, file);
            deleted = document != null && document.delete();
        }
        if (deleted) {
            try {
                context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                        "_data=?", new String[]{file.getAbsolutePath()});
            } catch (RuntimeException ignored) {
            }
        }
        return deleted;
    }

    private static DocumentFile getDocumentFile(Context context, File file) {
        String treeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("delete_file_tree_uri", null);
        String volume = getVolumeRoot(context, file);
        if (TextUtils.isEmpty(treeUri) || volume == null) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        String relative = file.getAbsolutePath().substring(volume.length());
        for (String part : relative.split("/")) {
            if (document == null || part.isEmpty()) continue;
            document = document.findFile(part);
        }
        return document;
    }

    /**
     * The root of the removable volume that holds the file, or null when it is on primary storage.
     */
    private static String getVolumeRoot(Context context, File file) {
        File[] dirs = context.getExternalFilesDirs(null);
        String path = file.getAbsolutePath();
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            String dir = dirs[i].getAbsolutePath();
            int androidDataIndex = dir.indexOf("/Android/data");
            String root = androidDataIndex < 0 ? dir : dir.substring(0, androidDataIndex);
            if (path.startsWith(root + "/")) return root;
        }
        return null;
    }

    public static boolean isOnExtSdCard(Context context, File file) {
        return getVolumeRoot(context, file) != null;
    }

    /**
     * Whether java.io may write the file and remove it from its folder.
     */
    public static boolean isWritable(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return file.canWrite() && parent != null && parent.canWrite();
    }

    /**
     * Deletes what the folder holds, sub-folders included, and keeps the folder.
     */
    public static void clearDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) clearDir(child);
            child.delete();
        }
    }

    public static boolean createDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * A path for display: the primary storage root is left out.
     */
    public static String pathShortener(Context context, String path) {
        if (path == null) return "";
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.startsWith(root + "/") ? path.substring(root.length()) : path;
    }

    /**
     * A Uri other apps may read: the app's FileProvider from Android 7 on.
     */
    public static Uri getShareUri(File file, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The MediaStore collection for the file's type.
     */
    public static Uri getContentUriForPath(Context context, String path) {
        switch (getFileType(path)) {
            case 1:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case 2:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case 3:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default:
                return MediaStore.Files.getContentUri("external");
        }
    }

    /**
     * The MediaStore item of the file, or null when MediaStore does not list it.
     */
    public static Uri getContentUriWithId(Context context, File file) {
        Uri collection = getContentUriForPath(context, file.getAbsolutePath());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(collection, new String[]{"_id"}, "_data=?",
                    new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
