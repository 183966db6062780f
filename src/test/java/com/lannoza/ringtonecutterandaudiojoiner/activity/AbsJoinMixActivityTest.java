package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.savefiledialog.R$id;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;
import com.lannoza.ringtonecutterandaudiojoiner.model.JoinMixMusic;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbsJoinMixActivityTest {
    /**
     * A fresh folder per test holds the generated tones, so file names can repeat between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installs ffmpeg, the MediaStore provider and the storage permission before any screen is
        // built.
        TestHost.setUp(app);
    }

    @Test
    public void joinsPickedReorderedEditedFilesIntoOneMp3() {
        // Lengths are 1, 2, 3 and 0.5 s. After b is removed and d is added, the join is c + a + d
        // = 3 + 1 + 0.5 = 4.5 s, the 4500 ms checked at the end.
        File a = tone("a.wav", 1), b = tone("b.wav", 2), c = tone("c.wav", 3), d = tone("d.wav", 0.5);
        // The home screen's intent: Join hands off to the picker at once.
        Activity first = Robolectric.buildActivity(JoinActivity.class, AbsJoinMixActivity.getLaunchIntent(app, 1)).setup().get();
        assertTrue(first.isFinishing());
        Intent pick = shadowOf(first).getNextStartedActivity();
        // The picker is told which screen to open with the picked files and that several may be
        // picked.
        assertEquals(JoinActivity.class, pick.getSerializableExtra("ARG_TARGET_CLASS"));
        assertTrue(pick.getBooleanExtra("ARG_MULTI_SELECT", false));
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, pick).setup().get();
        // Only three tones are picked; d is kept back for the add-file step.
        picker.onMediaClicked(a.getPath(), b.getPath(), c.getPath());

        JoinActivity join = Robolectric.buildActivity(JoinActivity.class, shadowOf(picker).getNextStartedActivity()).setup().visible().get();
        ListView list = join.findViewById(R.id.list);
        // This is three file rows plus the trailing add-file row. Rows appear only after file info
        // is read, hence the polling.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(join.getString(R.string.multiple_join_title), ((Toolbar) join.findViewById(R.id.toolbar)).getTitle());
        assertEquals(join.getString(R.string.multiple_join_convert_btn), ((TextView) join.findViewById(R.id.apply)).getText());
        // Long press on the first row and drag it below the last: b, c, a.
        drag(list, 0, 2);
        // Moving index 0 to index 2 shifts b and c up by one.
        assertEquals(List.of(b, c, a), paths(list));
        assertTrue(list.getChildAt(0).findViewById(R.id.delete_music).performClick());
        // The removal shows only once the main looper runs its queued work.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(c, a), paths(list));

        // With two files left, row 2 is the add-file row. It starts the picker for a result and
        // with no target class, so the picker returns its paths instead of opening a screen.
        assertTrue(list.getChildAt(2).findViewById(R.id.add_new_file).performClick());
        Intent add = shadowOf(join).getNextStartedActivityForResult().intent;
        assertNull(add.getSerializableExtra("ARG_TARGET_CLASS"));
        picker = Robolectric.buildActivity(MediaPickActivity.class, add).setup().get();
        picker.onMediaClicked(d.getPath());
        // Delivers the picker's result to the join screen, completing the for-result round trip.
        shadowOf(join).receiveResult(add, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> paths(list).size() == 3);
        assertEquals(List.of(c, a, d), paths(list));

        // Apply opens a save dialog; its done action starts the conversion screen that
        // runConversion drives.
        assertTrue(join.findViewById(R.id.apply).performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R$id.done_action).performClick());
        FFmpegProcess[] jobs = TestHost.runConversion(join);
        assertEquals(1, jobs.length);
        assertEquals(FFmpegProcess.Status.SUCCESS, jobs[0].status);
        String command = jobs[0].command.getCommand().toString();
        // The command lists its inputs in list order, so c's path comes before a's and a's before
        // d's.
        assertTrue(command.indexOf(c.getPath()) < command.indexOf(a.getPath()) && command.indexOf(a.getPath()) < command.indexOf(d.getPath()));
        // Both the job's planned total and the length read back from the output must be within 100
        // ms of 4500.
        assertEquals(4500, jobs[0].totalDurationInMs, 100);
        assertEquals(4500, duration(jobs[0]), 100);
    }

    @Test
    public void mixLastsAsLongAsTheLongestInput() {
        // Type 2 opens the mix screen, here with a 1 s and a 3 s tone.
        MixActivity mix = open(MixActivity.class, 2, tone("short.wav", 1), tone("long.wav", 3));
        assertEquals(mix.getString(R.string.multiple_mix_title), ((Toolbar) mix.findViewById(R.id.toolbar)).getTitle());
        assertEquals(mix.getString(R.string.multiple_mix_convert_btn), ((TextView) mix.findViewById(R.id.apply)).getText());
        assertTrue(mix.findViewById(R.id.apply).performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R$id.done_action).performClick());
        FFmpegProcess[] jobs = TestHost.runConversion(mix);
        assertEquals(FFmpegProcess.Status.SUCCESS, jobs[0].status);
        // The planned length is exactly the longer input's 3000 ms, not the 4000 a join would
        // give.
        assertEquals(3000, jobs[0].totalDurationInMs);
        assertEquals(3000, duration(jobs[0]), 100);
    }

    @Test
    public void oneFileNeitherDragsNorConverts() {
        JoinActivity join = open(JoinActivity.class, 1, tone("only.wav", 1));
        ListView list = join.findViewById(R.id.list);
        // With a single file the row refuses the long press, so nothing can be reordered.
        assertFalse(list.getChildAt(0).findViewById(R.id.root).performLongClick());
        // The dialog showing now is kept to prove that apply opens no new one.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(join.findViewById(R.id.apply).performClick());
        ShadowLooper.idleMainLooper();
        // With one file, apply only shows a hint toast: no new dialog, no conversion screen, and
        // the screen stays open.
        assertEquals(join.getString(R.string.join_mix_add_files_hint_msg), ShadowToast.getTextOfLatestToast());
        assertSame(info, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(join).getNextStartedActivity());
        assertFalse(join.isFinishing());
    }

    @Test
    public void filesWithoutAudioAreLeftOutAndNoneReadableIsAnError() throws Exception {
        // This is a one-second test-pattern video with no audio stream.
        File silentVideo = TestMedia.make(new File(tmp.getRoot(), "v.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=5");
        JoinActivity join = open(JoinActivity.class, 1, silentVideo, tone("a.wav", 1));
        // Leaving out the add-file row, one row remains: the video was dropped and only the tone
        // is listed.
        assertEquals(1, ((ListView) join.findViewById(R.id.list)).getCount() - 1);
        // No AlertDialog is on top, so dropping the video raised no error while another input was
        // readable.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // An empty file named .mp3, which cannot be read as media.
        File notAudio = tmp.newFile("notes.mp3");
        open(JoinActivity.class, 1, notAudio);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // The expected message is the plural resource's form for a count of 1.
        assertEquals(app.getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    /** The screen as the picker opens it with the picked files, once their info is read. */
    private <T extends AbsJoinMixActivity> T open(Class<T> screen, int type, File... files) {
        // The data list and ARG_RETURN_DATA mimic the picker's result; the tests pass type 1 for
        // join and 2 for mix.
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getPath());
        Intent picked = new Intent(app, screen).putExtra("ARG_MULTIPLE_TYPE", type)
                .putStringArrayListExtra("data", paths).putExtra("ARG_RETURN_DATA", true);
        T activity = Robolectric.buildActivity(screen, picked).setup().visible().get();
        // The wait ends when the latest dialog, the one shown while file info is read, has closed,
        // or when an AlertDialog reporting unreadable input has replaced it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return activity;
    }

    private long duration(FFmpegProcess job) {
        // Reads the output file's real length through the app's ffmpeg wrapper, not the job's
        // planned duration.
        return FmpegMgr.getInstance(app).getInfo(new ClipItem(job.outPath)).durationInMilli;
    }

    private File tone(String name, double seconds) {
        // Every tone is 44.1 kHz stereo.
        return TestMedia.tone(tmp.getRoot(), name, seconds, 44100, 2);
    }

    private static List<File> paths(ListView list) {
        List<File> paths = new ArrayList<>();
        // Stops before the last item, the add-file row.
        for (int i = 0; i < list.getCount() - 1; i++) {
            paths.add(new File(((JoinMixMusic) list.getItemAtPosition(i)).getPath()));
        }
        return paths;
    }

    /** Presses on a row, long-presses it and moves the finger row by row to another. */
    private static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from);
        // The touch lands at the row's vertical centre at x = 10, so the finger starts inside the
        // row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The long press must be handled, or the drag never starts.
        assertTrue(row.findViewById(R.id.root).performLongClick());
        // Each move is a quarter of a row. Going from 0 to 2 with 100 px rows gives a step of 25
        // and 4 * 2 + 2 = 10 moves, ending 250 px below the start.
        int step = Integer.signum(to - from) * row.getHeight() / 4;
        for (int i = 0; i < 4 * Math.abs(to - from) + 2; i++) {
            y += step;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
            // Runs the looper after each move so the list reacts before the next one.
            ShadowLooper.idleMainLooper();
        }
        // Lifting the finger drops the row at its current place.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
