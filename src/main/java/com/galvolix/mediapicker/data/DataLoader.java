/*
 * A CursorLoader that queries the shared video or audio collection, with an optional title search
 * and a numbered sort order. It yields no cursor while storage permission is missing. Both public
 * factories go through getLoader, which builds the selection, arguments and order and picks the
 * contract's URI and projection. The overrides then gate loading and change notifications on that
 * URI.
 */
package com.galvolix.mediapicker.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;

import java.util.ArrayList;

public class DataLoader extends CursorLoader {
    /**
     * The raw search text, kept so loadInBackground can refuse a search containing "%".
     */
    private String mFilter;
    private DataLoader(Context context, Uri uri, String[] projection, String selection
            , String[] selectionArgs, String sortOrder,String filter) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mFilter = filter;
    }

    @Override
    public void onContentChanged() {
        // URIs are compared by reference to the contract constants that getLoader passes in.
        // Without permission, change notifications are dropped, so no reload starts.
        if (getUri() == VideoContract.CONTENT_URI &&
                !PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            return;
        }
        if (getUri() == AudioContract.CONTENT_URI &&
                !PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            return;
        }
        super.onContentChanged();
    }

    @Override
    public Cursor loadInBackground() {
        // Without permission no query runs, and the caller gets a null cursor rather than an empty
        // one.
        if (getUri() == VideoContract.CONTENT_URI &&
                !PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            return null;
        }
        if (getUri() == AudioContract.CONTENT_URI &&
                !PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            return null;
        }
        // A "%" in the search would act as a LIKE wildcard inside the "%...%" pattern, so such a
        // search yields null.
        return mFilter != null &&  mFilter.contains("%") ? null : super.loadInBackground();
    }

    public static Loader getVideoLoader(Context context,String filter,int sort) {
        return getLoader(context, 0,filter,sort);
    }

    public static Loader getAudioLoader(Context context,String filter,int sort) {
        return getLoader(context, 1,filter,sort);
    }

    // type: 0 = video, 1 = audio
    private static Loader getLoader(Context context, int type, String filter,int sort) {
        Uri uri = null;
        // Every query keeps only items with a positive duration. A filter "cat" makes the
        // selection "(duration > 0) AND (TITLE LIKE ?)" with the argument "%cat%", while an empty
        // or null filter leaves no arguments.
        String selection = "(duration > 0)",order = getOrder(sort);
        String[] projection = null;
        ArrayList<String> filters = null;
        if (!TextUtils.isEmpty(filter)) {
            if (filters == null) filters = new ArrayList<>();
            selection += " AND (TITLE LIKE ?)";
            filters.add("%" + filter + "%");
        }
        String[] selectionArgs = filters != null ? filters.toArray(new String[filters.size()]) : null;

        switch (type) {
            case 0:
                projection = VideoContract.PROJECTION;
                uri = VideoContract.CONTENT_URI;
                break;
            case 1:
                projection = AudioContract.PROJECTION;
                uri = AudioContract.CONTENT_URI;
                break;
            // Only 0 (video) and 1 (audio) are valid, and these are the only values the public
            // factories pass.
            default:
                throw new IllegalArgumentException(type + " is unknown data type");
        }
        return new DataLoader(context, uri, projection, selection, selectionArgs, order,filter);
    }
    /**
     * Maps a sort code to an ORDER BY clause. Codes come in pairs, descending then ascending: 0
     * and 1 sort by modified date, 2 and 3 by title, 4 and 5 by duration, and 6 and 7 by size. Any
     * other code falls back to newest modified first.
     */
    private static String getOrder(int type) {
        String order = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
        switch (type) {
            case 0:
                break;
            case 1:
                order = MediaStore.Video.Media.DATE_MODIFIED + " ASC";
                break;
            case 2:
                order = MediaStore.Audio.AudioColumns.TITLE + " DESC";
                break;
            case 3:
                order = MediaStore.Audio.AudioColumns.TITLE + " ASC";
                break;
            case 4:
                order = MediaStore.Audio.AudioColumns.DURATION + " DESC";
                break;
            case 5:
                order = MediaStore.Audio.AudioColumns.DURATION + " ASC";
                break;
            case 6:
                order = MediaStore.Files.FileColumns.SIZE + " DESC";
                break;
            case 7:
                order = MediaStore.Files.FileColumns.SIZE + " ASC";
                break;
        }
        return order;
    }

    /**
     * Collection URI and columns for audio queries. Unlike the video contract's URI, this one is
     * package-private.
     */
    public static abstract class AudioContract {
        static final Uri CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        static final String PROJECTION[] =  new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media._ID };
    }

    public static abstract class VideoContract  {
        public  static final Uri CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        static final String[] PROJECTION = {
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media._ID
        };
    }
}
