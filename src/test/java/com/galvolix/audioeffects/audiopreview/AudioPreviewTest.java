/*
 * Checks the play control of the pitch editor's preview. FFmpeg is stubbed, and ShadowMediaPlayer
 * is given set durations for both the source and the expected effect output. Pressing play must
 * render the pitch effect into effect_test.wav under the app's files folder and start a player on
 * that file. Players are collected in creation order through a create listener, so the test
 * inspects the newest one, and pausing the editor must pause it.
 */
package com.galvolix.audioeffects.audiopreview;

import static org.junit.Assert.assertEquals;
import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;

import android.app.Application;
import android.net.Uri;
import android.widget.EditText;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.activity.EffectBaseActivity;
import com.galvolix.audioeffects.effects.activity.PitchEffectActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playRunsTheEffectOverTheRangeAndPlaysTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMedia.useStubFfmpeg(app);
        // The editors keep the first files folder they see: let them take this test's one.
        Field tempDir = EffectBaseActivity.class.getDeclaredField("TEMP_DIR");
        tempDir.setAccessible(true);
        // Clearing the static TEMP_DIR through reflection must happen before the editor is built,
        // or it would keep a folder from another test.
        tempDir.set(null, null);
        File song = TestMedia.tone(tmp.getRoot(), "song.wav", 3, 44100, 1);
        // Its file Uri must match the one registered below, or the shadow player would have no
        // media info for it.
        File out = new File(app.getFilesDir(), ".audeffects/effect_test.wav");
        DataSource main = DataSource.toDataSource(app, Uri.parse(song.getPath()));
        DataSource result = DataSource.toDataSource(app, Uri.fromFile(out));
        ShadowMediaPlayer.addMediaInfo(main, new ShadowMediaPlayer.MediaInfo(3000, 0));
        // MediaInfo takes a duration in ms and a preparation delay: 3000 ms for the source, 5500
        // ms for the rendered file.
        ShadowMediaPlayer.addMediaInfo(result, new ShadowMediaPlayer.MediaInfo(5500, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player's shadow is appended in creation order, so the last entry is the newest
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The pitch editor passes no total duration: the preview takes the player's.
        ActivityController<PitchEffectActivity> controller = Robolectric.buildActivity(PitchEffectActivity.class,
                PitchEffectActivity.getStartIntent(app, song.getPath(), 44.1f, 44.1f, true)).setup();
        PitchEffectActivity editor = controller.get();
        ShadowLooper.idleMainLooper();
        EditText pitch = editor.findViewById(R.id.pitch_value);
        pitch.requestFocus();
        pitch.setText("24");
        AudioPreview preview = editor.findViewById(R.id.audio_preview);
        // With no total duration passed, the end seek equals the 3000 ms registered for the
        // source.
        assertEquals(3000, preview.getEndSeek());

        preview.findViewById(R.id.audpreview_play_frame_layout).performClick();
        // Polls for up to 20 s until the newest player is on the result file and started.
        waitFor(20000, () -> {
            ShadowMediaPlayer last = players.get(players.size() - 1);
            return last.getDataSource().equals(result) && last.getState() == ShadowMediaPlayer.State.STARTED;
        });
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(result, player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // 3 s of 44.1 kHz audio played at 24 kHz: the pitch filter ran over the whole range.
        ClipItem made = FmpegMgr.getInstance(app).getInfo(new ClipItem(out.getPath()));
        assertEquals("24000 hz", made.audioFrequency);
        // 3 s × 44100 / 24000 ≈ 5.5125 s, so about 5512 ms, within 50 ms.
        assertEquals(5512, made.durationInMilli, 50);

        controller.pause();
        // Pausing the activity must pause the preview's active player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    }
}
