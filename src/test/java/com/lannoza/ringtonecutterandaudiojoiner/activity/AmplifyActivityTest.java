/*
 * Drives the amplify screen under Robolectric against a real generated tone: the gain dial and
 * preset buttons set the shown percentage, a half-range preview is rendered and played, and saving
 * queues an ffmpeg job whose output is probed. Loudness is judged by the difference in ffmpeg's
 * mean volume between the source and each result, so the source's own level cancels out.
 * ShadowMediaPlayer is told the length of the two files it will be asked to play, and every player
 * it creates is recorded. A last test has three screens refuse a file with no audio.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static com.lannoza.ringtonecutterandaudiojoiner.activity.EditScreens.click;
import static com.lannoza.ringtonecutterandaudiojoiner.activity.EditScreens.meanVolume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.lannoza.ringtonecutterandaudiojoiner.MyApp;
import com.lannoza.ringtonecutterandaudiojoiner.R;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AmplifyActivityTest {
    /**
     * Holds the generated media; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File song;
    /**
     * Filled by the create listener set in setUp; the last entry is always the most recently
     * created player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(app);
        // A 3 s, 440 Hz stereo sine at a quarter of its amplitude, about −12 dB; the tests only
        // use level differences from it.
        song = TestMedia.make(new File(tmp.getRoot(), "song.mp3"), "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-af", "volume=0.25", "-ac", "2");
        // The shadow player must know each data source it is handed: the song as the plain path
        // pickOne sends, the preview as a file URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(preview())), new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Where the screen is expected to render its preview; the same path is registered in setUp and
     * probed after playback.
     */
    private File preview() {
        return new File(MyApp.getTempDir(app), "amplify_test.wav");
    }

    @Test
    public void dialAndPresetsSetTheGainThatPreviewAndSaveApply() {
        double level = meanVolume(song);
        AmplifyActivity screen = EditScreens.pickOne(AmplifyActivity.class, song);
        TextView gain = screen.findViewById(R.id.tv_gain_value);
        // The input is read asynchronously; 100 % shows once the screen is ready.
        waitFor(() -> "100.0%".equals(gain.getText().toString()));

        turnDial(screen.findViewById(R.id.circle_bar), 2.0f);
        assertEquals("200.0%", gain.getText().toString());
        AudioPreview preview = screen.findViewById(R.id.preview);
        EditScreens.halveRange(preview);
        click(preview.findViewById(R.id.audpreview_play_frame_layout));
        // Waits until the newest player is playing the rendered preview file, after which that
        // file is probed.
        waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED
                && players.get(players.size() - 1).getDataSource().equals(DataSource.toDataSource(app, Uri.fromFile(preview()))));
        ClipItem played = FmpegMgr.getInstance(app).getInfo(new ClipItem(preview().getPath()));
        // The render covers the chosen range plus 500 ms, within 60 ms: a 0 to 1500 ms range gives
        // about 2000 ms.
        assertEquals(preview.getEndSeek() - preview.getStartSeek() + 500, played.durationInMilli, 60);
        // Double the amplitude is 20·log10(2) ≈ 6.02 dB above the source.
        assertEquals(6.02, meanVolume(preview()) - level, 0.3);

        // The presets jump straight to fixed gains; the last one, 800 %, is the gain saved below.
        click(screen.findViewById(R.id.bt_silent));
        assertEquals("10.0%", gain.getText().toString());
        click(screen.findViewById(R.id.bt_normal));
        assertEquals("100.0%", gain.getText().toString());
        click(screen.findViewById(R.id.bt_max));
        assertEquals("800.0%", gain.getText().toString());

        // Apply opens the name dialog; accepting its suggested name queues the job that TestHost
        // then runs.
        click(screen.findViewById(R.id.btn_amplify));
        EditScreens.acceptSaveDialog();
        FFmpegProcess[] jobs = TestHost.runConversion(screen);
        assertEquals(FFmpegProcess.Status.SUCCESS, jobs[0].status);
        File out = new File(jobs[0].outPath);
        assertEquals("mp3", FmpegMgr.getInstance(app).getInfo(new ClipItem(out.getPath())).audioCodec);
        // 800 % is +18.06 dB; libmp3lame loses about half a dB on so quiet a tone
        assertTrue(jobs[0].command.getCommand().contains("volume=8.0"));
        assertEquals(18.06, meanVolume(out) - level, 0.6);
    }

    @Test
    public void unchangedVolumeIsNotSaved() {
        AmplifyActivity screen = EditScreens.pickOne(AmplifyActivity.class, song);
        TextView gain = screen.findViewById(R.id.tv_gain_value);
        waitFor(() -> "100.0%".equals(gain.getText().toString()));
        click(screen.findViewById(R.id.btn_amplify));
        assertEquals(app.getString(R.string.no_change_in_volume_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPickWithoutAudioShowsTheReadErrorAndEndsEachScreen() {
        File video = TestMedia.make(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10");
        Intent fromAmplify = new Intent(app, EqualizerActivity.class).setData(Uri.parse(video.getPath()));
        // Suppliers defer each start until the previous screen's dialog has been handled, so
        // getLatestDialog refers to the current screen.
        List<Supplier<Activity>> screens = Arrays.asList(() -> EditScreens.pickOne(AmplifyActivity.class, video),
                () -> Robolectric.buildActivity(EqualizerActivity.class, fromAmplify).setup().get(),
                () -> EditScreens.pickMany(video));
        for (Supplier<Activity> start : screens) {
            Activity screen = start.get();
            // The read runs after setup returns, so the dialog appears later.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1),
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            click(error.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(screen.isFinishing());
        }
    }

    /** Drags the dial as a finger would, from where it reads 100 % to where it reads the gain. */
    private static void turnDial(View dial, float gain) {
        // Both points come from dialPoint, so the drag starts exactly where the dial reads 100 %.
        float[] from = dialPoint(dial, 1f), to = dialPoint(dial, gain);
        EditScreens.drag(dial, from[0], from[1], to[0], to[1]);
    }

    /**
     * Maps a gain from 0.1 to 8.0 linearly onto a 290° arc starting at 130°, with y growing
     * downward: 1.0 gives about 163.0°, 2.0 about 199.7°, 8.0 gives 420°, that is 60°.
     */
    private static float[] dialPoint(View dial, float gain) {
        double angle = Math.toRadians(130 + 290 * (gain - 0.1) / 7.9);
        // A quarter of the shorter side puts the point halfway between centre and edge; the result
        // is relative to the view's top-left, as drag expects.
        float r = Math.min(dial.getWidth(), dial.getHeight()) / 4f;
        return new float[]{dial.getWidth() / 2 + (float) (r * Math.cos(angle)), dial.getHeight() / 2 + (float) (r * Math.sin(angle))};
    }
}
