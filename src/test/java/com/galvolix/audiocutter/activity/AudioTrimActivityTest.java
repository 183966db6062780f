/*
 * Drives the audio trim screen under Robolectric from start to save. Each test builds the screen
 * on generated audio and waits in open() until the info line shows the loaded selection. It then
 * works the controls with click(), which idles the main looper so that posted work runs before the
 * next step. result() waits for the screen to finish with RESULT_OK. The returned data Uri is
 * turned back into a path by FileUtils.getPath, and FmpegMgr measures the written file. setUp must
 * install TestMedia.useStubFfmpeg before any screen is built.
 */
package com.galvolix.audiocutter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galvolix.audiocutter.R$color;

import com.galvolix.audiocutter.R$id;
import com.galvolix.audiocutter.R$string;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;
import com.lannoza.ringtonecutterandaudiojoiner.activity.EditScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioTrimActivityTest {
    /**
     * Gives each test a fresh root for its source files; saved tones go to the public storage
     * folders instead.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File song;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so the screens and the FmpegMgr duration checks all
        // use what it installs.
        TestMedia.useStubFfmpeg(app);
        song = TestMedia.tone(tmp.getRoot(), "song.mp3", 10, 44100, 2);
    }

    @Test
    public void cutsSelectionIntoRingtoneFolder() {
        AudioTrimActivity activity = open(AudioTrimActivity.getStartIntent(app, song.getPath(), "banner", true));
        // Only the seconds field is typed, so the start becomes 00:02 and, below, the end 00:05;
        // that 3 s span is the 3000 ms checked at the end.
        Dialog time = openTimeDialog(activity, R$id.audcut_starttext_content);
        ((EditText) time.findViewById(R$id.ss_value)).setText("02");
        click(time.findViewById(R$id.btn_ok));
        time = openTimeDialog(activity, R$id.audcut_endtext_content);
        ((EditText) time.findViewById(R$id.ss_value)).setText("05");
        click(time.findViewById(R$id.btn_ok));
        click(activity.findViewById(R$id.audcut_btn_save));
        // The save dialog is the most recently shown dialog, so getLatestDialog finds it without a
        // tag.
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R$id.audcut_filename)).setText("My tone");
        click(save.findViewById(R$id.audcut_save));

        Intent result = result(activity);
        // The expected output: the typed name plus ".mp3" in the public Ringtones folder, since
        // the type spinner was left at its default.
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "My tone.mp3");
        assertEquals(out.getAbsolutePath(), FileUtils.getPath(app, result.getData()));
        assertEquals(3, result.getIntExtra("EXTRA_FILE_KIND", -1));
        // The written file must last the 3000 ms span, within 100 ms.
        assertEquals(3000, FmpegMgr.getInstance(app).getInfo(new ClipItem(out.getPath())).durationInMilli, 100);
    }

    @Test
    public void refusesEndBeforeStartAndEmptyOrTakenNamesThenSavesNotification() {
        File notifications = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        // Puts a file named taken.mp3 in the notifications folder so that the name "taken"
        // collides there.
        TestMedia.tone(notifications, "taken.mp3", 1, 44100, 1);
        AudioTrimActivity activity = open(AudioTrimActivity.getStartIntent(app, song.getPath(), "banner", true));
        View forward = activity.findViewById(R$id.audcut_ffwd);
        // Each step moves the start by 1 s: three steps leave it at 00:03, which EXTRA_START_POS
        // 3000 confirms below.
        for (int i = 0; i < 3; i++) click(forward);
        Dialog time = openTimeDialog(activity, R$id.audcut_endtext_content);
        ((EditText) time.findViewById(R$id.ss_value)).setText("02");
        click(time.findViewById(R$id.btn_ok));
        click(activity.findViewById(R$id.audcut_btn_save));
        // An end of 00:02 lies before the 00:03 start, so save is refused; assertError dismisses
        // the alert so the next clicks reach the screen.
        assertError(R$string.audcut_too_small_error);

        // The end was set last, so the steps now move it: 2 s to 4 s.
        click(forward);
        click(forward);
        click(activity.findViewById(R$id.audcut_btn_save));
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R$id.audcut_filename);
        ((Spinner) save.findViewById(R$id.audcut_ringtone_type)).setSelection(2);
        // A blank name and an existing name both give the same "no unique filename" message.
        for (String refused : new String[]{" ", "taken"}) {
            name.setText(refused);
            click(save.findViewById(R$id.audcut_save));
            assertError(R$string.audcut_no_unique_filename);
        }
        // Only taken.mp3 is there, so neither refused name wrote a file.
        assertEquals(1, notifications.list().length);

        name.setText("alert");
        click(save.findViewById(R$id.audcut_save));
        Intent result = result(activity);
        assertEquals(2, result.getIntExtra("EXTRA_FILE_KIND", -1));
        assertEquals(new File(notifications, "alert.mp3").getAbsolutePath(), FileUtils.getPath(app, result.getData()));
        assertEquals(3000L, result.getLongExtra("EXTRA_START_POS", -1));
        // Start 3 s and end 4 s give 1000 ms.
        assertEquals(1000L, result.getLongExtra("EXTRA_DURATION", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsWaveformAndCutsRangeDraggedWithEndMarker() {
        // Four seconds at 44100 Hz, silent while t < 2 and then a 0.8-amplitude 440 Hz sine, so
        // the waveform's two halves differ plainly.
        File wav = TestMedia.make(new File(tmp.getRoot(), "half.wav"), "-f", "lavfi", "-i",
                "aevalsrc='if(lt(t,2),0,0.8*sin(2*PI*440*t))':s=44100:d=4");
        AudioTrimActivity activity = open(AudioTrimActivity.getStartIntent(app, wav.getPath(), "banner", true));
        View waveform = activity.findViewById(R$id.waveform);
        // Read after setup's layout pass, so it is the laid-out width.
        int width = waveform.getWidth();
        // Once read, the tone half stands over half the strip's height; the silent half stays a line.
        waitFor(30000, () -> levelHeights(waveform, width * 11 / 20, width * 19 / 20)[0] > waveform.getHeight() / 2);
        // Index 1 is the fewest coloured pixels, so every silent column holds at most 2 pixels.
        assertTrue(levelHeights(waveform, width / 20, width * 9 / 20)[1] <= 2);

        View end = activity.findViewById(R$id.endmarker);
        float y = end.getHeight() / 2f, grab = end.getWidth() / 2f;
        // The move is the target x (mid-strip) minus the marker's current centre. For example,
        // width 1000, marker at x 960 and 40 wide: grab 20, centre 980, dx = 20 + 500 − 980 − 20 =
        // −480, so the marker centre lands at 500, i.e. 2 s of 4 s.
        EditScreens.drag(end, grab, y, grab + width / 2f - (end.getX() + grab), y);
        click(activity.findViewById(R$id.audcut_btn_save));
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R$id.audcut_filename)).setText("first half");
        click(save.findViewById(R$id.audcut_save));

        Intent result = result(activity);
        // A 30 ms tolerance covers the rounding from a pixel position to a time.
        assertEquals(2000, result.getLongExtra("EXTRA_DURATION", -1), 30);
        assertEquals(2000, FmpegMgr.getInstance(app).getInfo(new ClipItem(FileUtils.getPath(app, result.getData()))).durationInMilli, 100);
    }

    @Test
    public void zoomInWidensWaveformSoTheSameDragMovesFewerMs() {
        AudioTrimActivity activity = open(AudioTrimActivity.getStartIntent(app, song.getPath(), "banner", true));
        View start = activity.findViewById(R$id.startmarker);
        // Moving the start 40 px right shrinks the selection; dragBy returns by how many seconds.
        float atZoom1 = dragBy(activity, start, 40);
        // The marker centre is taken before zooming, to compare with its centre afterwards.
        float center = start.getX() + start.getWidth() / 2f;
        click(activity.findViewById(R$id.audcut_zoomin));
        layOut();
        // The marker keeps its time on the strip, now twice as wide.
        assertEquals(center * 2, start.getX() + start.getWidth() / 2f, start.getWidth());
        float atZoom2 = dragBy(activity, start, 40);
        // At twice the width, 40 px spans about half as much time. The 0.6 bound leaves room for
        // rounding, and > 0 shows the marker still moved.
        assertTrue(atZoom2 > 0 && atZoom2 < atZoom1 * 0.6f);
        click(activity.findViewById(R$id.audcut_zoomout));
        layOut();
        // Zooming out restores the first scale, so 40 px again covers the first amount, within
        // 0.05 s.
        assertEquals(atZoom1, dragBy(activity, start, 40), 0.05f);
    }

    @Test
    public void backCancels() throws IOException {
        AudioTrimActivity activity = open(AudioTrimActivity.getStartIntent(app, song.getPath(), "banner", true));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back on a loaded screen finishes it with RESULT_CANCELED and no result data.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // A file ffmpeg cannot read: back closes the failed conversion and the screen.
        File unreadable = tmp.newFile("notes.mp3");
        // The file keeps an audio extension but holds plain text.
        Files.write(unreadable.toPath(), "not audio".getBytes());
        // Built without open(), because the info line would never fill for a file that fails to
        // load.
        activity = Robolectric.buildActivity(AudioTrimActivity.class,
                AudioTrimActivity.getStartIntent(app, unreadable.getPath(), "banner", true)).setup().get();
        // The converter dialog is reached through its fragment tag; its failed view turns visible
        // once the conversion gives up.
        Dialog converter = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AudioConverter")).getDialog();
        View failed = converter.findViewById(R$id.audcut_tv_process_failed);
        waitFor(30000, () -> failed.getVisibility() == View.VISIBLE);
        // Back is sent to the converter dialog itself; idling lets the finish it posts run before
        // the check.
        converter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trimEffectFormSavesRangeIntoSaveDir() {
        // Not created here, so the saved file's parent matching it shows the screen made the
        // folder.
        File dir = new File(tmp.getRoot(), "trim");
        ActivityController<AudioTrimActivity> controller = Robolectric.buildActivity(AudioTrimActivity.class,
                AudioTrimActivity.getStartIntent(app, song.getPath(), dir.getPath(), 2000, 5000, true));
        // In this form save goes straight to the cut: no name dialog is filled before the result
        // arrives.
        click(open(controller).findViewById(R$id.audcut_btn_save));
        // Turned while the cut runs, the screen still returns it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // Read through controller.get() rather than an older reference, since the configuration
        // change may have replaced the activity.
        Intent result = result(controller.get());
        String path = FileUtils.getPath(app, result.getData());
        assertEquals(dir.getAbsolutePath(), new File(path).getParent());
        assertEquals(2000L, result.getLongExtra("EXTRA_START_POS", -1));
        assertEquals(3000L, result.getLongExtra("EXTRA_DURATION", -1));
        assertEquals(3000, FmpegMgr.getInstance(app).getInfo(new ClipItem(path)).durationInMilli, 100);
    }

    @Test
    public void setTimeDialogNormalisesEveryFieldAndSetsStart() {
        ActivityController<AudioTrimActivity> controller = Robolectric.buildActivity(AudioTrimActivity.class,
                AudioTrimActivity.getStartIntent(app, song.getPath(), "banner", true));
        AudioTrimActivity activity = open(controller);
        Dialog time = openTimeDialog(activity, R$id.audcut_starttext_content);
        EditText hours = time.findViewById(R$id.hh_value);
        EditText minutes = time.findViewById(R$id.mm_value);
        EditText seconds = time.findViewById(R$id.ss_value);
        // Focus moves drive the padding: leaving minutes turns "0" into "00", and leaving seconds
        // turns "7" into "07".
        minutes.requestFocus();
        minutes.setText("0");
        seconds.requestFocus();
        assertEquals("00", minutes.getText().toString());
        seconds.setText("7");
        hours.requestFocus();
        assertEquals("07", seconds.getText().toString());
        click(time.findViewById(R$id.btn_ok));
        // With zero hours the start is shown as mm:ss.
        assertEquals("00:07", ((TextView) activity.findViewById(R$id.audcut_starttext)).getText().toString());

        // Turned with the dialog open, the dialog keeps its time and OK still sets the start.
        openTimeDialog(activity, R$id.audcut_starttext_content);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Looked up again by tag, because the change restores the fragment with a new Dialog.
        time = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("AudTrimTimeSetDialog")).getDialog();
        assertEquals("07", ((EditText) time.findViewById(R$id.ss_value)).getText().toString());
        ((EditText) time.findViewById(R$id.ss_value)).setText("09");
        click(time.findViewById(R$id.btn_ok));
        assertEquals("00:09", ((TextView) controller.get().findViewById(R$id.audcut_starttext)).getText().toString());

        // Recreated, the screen starts over, and a dialog that could no longer answer is closed.
        openTimeDialog(controller.get(), R$id.audcut_starttext_content);
        // After recreate, waiting for the info line to refill makes sure the new screen has loaded
        // before the dialog's absence is checked.
        controller.recreate();
        TextView info = controller.get().findViewById(R$id.audcut_info);
        waitFor(30000, () -> info.length() > 0);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("AudTrimTimeSetDialog"));
    }

    /** Starts the screen and waits until the file is loaded (the selection is shown). */
    private static AudioTrimActivity open(Intent intent) {
        return open(Robolectric.buildActivity(AudioTrimActivity.class, intent));
    }

    private static AudioTrimActivity open(ActivityController<AudioTrimActivity> controller) {
        // setup() carries the activity through create, start and resume; waitFor then polls for up
        // to 30 s until the info line has text.
        AudioTrimActivity activity = controller.setup().get();
        TextView info = activity.findViewById(R$id.audcut_info);
        waitFor(30000, () -> info.length() > 0);
        return activity;
    }

    /**
     * The most and the fewest pixels of the selected waveform colour that one column of the drawn
     * waveform holds, over the columns from (inclusive) to to (exclusive).
     */
    private int[] levelHeights(View waveform, int from, int to) {
        Bitmap picture = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        waveform.draw(new Canvas(picture));
        int selected = ContextCompat.getColor(app, R$color.audcut_waveform_selected);
        // Index 0 is the most and index 1 the fewest; starting at MAX_VALUE lets the first column
        // set the minimum, and an empty range returns {0, MAX_VALUE}.
        int[] heights = {0, Integer.MAX_VALUE};
        for (int x = from; x < to; x++) {
            int height = 0;
            for (int y = 0; y < picture.getHeight(); y++) {
                // Only exact matches of the selected colour count, so blended edge pixels are left
                // out.
                if (picture.getPixel(x, y) == selected) height++;
            }
            heights[0] = Math.max(heights[0], height);
            heights[1] = Math.min(heights[1], height);
        }
        return heights;
    }

    /** Drags the marker by dx pixels and returns by how many seconds the selection shrank. */
    private static float dragBy(AudioTrimActivity activity, View marker, float dx) {
        float before = selection(activity);
        float y = marker.getHeight() / 2f, grab = marker.getWidth() / 2f;
        EditScreens.drag(marker, grab, y, grab + dx, y);
        // Positive when the selection shrank, as when the start marker moves right.
        return before - selection(activity);
    }

    private static float selection(AudioTrimActivity activity) {
        String info = ((TextView) activity.findViewById(R$id.audcut_info)).getText().toString();
        // Keeps only digits and dots, so for example "3.5 s" parses as 3.5; the info line must
        // carry a single number.
        return Float.parseFloat(info.replaceAll("[^0-9.]", ""));
    }

    /** Runs the layout pass that a change of size asked for. */
    private static void layOut() {
        // Runs 100 ms of main-looper time so that the relayout requested by the zoom completes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static Dialog openTimeDialog(AudioTrimActivity activity, int rowId) {
        click(activity.findViewById(rowId));
        // The time dialog is shown as a DialogFragment, so it is found through the
        // "AudTrimTimeSetDialog" tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AudTrimTimeSetDialog")).getDialog();
    }

    private static Intent result(Activity activity) {
        // Waits up to 30 s for the screen to finish, then requires RESULT_OK.
        waitFor(30000, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private void assertError(int messageId) {
        Dialog alert = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of a standard alert dialog.
        assertEquals(app.getString(messageId), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();
        // Idling completes the dismissal before the next step acts on the screen.
        ShadowLooper.idleMainLooper();
    }

    private static void click(View view) {
        // The assertion requires the view to have a click listener; idling afterwards runs
        // whatever the click posted.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }
}
