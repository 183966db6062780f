/*
 * Tests static helpers in FileUtils: splitting names and extensions, file type codes and MIME
 * types, resolving paths from plain, file and content Uris, MediaStore lookup, FileProvider share
 * Uris, and clearing and deleting files. ChooserProvider is registered under the authority
 * "chooser.test" only in pathOfEachUriKind, so content Uris there resolve through its query.
 * mediaStoreItemOfAFile installs MediaStoreStandIn and adds a row so getContentUriWithId has
 * something to find.
 */
package com.ipaulpro.afilechooser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lannoza.ringtonecutterandaudiojoiner.MediaStoreStandIn;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A chooser's provider: answers "_data" for the paths it knows, nothing for the others. */
    public static class ChooserProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection and sort are ignored; the cursor always has one "_data" column
            // and gets a row only for the last segment "7", otherwise it is empty.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            if (uri.getLastPathSegment().equals("7")) cursor.addRow(new Object[]{"/sdcard/Music/song.mp3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void namesAndExtensions() {
        // The extension starts at the last dot of the file name; dots in folder names do not
        // count, so "/a.b/song" gives "", and a bare ".mp3" is its own extension.
        assertEquals(".mp3", FileUtils.getExtension("/a.b/song.mp3"));
        assertEquals("", FileUtils.getExtension("/a.b/song"));
        assertEquals(".mp3", FileUtils.getExtension(".mp3"));
        assertEquals("song.mp3", FileUtils.getNameWithExtension("/a/song.mp3"));
        assertEquals("song", FileUtils.getNameWithoutExtension("/a/song.mp3"));
        assertEquals("song", FileUtils.getNameWithoutExtension("/a.b/song"));
        // The folder comes back without a trailing slash.
        assertEquals("/a", FileUtils.getFileDir("/a/song.mp3"));
    }

    @Test
    public void typesFromPathsAndBareExtensions() {
        // Codes as checked: 2 for mp3 (case-insensitive) and ogg, 3 for mp4, 1 for jpg, 0 for
        // other or no extension.
        assertEquals(2, FileUtils.getFileType("/a/song.MP3"));
        assertEquals(2, FileUtils.getFileType(".ogg"));
        assertEquals(3, FileUtils.getFileType("/a/clip.mp4"));
        assertEquals(1, FileUtils.getFileType("/a/pic.jpg"));
        assertEquals(0, FileUtils.getFileType("/a/notes.txt"));
        assertEquals(0, FileUtils.getFileType("/a/noext"));
        assertEquals("image/gif", FileUtils.getMimeType(new File("x.gif")));
        // A name with no extension has no MIME type.
        assertNull(FileUtils.getMimeType(new File("x")));
        assertTrue(FileUtils.isMediaSupported("/a/song.flac"));
        assertFalse(FileUtils.isMediaSupported("/a/notes.txt"));
    }

    @Test
    public void pathOfEachUriKind() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(ChooserProvider.class).create("chooser.test");
        // A bare path Uri comes back unchanged; a file Uri is decoded, so the space reappears.
        assertEquals("/storage/x/a.mp3", FileUtils.getPath(app, Uri.parse("/storage/x/a.mp3")));
        assertEquals("/storage/x/a b.mp3", FileUtils.getPath(app, Uri.fromFile(new File("/storage/x/a b.mp3"))));
        // Row 7 returns the provider's "_data" value; row 8 gets an empty cursor, an unknown
        // authority and a null Uri, all giving null.
        assertEquals("/sdcard/Music/song.mp3", FileUtils.getPath(app, Uri.parse("content://chooser.test/audio/7")));
        assertNull(FileUtils.getPath(app, Uri.parse("content://chooser.test/audio/8")));
        assertNull(FileUtils.getPath(app, Uri.parse("content://nobody.test/audio/7")));
        assertNull(FileUtils.getPath(app, null));
    }

    @Test
    public void mediaStoreItemOfAFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install();
        File song = tmp.newFile("song.mp3");
        Uri row = MediaStoreStandIn.add(app.getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                song, "Song", "Artist", 1000, 1);
        // Returns the row Uri added for that file; a file with no row gives null.
        assertEquals(row, FileUtils.getContentUriWithId(app, song));
        assertNull(FileUtils.getContentUriWithId(app, tmp.newFile("other.mp3")));
    }

    @Test
    public void shareUriGoesThroughTheFileProvider() {
        Application app = RuntimeEnvironment.getApplication();
        TestMedia.forgetFileProviderRoots();
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        Uri uri = FileUtils.getShareUri(song, app);
        // External storage maps to the "external" segment under the app's fileprovider authority,
        // followed by the relative path.
        assertEquals("content://com.lannoza.ringtonecutterandaudiojoiner.fileprovider/external/Music/song.mp3", uri.toString());
    }

    @Test
    public void clearAndDeleteAreSafe() throws Exception {
        File dir = tmp.newFolder("d");
        new File(dir, "sub").mkdirs();
        new File(dir, "sub/x.wav").createNewFile();
        new File(dir, "y.wav").createNewFile();
        // clearDir removes nested folders and files but keeps dir itself.
        FileUtils.clearDir(dir);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        // Clearing a missing folder must not throw.
        FileUtils.clearDir(new File(dir, "missing"));
        // Null paths and null files give false rather than an exception.
        assertFalse(FileUtils.deleteFile((String) null));
        assertFalse(FileUtils.deleteFile((File) null));
        File f = tmp.newFile("z.mp3");
        assertTrue(FileUtils.deleteFile(f.getPath()));
        assertFalse(f.exists());
    }
}
