/*
 * Helpers for handing a finished media file to the rest of the device. They build view and share
 * intents, pick a public media folder by file kind, check connectivity and register a file with
 * the media index. The intent builders and notifySystem turn the path into a URI through getUri.
 * When no exact MIME type is known, they fall back to a wildcard chosen from the numeric kind that
 * FileUtils.getFileType reports. notifySystem does nothing if the context is null or the path is
 * empty.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.ipaulpro.afilechooser.utils.AndroidUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Utils {

    /**
     * Formats a millisecond span as a clock reading rather than a date. The raw zone offset is
     * subtracted here and added back by the formatter, which uses the default zone. For example,
     * 90000 with "mm:ss" gives "01:30", as long as no daylight-saving shift applies at that
     * instant.
     */
    public static String formatTime(String format, long time) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        int rawOffset = TimeZone.getDefault().getRawOffset();
        long deltaTime = time - rawOffset;// convert time to ignore timezone offset
        return sdf.format(deltaTime);
    }

    public static Intent getPlayIntent(Context context, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri uri = getUri(file, context);
        String mime = FileUtils.getMimeType(file);
        if (!TextUtils.isEmpty(mime)) {
            intent.setDataAndType(uri, mime);
        } else {
            // file types: 3 = video, 2 = audio, 1 = image
            int type = FileUtils.getFileType(path);
            String mimeType = "*/*";
            if (type == 3) mimeType = "video/*";
            else if (type == 2) mimeType = "audio/*";
            else if (type == 1) mimeType = "image/*";
            intent.setDataAndType(uri, mimeType);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setDataAndType(uri, "*/*");
        }

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.addFlags(flag);

        // The read grant lets the receiving app open the URI that getUri produced.
        int readFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        intent.addFlags(readFlag);

        return intent;
    }

    public static Intent getShareFileIntent(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = Utils.getUri(new File(filePath), context);
        FMCLogger.i("ShareUri:", uri.toString());
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (TextUtils.isEmpty(mime)) {
            int fileType = FileUtils.getFileType(filePath);
            switch (fileType) {
                case 3:
                    mime = "video/*";
                    break;
                case 2:
                    mime = "audio/*";
                    break;
                default:
                    mime = "*/*";
                    break;
            }
        }
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, Utils.getUri(new File(filePath), context));
        // setFlags replaces any earlier flags with the read grant, and the task flag is then added
        // on top, so both end up set.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.addFlags(flag);
        return intent;
    }

    /**
     * ".3gp" and video kinds map to Movies and audio maps to Music. Everything else, including
     * unknown kinds, maps to Pictures, so "clip.3gp" goes to Movies even when the kind lookup does
     * not report video.
     */
    public static String getTargetMediaDirForName(String originalFileName) {
        String targetDirName = Environment.DIRECTORY_PICTURES;
        String ext = FileUtils.getExtension(originalFileName);
        int fileType = FileUtils.getFileType(originalFileName);
        if (".3gp".equalsIgnoreCase(ext) || fileType == 3) {
            targetDirName = Environment.DIRECTORY_MOVIES;
        } else if (fileType == 2) {
            targetDirName = Environment.DIRECTORY_MUSIC;
        }
        return targetDirName;
    }

    public static Uri getUri(File file, Context context) {
        return FileUtils.getShareUri(file, context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as online, so callers proceed.
        if (cm == null) return true;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Makes a file visible to media apps in up to three ways. When AndroidUtil.isROrLater is
     * false, it inserts a MediaStore row for the path. It always asks the scanner to scan the
     * path. It always broadcasts a scan request, using the inserted URI if there is one and the
     * file URI otherwise.
     */
    public static void notifySystem(final Context context, String path) {
        if (TextUtils.isEmpty(path) || context == null) return;
        Uri uri = null;
        if (!AndroidUtil.isROrLater) {
            int type = FileUtils.getFileType(path);
            boolean isVideo = type == 3;
            boolean isAudio = type == 2;
            boolean isImage = type == 1;
            if (isVideo || isAudio || isImage) {
                File file = new File(path);
                String mimeType = FileUtils.getMimeType(file);
                if (mimeType == null) mimeType = "";
                if (!mimeType.startsWith("video/") && !mimeType.startsWith("audio/")
                        && !mimeType.startsWith("image/")) {
                    if (isVideo) mimeType = "video/*";
                    else if (isAudio) mimeType = "audio/*";
                    else mimeType = "image/*";
                }
                FMCLogger.i("notifySystem::", "mimeType: " + mimeType);
                ContentValues values = new ContentValues();
                // MediaStore dates are in seconds, hence the division of the millisecond clock.
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri collectionUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Any insert failure is swallowed, which leaves uri null so the broadcasts fall
                // back to the file URI.
                try {
                    uri = context.getContentResolver().insert(collectionUri, values);
                } catch (Throwable e) {
                }
            }
        }
        FMCLogger.i("notifySystem::", uri == null ? "not inserted" : uri.toString());
        MediaScannerConnection.scanFile(context.getApplicationContext() , new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String newPath, Uri uri) {
                        // A null URI means the scanner did not index the path, so a scan broadcast
                        // for the file URI is the remaining attempt.
                        if (uri == null) {
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                    .setData(Uri.fromFile(new File(newPath))));
                            return;
                        }
                        ContentResolver mContentResolver = context.getContentResolver();
                        if (mContentResolver == null) {
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(uri));
                            return;
                        }
                        // Stamps the scanned row's added and modified dates with the current time,
                        // so lists sorted by those columns show it as newest.
                        long mNowTime = System.currentTimeMillis() / 1000;
                        ContentValues mNewValues = new ContentValues();
                        mNewValues.put(MediaStore.Video.VideoColumns.DATE_ADDED, mNowTime);
                        mNewValues.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, mNowTime);
                        mContentResolver.update(uri, mNewValues, null, null);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(uri));
                    }
                });
        // Fires immediately, without waiting for the scan callback.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                .setData(uri == null ? Uri.fromFile(new File(path)) : uri));
    }
}
