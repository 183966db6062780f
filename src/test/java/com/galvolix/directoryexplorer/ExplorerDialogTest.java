/*
 * Drives the folder picker dialog under Robolectric over a small tree made in external storage.
 * The first test lists folders, goes down and back up, tries to create a folder with an invalid
 * name and then a valid one, and selects a folder, which the callback receives as the dialog
 * closes. The second test recreates the host and expects the restored dialog to be gone. Helpers
 * read the File items behind the list adapter, and a Toast shadow lets toasts be made with null
 * text.
 */
package com.galvolix.directoryexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registering the shadow here sends every Toast.makeText call in these tests through DeviceToast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExplorerDialogTest.DeviceToast.class)
public class ExplorerDialogTest {

    /** Robolectric's Toast refuses the null text that a device takes before setText. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Any non-null text passes through unchanged; only null becomes an empty string.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @Test
    public void listsGoesDownAndUpCreatesAFolderAndReturnsTheChosenOne() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File music = new File(root, "Music");
        // The && chain stops at the first failed mkdir and fails the assertion. The hidden .cache
        // folder and the plain file notes.txt are there so the listing can show that neither
        // appears.
        assertTrue(new File(music, "Old").mkdirs() && new File(root, "Movies").mkdir() && new File(root, ".cache").mkdir());
        assertTrue(new File(root, "notes.txt").createNewFile());
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Storage permissions are granted beforehand, so the dialog can list folders without going
        // through the permission screen.
        shadowOf(host.getApplication()).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
        // A one-element array lets the lambda store the chosen folder, since a lambda can only
        // capture effectively final locals.
        final File[] chosen = new File[1];
        ExplorerDialog explorer = ExplorerDialog.show(host.getFragmentManager(), null, 0, dir -> chosen[0] = dir);
        // Idling the main looper runs the fragment transaction, so getDialog returns the created
        // dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = explorer.getDialog();
        ListView list = dialog.findViewById(R$id.list);
        View up = dialog.findViewById(R$id.back);

        // Only visible folders, starting at the storage root, where there is no way up.
        assertEquals("[Movies, Music]", names(list).toString());
        assertEquals(View.GONE, dialog.findViewById(R$id.ic_back).getVisibility());
        // open clicks the row whose File has this name and fails the test if no row has it.
        open(list, "Music");
        assertEquals("Music", ((TextView) dialog.findViewById(R$id.folder_name)).getText().toString());
        assertEquals("[Old]", names(list).toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R$id.ic_back).getVisibility());

        // From Android 10 on the button is hidden; below, it asks for a name.
        View add = dialog.findViewById(R$id.add_folder);
        assertEquals(View.GONE, add.getVisibility());
        // performClick runs the click listener even on a view that is GONE, so the naming prompt
        // can still be tested on this SDK.
        assertTrue(add.performClick());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is found by searching the prompt's view tree, since no id for it is used
        // here.
        EditText name = findEditText((ViewGroup) ask.getWindow().getDecorView());
        // A name with a colon must be refused with the invalid-name toast and must leave the
        // listing unchanged.
        name.setText("a:b");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R$string.dsd_invalid_folder_name), ShadowToast.getTextOfLatestToast());
        assertEquals("[Old]", names(list).toString());
        add.performClick();
        // Each click opens a new prompt, so the latest dialog is fetched again.
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText((ViewGroup) ask.getWindow().getDecorView()).setText("Ringtones");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(music, "Ringtones").isDirectory());
        // After a folder is created, the dialog moves into it, so the title shows the new folder.
        assertEquals("Ringtones", ((TextView) dialog.findViewById(R$id.folder_name)).getText().toString());

        // Up from Ringtones leads back to Music. The next up reaches the root, and the third stays
        // there because the root has no way up.
        up.performClick();
        assertEquals("[Old, Ringtones]", names(list).toString());
        up.performClick();
        up.performClick();
        assertEquals("[Movies, Music]", names(list).toString());
        open(list, "Movies");
        // Select hands the current folder, Movies, to the callback and dismisses the dialog.
        dialog.findViewById(R$id.select).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new File(root, "Movies"), chosen[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closesWhenRestoredWithoutItsCallback() {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
        ExplorerDialog.show(controller.get().getFragmentManager(), null, 0, dir -> { });
        ShadowLooper.idleMainLooper();
        // The callback went with the old host, so Select could no longer hand the folder over.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // "ExplorerDialog" is the tag the restored fragment would be found under; null means the
        // dialog dismissed itself.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("ExplorerDialog"));
    }

    /**
     * Collects the names of the File items behind the adapter and sorts them, so the assertions do
     * not depend on the order of the listing.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
        Collections.sort(names);
        return names;
    }

    private static void open(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                // getView with a null convertView inflates a fresh row for the click. The position
                // is also passed as the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Searches depth first and returns the first EditText found, or null if the tree has none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            if (child instanceof ViewGroup) {
                EditText found = findEditText((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
