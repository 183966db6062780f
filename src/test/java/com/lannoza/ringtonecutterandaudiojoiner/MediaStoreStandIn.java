package com.lannoza.ringtonecutterandaudiojoiner;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/**
 * The device's MediaStore, which the host (not the app) provides: one SQLite table per
 * collection (audio, video, images, file) under content://media/external/... Rows are the files
 * a test made. An insert without "_data" gets the path a device would give it:
 * external storage / relative_path / _display_name.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * These are the only collection names table() accepts; any other name throws rather than
     * creating a table.
     */
    private static final String[] TABLES = {"audio", "video", "images", "file"};
    /**
     * All four tables share this schema, so a projection valid for one collection is valid for
     * all. Numeric columns default to 0, so a row inserted without duration or flags reads 0, not
     * null.
     */
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " _display_name TEXT, artist TEXT, album TEXT, album_id INTEGER DEFAULT 0, _size INTEGER DEFAULT 0,"
            + " date_modified INTEGER DEFAULT 0, date_added INTEGER DEFAULT 0, mime_type TEXT,"
            + " duration INTEGER DEFAULT 0, bucket_display_name TEXT, bucket_id INTEGER DEFAULT 0,"
            + " relative_path TEXT, is_pending INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
            + " is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0)";
    /**
     * This is the in-memory database made by onCreate; each installed instance starts with empty
     * tables.
     */
    private SQLiteDatabase db;

    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Lists a file the test made, as the device's media scanner would. */
    public static Uri add(ContentResolver resolver, Uri collection, File file, String title, String artist,
                          long durationMs, long dateModified) {
        // _data is set here, so insert keeps this real path instead of deriving one.
        // bucket_display_name is the parent folder's name: /sdcard/Music/a.mp3 gives Music.
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", "<unknown>");
        values.put("_size", file.length());
        values.put("duration", durationMs);
        values.put("date_modified", dateModified);
        values.put("bucket_display_name", file.getParentFile().getName());
        return resolver.insert(collection, values);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so nothing is written to disk.
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) db.execSQL("CREATE TABLE " + table + " " + COLUMNS);
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() > 1 ? segments.get(1) : "";
        for (String t : TABLES) if (t.equals(table)) return t;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The selection, narrowed to the row when the Uri ends with its id. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        // Only an all-digit last segment counts as an id; .../audio/media ends in media and leaves
        // the selection as it is.
        if (last == null || !TextUtils.isDigitsOnly(last)) return selection;
        String byId = "_id=" + Long.parseLong(last);
        // The caller's selection is parenthesised so an OR in it cannot escape the id filter: "a=1
        // OR b=2" on .../media/5 becomes "(a=1 OR b=2) AND _id=5".
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
        // Ties the cursor to the queried Uri, so the notifyChange calls in the write methods mark
        // it for reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the caller's values so that filling in _data leaves the passed object unchanged.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_data")) {
            String relative = row.getAsString("relative_path");
            // A missing relative_path puts the file at the root of external storage.
            File dir = new File(Environment.getExternalStorageDirectory(), relative == null ? "" : relative);
            // relative_path Ringtones and _display_name tone.mp3 give <external
            // storage>/Ringtones/tone.mp3.
            row.put("_data", new File(dir, row.getAsString("_display_name")).getAbsolutePath());
        }
        // The AUTOINCREMENT id becomes the last segment of the returned Uri, e.g.
        // .../audio/media/1 for the first row.
        long id = db.insert(table(uri), null, row);
        // Notifies only after the row exists, so observers that query in response see it.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // A Uri ending in an id deletes only that row; a collection Uri with a null selection
        // deletes every row in its table.
        int count = db.delete(table(uri), where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Returns zero when nothing matches; observers are notified either way.
        int count = db.update(table(uri), values, where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
