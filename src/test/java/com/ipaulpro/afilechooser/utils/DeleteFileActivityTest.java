/*
 * Tests DeleteFileActivity, which takes paths in a "paths" string-array extra, asks for
 * confirmation in an AlertDialog and finishes with a result. answer() clicks a button on the
 * latest dialog and idles the main looper. After a positive answer on existing files the screen
 * finishes later, so those cases poll isFinishing through waitFor with a 10000 argument. Success
 * returns RESULT_OK with every given path in EXTRA_PATHS, and any path that could not be removed
 * turns the result into RESULT_CANCELED.
 */
package com.ipaulpro.afilechooser.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeleteFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeleteFileActivity open(String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteFileActivity.class)
                .putExtra("paths", paths);
        return Robolectric.buildActivity(DeleteFileActivity.class, intent).setup().get();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletesThePathsAndReturnsThem() throws IOException {
        // Two real files plus one that never existed; all three are still echoed back in
        // EXTRA_PATHS.
        String[] paths = {tmp.newFile("a.mp3").getPath(), tmp.newFile("b.mp3").getPath(),
                new File(tmp.getRoot(), "gone.mp3").getPath()};
        DeleteFileActivity activity = open(paths);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(10000, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(paths, shadowOf(activity).getResultIntent().getStringArrayExtra("EXTRA_PATHS"));
        assertFalse(new File(paths[0]).exists());
        assertFalse(new File(paths[1]).exists());

        // A folder that still holds a file is not deleted, so the screen does not report success.
        File folder = tmp.newFolder("album");
        // The folder is not empty, so it is expected to survive.
        new File(folder, "c.mp3").createNewFile();
        paths = new String[]{tmp.newFile("d.mp3").getPath(), folder.getPath()};
        activity = open(paths);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(10000, activity::isFinishing);
        // d.mp3 is still deleted even though the overall result is cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(paths[0]).exists());
        assertTrue(folder.exists());
    }

    @Test
    public void cancelKeepsTheFileAndNothingToDeleteCancels() throws IOException {
        File kept = tmp.newFile("a.mp3");
        DeleteFileActivity activity = open(kept.getPath());
        // No answers Cancel: the screen finishes at once, cancelled, and the file stays.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(kept.exists());

        // Android R and later: a missing file alone needs no deletion, and the screen just closes.
        activity = open(new File(tmp.getRoot(), "gone.mp3").getPath());
        // No waitFor here: with nothing to delete the screen finishes straight after the click.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
