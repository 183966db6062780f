/*
 * Tests ExportFileDialog opened the way JoinActivity opens it. show() passes a folder, the
 * proposed name and format "mp3" with a callback that stores the handed-over OutFile in saved,
 * then idles and returns the platform Dialog. click() asserts that a listener handled each click
 * and idles after it, so follow-up dialogs and dismissals are visible. Expected paths are built
 * from dir, which setUp points at the Audio Join folder under Music in
 * ExportFileDialog.EXTERNAL_DIR. The tests cover the shown defaults, metadata entry, name
 * collisions, reserved characters, blank names, and closing after the host is recreated.
 */
package com.galvolix.savefiledialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ipaulpro.afilechooser.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExportFileDialogTest {
    private Activity host;
    /**
     * Last OutFile given to the callback; stays null until Done succeeds.
     */
    private OutFile saved;
    /** Where JoinActivity's files go from Android 10 on. */
    private File dir;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Must match the folder argument show() passes, placed under Music.
        dir = new File(ExportFileDialog.EXTERNAL_DIR, "Music/RingtoneCutterandJoiner/Audio Join");
    }

    @Test
    public void showsNameFormatFolderTakesTagsAndHandsOverTheFile() {
        // A proposed name with no existing file is kept as is.
        Dialog dialog = show("1700000000000");
        assertEquals("1700000000000", text(dialog, R$id.file_name));
        assertEquals(".mp3", text(dialog, R$id.format));
        // The directory field shows FileUtils.pathShortener's form of the folder path with a
        // trailing slash.
        assertEquals(FileUtils.pathShortener(host, dir.getPath() + "/"), text(dialog, R$id.directory));
        // From Android 10 on the folder is fixed by the file type: a note instead of the explorer.
        click(dialog.findViewById(R$id.change_folder));
        // The note is the latest dialog; its message is formatted with the directory text the
        // dialog shows.
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R$string.sfd_change_folder_android10_limtation_msg, text(dialog, R$id.directory)),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        note.dismiss();

        View meta = dialog.findViewById(R$id.meta_info);
        // Metadata fields start hidden; More options reveals them.
        assertEquals(View.GONE, meta.getVisibility());
        click(dialog.findViewById(R$id.more_options));
        assertEquals(View.VISIBLE, meta.getVisibility());
        ((EditText) dialog.findViewById(R$id.file_name)).setText(" Evening mix ");
        ((EditText) dialog.findViewById(R$id.ed_title)).setText("Evening");
        ((EditText) dialog.findViewById(R$id.ed_artist)).setText("Band");
        ((EditText) dialog.findViewById(R$id.ed_album)).setText("Live");
        click(dialog.findViewById(R$id.done_action));

        // The name " Evening mix " is trimmed and the ".mp3" format is appended inside dir.
        assertEquals(new File(dir, "Evening mix.mp3").getPath(), saved.path);
        assertEquals("Evening", saved.title);
        assertEquals("Band", saved.artist);
        assertEquals("Live", saved.album);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void takenNameGetsANumberReservedCharactersAndBlankNameAreReplaced() throws Exception {
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertTrue(new File(dir, "song.mp3").createNewFile());
        Dialog dialog = show("song");
        // Because song.mp3 exists, the proposed "song" becomes "song1".
        assertEquals("song1", text(dialog, R$id.file_name));
        ((EditText) dialog.findViewById(R$id.file_name)).setText("a/b:c?");
        click(dialog.findViewById(R$id.done_action));
        // Each of '/', ':' and '?' becomes an underscore: "a/b:c?" gives "a_b_c_".
        assertEquals(new File(dir, "a_b_c_.mp3").getPath(), saved.path);
        // Metadata left untouched is handed over as empty strings.
        assertEquals("", saved.title);

        // A blank name is not refused: the file is named after the current time.
        dialog = show("song");
        ((EditText) dialog.findViewById(R$id.file_name)).setText("  ");
        click(dialog.findViewById(R$id.done_action));
        // The failure message is the path; the name must be 13 digits followed by ".mp3".
        assertTrue(saved.path, new File(saved.path).getName().matches("\\d{13}\\.mp3"));
    }

    @Test
    public void closesWhenRestoredWithARecreatedHost() {
        // Built through a controller so the host can be recreated while the dialog is showing.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = controller.get();
        show("song");
        // The callback went with the old host, so Done could no longer hand the file over.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // After recreation and idling, the new host's fragment manager holds no fragment tagged
        // "ExportFileDialog".
        assertNull(controller.get().getFragmentManager().findFragmentByTag("ExportFileDialog"));
    }

    /** Opens the dialog as JoinActivity does. */
    private Dialog show(String name) {
        ExportFileDialog dialog = ExportFileDialog.show(host.getFragmentManager(), "RingtoneCutterandJoiner/Audio Join", "join",
                name, "mp3", 0, outFile -> saved = outFile);
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so this also checks the
        // wiring.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }
}
