/*
 * Robolectric tests drive the equalizer screen through to a saved file. One test picks a generated
 * tone, reaches the equalizer from the amplify screen, and picks a preset. It then drags the last
 * band and plays the preview before saving, and checks the FFmpeg command and the output file. The
 * other test opens the screen directly on a low-rate tone and checks which bands reach the
 * command. The create listener added in setUp records every media player, so a test can check the
 * newest one.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static com.lannoza.ringtonecutterandaudiojoiner.activity.EditScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A phone wide enough to show all ten bands.
@Config(qualifiers = "w411dp-h914dp")
public class EqualizerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Filled in creation order by the listener in setUp, so the last element is the most recently
     * created player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(app);
        // Each MediaPlayer created anywhere in the test adds its shadow here, which is how the
        // preview's player is found later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void presetAndMovedBandArePreviewedAndSavedUpToHalfTheSampleRate() {
        // A three-second tone at 44100 Hz; half of that is 22050 Hz, above 16 kHz, so all ten
        // bands are expected in the command.
        File song = TestMedia.tone(tmp.getRoot(), "song.mp3", 3, 44100, 2);
        File preview = new File(MyApp.getTempDir(app), "equalize_test.wav");
        // ShadowMediaPlayer needs media info registered for each data source it is given; both the
        // song and the preview file get a 3000 ms entry up front.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        DataSource played = DataSource.toDataSource(app, Uri.fromFile(preview));
        ShadowMediaPlayer.addMediaInfo(played, new ShadowMediaPlayer.MediaInfo(3000, 0));
        AmplifyActivity amplify = EditScreens.pickOne(AmplifyActivity.class, song);
        TextView gain = amplify.findViewById(R.id.tv_gain_value);
        // An empty gain label means the amplify screen has not finished loading, so the click
        // waits for it.
        waitFor(() -> gain.getText().length() > 0);
        click(amplify.findViewById(R.id.audio_equalize));
        Intent intent = shadowOf(amplify).getNextStartedActivity();
        // The equalizer is built from the exact intent the amplify screen started, so it receives
        // the same song.
        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        AudioPreview audioPreview = screen.findViewById(R.id.preview);
        waitFor(() -> audioPreview.getEndSeek() > 0);

        Spinner presets = screen.findViewById(R.id.spinner_equalizer_presets);
        // Position 13 is the Rock preset, as the assertion below confirms.
        presets.setSelection(13);
        ShadowLooper.idleMainLooper();
        ViewGroup bands = screen.findViewById(R.id.equalizer_bands);
        ViewGroup band = (ViewGroup) bands.getChildAt(9);
        int[] at = new int[2];
        band.getLocationInWindow(at);
        // The tenth band's right edge must lie inside the window, which is what the wide-screen
        // qualifier on the class is for.
        assertTrue(at[0] + band.getWidth() <= screen.getWindow().getDecorView().getWidth());
        TextView value = band.findViewById(R.id.equalizer_value);
        assertEquals("Rock", presets.getSelectedItem());
        assertEquals("11.2 dB", value.getText().toString());
        // the 16 kHz band's thumb dragged from +11.2 dB (progress 312 of 400) down to -10 dB
        View seek = band.findViewById(R.id.equalizer_seek);
        float h = seek.getHeight();
        // The thumb starts at progress 312, which is 88/400 of the height from the top. It ends at
        // 300/400, progress 100. Both labels fit gain = (progress − 200) / 10: 312 gives 11.2 and
        // 100 gives -10.0.
        EditScreens.drag(seek, seek.getWidth() / 2f, h * (400 - 312) / 400f, seek.getWidth() / 2f, h * 300 / 400f);
        assertEquals("-10.0 dB", value.getText().toString());
        // Moving any band by hand switches the preset spinner to New.
        assertEquals("New", presets.getSelectedItem());

        click(audioPreview.findViewById(R.id.audpreview_play_frame_layout));
        // Playback counts only once the newest player has started and holds the equalized preview
        // file, not the original song.
        waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED
                && players.get(players.size() - 1).getDataSource().equals(played));
        // The preview must keep the song's 3000 ms length, within 60 ms.
        assertEquals(3000, FmpegMgr.getInstance(app).getInfo(new ClipItem(preview.getPath())).durationInMilli, 60);

        click(screen.findViewById(R.id.btn_amplify));
        EditScreens.acceptSaveDialog();
        FFmpegProcess[] jobs = TestHost.runConversion(screen);
        assertEquals(FFmpegProcess.Status.SUCCESS, jobs[0].status);
        String command = jobs[0].command.getCommand().toString();
        assertTrue(command, command.contains("volume=5.0dB,equalizer=31.0:width_type=o:width=1:g=8.0,"));
        // Splitting on the filter name yields one more piece than there are matches, so 11 pieces
        // means exactly ten bands.
        assertEquals(11, command.split("equalizer=").length);
        assertTrue(command, command.contains(",equalizer=16000.0:width_type=o:width=1:g=-10.0,"));
        ClipItem out = FmpegMgr.getInstance(app).getInfo(new ClipItem(jobs[0].outPath));
        assertEquals("mp3", out.audioCodec);
        assertEquals(3000, out.durationInMilli, 60);
    }

    @Test
    public void bandsFromHalfTheSampleRateUpAreLeftOut() {
        // A 22050 Hz tone: half is 11025 Hz, so the 16 kHz band must be dropped and 8 kHz becomes
        // the last band.
        File song = TestMedia.tone(tmp.getRoot(), "low.mp3", 1, 22050, 1);
        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class,
                new Intent(app, EqualizerActivity.class).setData(Uri.parse(song.getPath()))).setup().get();
        AudioPreview audioPreview = screen.findViewById(R.id.preview);
        waitFor(() -> audioPreview.getEndSeek() > 0);
        click(screen.findViewById(R.id.btn_amplify));
        EditScreens.acceptSaveDialog();
        // The queued job is only inspected, not run.
        String command = EditScreens.queued(screen)[0].command.getCommand().toString();
        // The 8 kHz band directly followed by the codec option shows it is the final filter.
        assertTrue(command, command.contains(",equalizer=8000.0:width_type=o:width=1:g=0.0, -acodec"));
        assertFalse(command, command.contains("equalizer=16000.0"));
    }
}
