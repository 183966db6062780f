/*
 * Tests DataLoader.getAudioLoader against five MP3 rows added to the MediaStore through
 * MediaStoreStandIn. It covers which sort code gives which order, how a title filter matches, and
 * when the loader yields no cursor at all. The titles helper runs the loader synchronously and
 * collects column 0 of each row. A null cursor becomes a null list, so the tests can tell "no
 * cursor" apart from "no rows".
 */
package com.galvolix.mediapicker.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.lannoza.ringtonecutterandaudiojoiner.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install();
        // date, title, duration and size each order the rows differently
        add("Alpha", 2000, 30, 2);
        add("Bravo", 1000, 10, 4);
        add("Charlie", 4000, 20, 1);
        add("Delta", 3000, 40, 3);
        // Silent is given a duration of 0, so it matches filters by title yet is never listed.
        add("Silent", 0, 50, 5);
    }

    /**
     * The file is filled with size zero bytes, so its length on disk equals size. With 30, 10, 20,
     * 40 and 50 every row's size is distinct.
     */
    private void add(String title, long durationMs, int size, long dateModified) throws IOException {
        File file = tmp.newFile(title + ".mp3");
        Files.write(file.toPath(), new byte[size]);
        MediaStoreStandIn.add(app.getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, title, null, durationMs, dateModified);
    }

    private List<String> titles(String filter, int sort) {
        // Calls loadInBackground directly on the test thread instead of through a LoaderManager,
        // so the query finishes before the method returns.
        Cursor cursor = ((CursorLoader) DataLoader.getAudioLoader(app, filter, sort)).loadInBackground();
        if (cursor == null) return null;
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(0));
        cursor.close();
        return titles;
    }

    @Test
    public void sortCodesOrderByDateTitleDurationAndSize() {
        shadowOf(app).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
        // Rows without a duration are never listed.
        assertEquals(Arrays.asList("Bravo", "Delta", "Alpha", "Charlie"), titles(null, 0));
        assertEquals(Arrays.asList("Charlie", "Alpha", "Delta", "Bravo"), titles(null, 1));
        // 2/3 sort by title, Z to A and then A to Z.
        assertEquals(Arrays.asList("Delta", "Charlie", "Bravo", "Alpha"), titles(null, 2));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), titles(null, 3));
        // 4/5 sort by duration: Charlie 4000, Delta 3000, Alpha 2000, Bravo 1000 longest first for
        // 4. 6/7 sort by size: Delta 40, Alpha 30, Charlie 20, Bravo 10 largest first for 6.
        assertEquals(Arrays.asList("Charlie", "Delta", "Alpha", "Bravo"), titles(null, 4));
        assertEquals(Arrays.asList("Bravo", "Alpha", "Delta", "Charlie"), titles(null, 5));
        assertEquals(Arrays.asList("Delta", "Alpha", "Charlie", "Bravo"), titles(null, 6));
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha", "Delta"), titles(null, 7));
        // An unknown code sorts like 0.
        assertEquals(titles(null, 0), titles(null, 42));
    }

    @Test
    public void filterMatchesPartOfTheTitleButNotPercentOrWithoutStorage() {
        shadowOf(app).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
        // "ha" occurs in Alpha and Charlie but not in Bravo or Delta. Code 3 puts the two matches
        // in A to Z order.
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles("ha", 3));
        // The filter does match Silent's title, but the zero-duration rule still drops it, giving
        // an empty list rather than null.
        assertEquals(Arrays.asList(), titles("Silent", 0));
        // '%' would act as a wildcard, so no rows come back at all.
        assertNull(titles("%", 0));

        // With storage denied the loader returns no cursor, the same as for the "%" filter.
        shadowOf(app).denyPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
        assertNull(titles(null, 0));
    }
}
