/*
 * Tests the screen around the audio cutter. Opened with a picked file's path, it starts the
 * cutter. On the cutter's result it offers to make the file the default ringtone or notification,
 * to share it, to play it, or to go home. Most tests skip the cutter through saved, which hands
 * the screen a result naming the test's song and a file kind. Only the first test runs the real
 * cutter and checks a 3 s cut. The write-settings permission is switched through AppOpsManager's
 * shadow, covering both the allowed path and the round trip to the settings page.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galvolix.audiocutter.R$id;
import com.galvolix.audiocutter.activity.AudioTrimActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AfterCutActivityTest {
    /**
     * These are the EXTRA_FILE_KIND values the tests send for a notification and a ringtone.
     */
    private static final int NOTIFICATION = 2, RINGTONE = 3;
    private Application app;
    private File song;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(app);
        // A 10 s stereo MP3 in the public Music folder, made anew before each test.
        song = TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3", 10, 44100, 2);
    }

    @Test
    public void cutsRingtoneAndMakesItDefaultOnceWriteSettingsAllowed() {
        // The Uri is a plain file path, as the picker passes it.
        AfterCutActivity host = open(Uri.parse(song.getPath()));
        FrameLayout banner = host.findViewById(R.id.banner_container);
        // The banner's first child is hidden on opening and is checked again after saving.
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        Intent trim = shadowOf(host).getNextStartedActivity();
        AudioTrimActivity cutter = Robolectric.buildActivity(AudioTrimActivity.class, trim).setup().get();
        // The info text fills once the cutter has read the file, so the times are set only then.
        TestHost.waitFor(() -> ((TextView) cutter.findViewById(R$id.audcut_info)).length() > 0);
        // A start of 2 s and an end of 5 s give a 3 s cut, checked after saving with 100 ms of
        // slack.
        setTime(cutter, R$id.audcut_starttext_content, "02");
        setTime(cutter, R$id.audcut_endtext_content, "05");
        // Save opens a dialog for the file name; "My tone" ends up as My tone.mp3 in the public
        // Ringtones folder.
        click(cutter.findViewById(R$id.audcut_btn_save));
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R$id.audcut_filename)).setText("My tone");
        click(save.findViewById(R$id.audcut_save));
        // Saving runs in the background, and the cutter finishes when it is done.
        TestHost.waitFor(cutter::isFinishing);
        Intent result = shadowOf(cutter).getResultIntent();
        // Hands the cutter's result code and intent back to the host screen.
        shadowOf(host).receiveResult(trim, shadowOf(cutter).getResultCode(), result);
        ShadowLooper.idleMainLooper();

        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "My tone.mp3");
        assertEquals(3000, FmpegMgr.getInstance(app).getInfo(new ClipItem(out.getPath())).durationInMilli, 100);
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        // Writing is refused before make-default is pressed, so the screen asks for the permission
        // instead of setting the tone.
        allowWriteSettings(false);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default));
        assertEquals(app.getString(R.string.msg_you_need_wrtite_ringtone_settings), alertMessage());
        // Positive opens the system write-settings page for this package.
        click(alertButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        // Writing is allowed while the user is away, so even a canceled return sets the saved Uri
        // as the default ringtone: the permission itself decides, not the result code.
        shadowOf(host).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(result.getData(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationBecomesDefaultNotification() {
        // Without writing refused, the notification kind leads straight to a confirm dialog.
        saved(NOTIFICATION);
        assertEquals(app.getString(R.string.cut_set_default_notification), alertMessage());
        click(alertButton(DialogInterface.BUTTON_POSITIVE));
        // The new default is the Uri from the result, a file Uri of the song.
        assertEquals(Uri.fromFile(song), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(app.getString(R.string.default_notification_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedWriteSettingsLeavesDefaultAlone() {
        // Refused before opening, so every attempt runs into the permission prompt.
        allowWriteSettings(false);
        AfterCutActivity host = saved(NOTIFICATION);
        click(alertButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(app.getString(R.string.msg_you_need_write_notification_settings), alertMessage());
        // Declining the prompt starts no settings page.
        click(alertButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(host).getNextStartedActivity());

        // Options reopens the choices; the two positive presses get through the confirm dialog and
        // the permission prompt to the settings page.
        click(host.findViewById(R.id.options));
        click(alertButton(DialogInterface.BUTTON_POSITIVE));
        click(alertButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(host).getNextStartedActivity();
        // Returning OK while writing is still refused gives the failure toast and leaves the
        // notification default unset.
        shadowOf(host).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.failed_set_rigntone_default_ringtone), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsSavedFileAfterDoNothing() throws Exception {
        // FileProvider roots are read again, because the share Uri depends on this test's storage
        // folders.
        TestMedia.forgetFileProviderRoots();
        AfterCutActivity host = saved(RINGTONE);
        // Do nothing closes the choice without starting anything.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_do_nothing));
        assertNull(shadowOf(host).getNextStartedActivity());
        click(host.findViewById(R.id.options));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_share));
        // The started intent carries the send intent in its EXTRA_INTENT.
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lannoza.ringtonecutterandaudiojoiner.fileprovider", stream.getAuthority());
        // The provider Uri must open to a file of the song's size, which shows that it maps to the
        // saved file.
        assertEquals(song.length(), app.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
    }

    @Test
    public void playOpensPlayerOnlyOnceSaved() {
        TestMedia.forgetFileProviderRoots();
        AfterCutActivity host = open(Uri.parse(song.getPath()));
        // Discards the cutter launch so that only later starts are checked.
        shadowOf(host).getNextStartedActivity();
        click(host.findViewById(R.id.play));
        click(host.findViewById(R.id.options));
        // Before any save, play and options do nothing: no activity and no dialog.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        host = saved(RINGTONE);
        click(host.findViewById(R.id.play));
        Intent view = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.lannoza.ringtonecutterandaudiojoiner.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void menuGoesHome() {
        AfterCutActivity host = open(Uri.parse(song.getPath()));
        shadowOf(host).getNextStartedActivity();
        click(host.findViewById(R.id.menu));
        Intent home = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to the existing home screen instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(host.isFinishing());
    }

    @Test
    public void backFromCutterClosesWithNothingSaved() {
        AfterCutActivity host = open(Uri.parse(song.getPath()));
        Intent trim = shadowOf(host).getNextStartedActivity();
        AudioTrimActivity cutter = Robolectric.buildActivity(AudioTrimActivity.class, trim).setup().get();
        // Backing out of the cutter returns a result without any saved file.
        cutter.onBackPressed();
        shadowOf(host).receiveResult(trim, shadowOf(cutter).getResultCode(), shadowOf(cutter).getResultIntent());
        assertTrue(host.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The Ringtones folder must exist and hold no file.
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list().length);
    }

    @Test
    public void unreadableInputOrResultClosesScreen() {
        // With no data at all, the screen closes without starting the cutter.
        AfterCutActivity host = open(null);
        assertTrue(host.isFinishing());
        assertNull(shadowOf(host).getNextStartedActivity());

        // The three bad results are no intent, an intent without data, and a MediaStore Uri for a
        // row that does not exist. Each must close the screen with the save-failed toast.
        for (Intent result : new Intent[]{null, new Intent(), new Intent().setData(Uri.parse("content://media/external/audio/media/99"))}) {
            // Clears the previous toast so that each case must raise its own.
            ShadowToast.reset();
            host = open(Uri.parse(song.getPath()));
            shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, result);
            assertTrue(host.isFinishing());
            assertEquals(app.getString(R.string.cut_failed_save_ringtone), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Opens the screen as the picker does: the picked file's path as data. */
    private AfterCutActivity open(Uri data) {
        // A null data Uri stays null in the intent, which the screen treats as unreadable input.
        Intent intent = new Intent(app, AfterCutActivity.class).setData(data).putExtra("ARG_RETURN_DATA", true);
        return Robolectric.buildActivity(AfterCutActivity.class, intent).setup().get();
    }

    /** The screen after the cutter saved the test's file as the given kind. */
    private AfterCutActivity saved(int kind) {
        AfterCutActivity host = open(Uri.parse(song.getPath()));
        // Skips the cutter: the result names the original song, not a cut, together with the file
        // kind the screen uses to pick its dialog.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(song)).putExtra("EXTRA_FILE_KIND", kind));
        // Runs posted work so the choice dialog is showing when this returns.
        ShadowLooper.idleMainLooper();
        return host;
    }

    private void allowWriteSettings(boolean allowed) {
        // Refusal uses MODE_ERRORED; both modes apply to this process's uid and this package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static View alertButton(int which) {
        // Casts the latest dialog, so it fails if a custom dialog rather than an AlertDialog is on
        // top.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static void setTime(AudioTrimActivity cutter, int rowId, String seconds) {
        click(cutter.findViewById(rowId));
        // The time dialog is reached through its fragment tag; the seconds are typed into its
        // field and confirmed.
        Dialog time = ((DialogFragment) cutter.getSupportFragmentManager().findFragmentByTag("AudTrimTimeSetDialog")).getDialog();
        ((EditText) time.findViewById(R$id.ss_value)).setText(seconds);
        click(time.findViewById(R$id.btn_ok));
    }

    private static void click(View view) {
        // Fails the test if no listener handled the click, then runs posted work so that dialogs
        // and toasts exist before the next check.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }
}
