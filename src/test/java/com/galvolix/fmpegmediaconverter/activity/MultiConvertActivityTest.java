/*
 * Runs real ffmpeg batches through MultiConvertActivity and MultiConvertService under Robolectric.
 * Each test builds WAV to MP3 jobs, opens the screen with its start intent, registers a callback,
 * then starts the service from the intent the screen sent; the callback must be registered after
 * the screen so it reads the title and percent the screen has just shown. The tests cover jobs run
 * one after another into a report, failed and cancelled jobs, a ten-job cap with progress capped
 * at 100, and a disk-full error with beep and vibration while the screen is stopped. report waits
 * for the screen to finish and opens the report it started.
 */
package com.galvolix.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess.Status;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A phone tall enough to show the rows below the progress area and the banner space.
@Config(qualifiers = "w411dp-h914dp")
public class MultiConvertActivityTest {
    /**
     * The folder passed with each job; the first test shows finished files land in Music/ followed
     * by this folder.
     */
    private static final String DIR = "RingtoneCutterandJoiner/Audio Convert";
    /**
     * The colour of the status square for a failed or cancelled job.
     */
    private static final int RED = Color.parseColor("#E74C3C");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ActivityController<MultiConvertActivity> screen;
    private MultiConvertActivity activity;
    /**
     * Kept so that later intents, such as a cancel, reach the same running service.
     */
    private ServiceController<MultiConvertService> service;
    /** Title and percent the screen showed at each progress report, and at each finished job. */
    private final List<String> progress = new ArrayList<>();
    private final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(app);
    }

    @Test
    public void convertsBatchOneAfterAnotherAndOpensReport() {
        MultiConvertActivity.ProcessBuilder batch = MultiConvertActivity.ProcessBuilder.obtain();
        // The declared durations, 2000 and 3000 ms, match the tones' lengths, so each job's
        // progress ends at 100%.
        add(batch, TestMedia.tone(tmp.getRoot(), "a.wav", 2, 44100, 2), "a", 2000, false);
        add(batch, TestMedia.tone(tmp.getRoot(), "b.wav", 3, 22050, 1), "b", 3000, false);
        start(batch);

        ConvertReportActivity report = report();
        // Both jobs show 100% when they finish, in order, which shows the jobs ran one after
        // another.
        assertEquals("[a.mp3 100%, b.mp3 100%]", finished.toString());
        File dir = new File(Environment.getExternalStorageDirectory(), "Music/" + DIR);
        FFmpegProcess[] listed = listed(report);
        assertEquals(2, listed.length);
        String[] names = {"a.mp3", "b.mp3"};
        for (int i = 0; i < 2; i++) {
            assertEquals(Status.SUCCESS, listed[i].status);
            assertEquals(names[i], ((TextView) row(report, i).findViewById(R.id.process_title)).getText().toString());
            // The service writes where MediaStore reserved the name, not in the app's media dir.
            assertEquals(new File(dir, names[i]).getPath(), listed[i].outPath);
            // Each output is measured from the file itself: 2000 ms for a and 3000 ms for b,
            // within 100 ms.
            assertEquals(2000 + 1000 * i, FmpegMgr.getInstance(app).getInfo(new ClipItem(listed[i].outPath)).durationInMilli, 100);
            // Nothing is left at the media dir path the job was built with.
            assertFalse(new File(mediaDir(), names[i]).exists());
        }
    }

    @Test
    public void failedInputAndCancelledJobEndInTheListAndReport() throws Exception {
        File notMedia = tmp.newFile("notes.wav");
        // A .wav name with text inside, so ffmpeg fails to read it and the job ends as FAIL.
        Files.write(notMedia.toPath(), "not audio".getBytes());
        MultiConvertActivity.ProcessBuilder batch = MultiConvertActivity.ProcessBuilder.obtain();
        add(batch, notMedia, "notes", 1000, false);
        add(batch, TestMedia.tone(tmp.getRoot(), "good.wav", 1, 44100, 1), "good", 1000, false);
        // A 60-second tone read with -re takes about a minute, which leaves time to cancel it
        // while it runs.
        add(batch, TestMedia.tone(tmp.getRoot(), "slow.wav", 60, 8000, 1), "slow", 60000, true);
        // The start time lets the test prove later that cancelling stopped ffmpeg early.
        long started = System.currentTimeMillis();
        start(batch);

        ListView list = activity.findViewById(R.id.list);
        // Cancelled once the screen shows the slow job's progress, as a user sees it running.
        waitFor(() -> list.getChildCount() == 3 && progress.toString().contains("slow.mp3 "));
        assertEquals(Status.RUNNING, ((FFmpegProcess) list.getItemAtPosition(2)).status);
        assertEquals(Status.FAIL, ((FFmpegProcess) list.getItemAtPosition(0)).status);
        // A failed row hides its action buttons.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.process_actions).getVisibility());
        assertEquals(RED, iconColour(list.getChildAt(0)));
        assertEquals(Status.SUCCESS, ((FFmpegProcess) list.getItemAtPosition(1)).status);
        // isShown requires the button and all its ancestors to be visible.
        assertTrue(list.getChildAt(1).findViewById(R.id.btn_open).isShown());
        assertTrue(list.getChildAt(2).findViewById(R.id.btn_cancel).performClick());
        // The cancel click only records an intent for the service; forwarding it to the same
        // controller makes the running service handle it.
        forwardServiceIntent();
        assertEquals(Status.CANCEL, ((FFmpegProcess) list.getItemAtPosition(2)).status);

        ConvertReportActivity report = report();
        // ffmpeg was stopped: reading the slow input at its pace would take a minute.
        assertTrue(System.currentTimeMillis() - started < 40000);
        FFmpegProcess[] listed = listed(report);
        assertEquals(Status.FAIL, listed[0].status);
        assertEquals(Status.SUCCESS, listed[1].status);
        assertEquals(Status.CANCEL, listed[2].status);
        // The cancelled job's partial output is removed.
        assertFalse(new File(listed[2].outPath).exists());
        int[] actions = {View.GONE, View.VISIBLE, View.GONE};
        // Green, #16A085, marks the successful job.
        int[] colours = {RED, Color.parseColor("#16A085"), RED};
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], row(report, i).findViewById(R.id.process_actions).getVisibility());
            assertEquals(colours[i], iconColour(row(report, i)));
        }
    }

    @Test
    public void batchHoldsTenJobsAndProgressIsTimeOverDurationCappedAt100() {
        File wav = TestMedia.tone(tmp.getRoot(), "in.wav", 2, 8000, 1);
        File small = TestMedia.tone(tmp.getRoot(), "small.wav", 0.5, 8000, 1);
        MultiConvertActivity.ProcessBuilder batch = MultiConvertActivity.ProcessBuilder.obtain();
        // Both jobs read the same 2-second input in real time. twice declares 4000 ms, so time
        // over duration reaches about 50%. half declares 1000 ms, so the ratio passes 100 and must
        // be shown capped at 100%.
        add(batch, wav, "twice", 4000, true);
        add(batch, wav, "half", 1000, true);
        // Two jobs plus nine makes eleven. Only ten are kept, with a toast naming the limit, so
        // the last entry is n7: twice, half, then n0 to n7.
        for (int i = 0; i < 9; i++) add(batch, small, "n" + i, 500, false);
        start(batch);

        assertEquals(app.getString(R.string.fmc_multi_max_processing_msg, 10), ShadowToast.getTextOfLatestToast());
        FFmpegProcess[] listed = listed(report());
        assertEquals(10, listed.length);
        assertEquals("n7.mp3", listed[9].processTitle);
        int twice = 0;
        for (String shown : progress) {
            if (shown.startsWith("twice.mp3 ")) {
                twice++;
                // "twice.mp3 " is 10 characters, and the trailing percent sign is dropped, so
                // "twice.mp3 37%" parses as 37.
                assertTrue(shown, Integer.parseInt(shown.substring(10, shown.length() - 1)) <= 50);
            }
        }
        // At least one report for twice must have arrived, or the cap check above would prove
        // nothing.
        assertTrue(twice > 0);
        assertTrue(progress.toString(), progress.contains("half.mp3 100%"));
    }

    @Test
    public void noSpaceLeftGetsItsOwnStatusAndAnUnseenBatchEndsWithBeepAndVibration() throws Exception {
        File wav = TestMedia.tone(tmp.getRoot(), "in.wav", 1, 44100, 1);
        // A full disk: /dev/full refuses every write with "No space left on device". The service
        // deletes a failed output, here only the link.
        File full = Files.createSymbolicLink(new File(tmp.getRoot(), "full.wav").toPath(), new File("/dev/full").toPath()).toFile();
        Command command = new Command.Builder().startCommand().addCommand("-i", wav.getPath())
                .finishCommand(full.getPath(), true).build();
        open(MultiConvertActivity.getStartIntent(app, null, com.lannoza.ringtonecutterandaudiojoiner.R.drawable.ic_notification,
                null, null, FFmpegProcess.create(command, full.getPath(), 1000)));
        // Pausing and stopping the screen leaves the batch unseen, which is the case that ends
        // with a beep and vibration.
        screen.pause().stop();
        startService();
        // Polls until the service has finished its single job.
        waitFor(() -> !MultiConvertService.isRunning());
        // Exactly one tone is played for the batch.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        ListView list = activity.findViewById(R.id.list);
        assertEquals(Status.NO_LEFT_SPACE_ERROR, ((FFmpegProcess) list.getItemAtPosition(0)).status);
        TextView status = list.getChildAt(0).findViewById(R.id.txt_finish_process_status);
        assertTrue(status.isShown());
        assertEquals(app.getString(R.string.fmc_multi_process_no_left_space), status.getText().toString());
        // The screen stays open, so the failed row can be read from its list.
        assertFalse(activity.isFinishing());
    }

    /** The output path ConvertActivity gives a job: the first external media dir. */
    private String out(String name) {
        return new File(mediaDir(), name + ".mp3").getPath();
    }

    private File mediaDir() {
        return new File(app.getExternalMediaDirs()[0], DIR);
    }

    /** A WAV to MP3 job as ConvertActivity builds it; at its own pace, ffmpeg reads the input in real time. */
    private void add(MultiConvertActivity.ProcessBuilder batch, File in, String name, int durationMs, boolean atOwnPace) {
        // -re is added before -i because it is an input option that applies to the input that
        // follows it.
        Command.Builder command = new Command.Builder().startCommand();
        if (atOwnPace) command.addOption("-re");
        // -vn drops any video stream, and the audio is encoded with libmp3lame at 128 kbit/s.
        command.addCommand("-i", in.getPath()).addOption("-vn").addCommand("-acodec", "libmp3lame")
                .addCommand("-b:a", "128k").finishCommand(out(name), true);
        // durationMs is the length that progress is measured against, as the cap test shows.
        batch.addCompatFfmpegProcess(command.build(), out(name), durationMs, DIR);
    }

    /** Starts the screen as BaseEditActivity.convert does, and the service as the host would. */
    private void start(MultiConvertActivity.ProcessBuilder batch) {
        start(MultiConvertActivity.getStartIntent(app, null, com.lannoza.ringtonecutterandaudiojoiner.R.drawable.ic_notification,
                "banner", "interstitial", batch));
    }

    private void start(Intent intent) {
        open(intent);
        startService();
    }

    private void open(Intent intent) {
        // setup runs create through resume, during which the screen starts the service intent that
        // startService later picks up.
        screen = Robolectric.buildActivity(MultiConvertActivity.class, intent).setup();
        activity = screen.get();
        final TextView title = activity.findViewById(R.id.running_process_title);
        final TextView percent = activity.findViewById(R.id.percent);
        // Registered after the screen, so it reads what the screen has just shown.
        MultiConvertService.register(new Callbacks() {
            @Override
            public void updateProgress(FFmpegProcess process, int p) {
                // Records entries such as "a.mp3 100%", formed from the title and percent text
                // shown at that moment.
                progress.add(title.getText() + " " + percent.getText());
            }

            @Override
            public void onFinishProcess(FFmpegProcess p) {
                finished.add(title.getText() + " " + percent.getText());
            }
        });
    }

    private void startService() {
        Intent convert = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service by itself, so the service is built from the
        // recorded intent and given start id 1.
        service = Robolectric.buildService(MultiConvertService.class, convert).create().startCommand(0, 1);
    }

    private void forwardServiceIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The forwarded intent goes to the service already running, with the next start id, 2.
        service.withIntent(intent).startCommand(0, 2);
    }

    /** The report the screen opened when the batch ended. */
    private ConvertReportActivity report() {
        // The screen finishes when the batch ends, and the activity it started just before is the
        // report.
        waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConvertReportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConvertReportActivity.class, intent).setup().get();
    }

    private static FFmpegProcess[] listed(ConvertReportActivity report) {
        RecyclerView list = report.findViewById(R.id.recycler_view);
        Parcelable[] processes = report.getIntent().getParcelableArrayExtra("ff_processes");
        assertEquals(processes.length, list.getAdapter().getItemCount());
        // copyOf with an array type turns the Parcelable[] into FFmpegProcess[] and throws
        // ArrayStoreException if any element is not an FFmpegProcess.
        return Arrays.copyOf(processes, processes.length, FFmpegProcess[].class);
    }

    /** The status square beside a job: red for failed or cancelled, green for done. */
    private static int iconColour(View row) {
        // The cast assumes the status square's background is a plain ColorDrawable.
        return ((ColorDrawable) row.findViewById(R.id.icon_container).getBackground()).getColor();
    }

    private static View row(ConvertReportActivity report, int position) {
        RecyclerView list = report.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Empty bodies for the callbacks the tests ignore, so each anonymous subclass supplies only
     * updateProgress and onFinishProcess.
     */
    private abstract static class Callbacks implements MultiConvertService.MultiConvertCallBack {
        public void onMigratingProcess(FFmpegProcess p) {}
        public void onMigrateDoneProcess(FFmpegProcess p) {}
        public void onStart(List processes) {}
        public void onEnd(Exception error, List processes) {}
        public void onStartProcess(FFmpegProcess done, FFmpegProcess next) {}
        public void onCancelProcess(FFmpegProcess p) {}
        public void onNewListAdded(List processes) {}
    }
}
