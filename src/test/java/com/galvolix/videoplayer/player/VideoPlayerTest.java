/*
 * Tests the VideoPlayer activity launched as callers launch it: open() lets VideoPlayer.play start
 * an intent from a plain AppCompatActivity, captures that intent and builds VideoPlayer from it.
 * The shadow VideoView never prepares by itself, so prepared() sets a 2000 ms duration and calls
 * the stored OnPreparedListener, after which the controller shows time and icon state. Failures
 * are reached through a non-video file type, the view's OnErrorListener, or intents with unusable
 * or missing data. shownThenClosed reads the latest AlertDialog's message, clicks the given button
 * and checks the activity is finishing.
 */
package com.galvolix.videoplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.videoplayer.R;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File clip() {
        TestMedia.useStubFfmpeg(RuntimeEnvironment.getApplication());
        // The lavfi testsrc input makes a 2 s, 160x120, 10 frames per second clip; useStubFfmpeg
        // is called first.
        return TestMedia.make(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10");
    }

    /** Opens the player as the picker does, with the intent VideoPlayer.play starts. */
    private static ActivityController<VideoPlayer> open(File video, String title) {
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoPlayer.play(caller, video.getPath(), title, false);
        // play only starts an activity, so the intent is taken from the caller's shadow.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup();
    }

    /** The video view's player has read the file: 2 s long. */
    private static ShadowVideoView prepared(VideoPlayer player) {
        ShadowVideoView video = shadowOf((EnhancedVideoView) player.findViewById(R.id.videoView));
        video.setDuration(2000);
        // The listener gets no MediaPlayer; idling then runs the UI updates it posts.
        video.getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    private static int iconOf(VideoPlayer player) {
        // Returns the resource id behind the pause button's drawable.
        return shadowOf(((ImageButton) player.findViewById(R.id.vp_pause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsAndPausesThroughItsController() {
        File clip = clip();
        VideoPlayer player = open(clip, "My clip").get();
        EnhancedVideoView videoView = player.findViewById(R.id.videoView);
        // The file path reaches the video view as a file Uri.
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(videoView).getVideoURIString());
        assertEquals("My clip", player.getToolBar().getTitle().toString());

        prepared(player);
        assertTrue(videoView.isPlaying());
        // The 2000 ms duration is shown as "00:02".
        assertEquals("00:02", ((TextView) player.findViewById(R.id.vp_time_total)).getText().toString());
        assertEquals(R.drawable.vp_ic_pause, iconOf(player));

        player.findViewById(R.id.vp_pause).performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(R.drawable.vp_ic_play, iconOf(player));
        // A second click resumes playback.
        player.findViewById(R.id.vp_pause).performClick();
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void seekedPausedVideoStaysPausedThereAfterStop() {
        ActivityController<VideoPlayer> controller = open(clip(), "My clip");
        VideoPlayer player = controller.get();
        ShadowVideoView video = prepared(player);
        // The user taps the middle of the controller's seek bar, then pauses.
        SeekBar seekBar = player.findViewById(R.id.vp_seek_bar);
        // The middle of the track maps to half of 2000 ms, so 1000, checked with 50 ms tolerance.
        float x = seekBar.getPaddingLeft() + 0.5f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        assertEquals(1000, player.mVideoView.getCurrentPosition(), 50);
        assertEquals("00:01", ((TextView) player.findViewById(R.id.vp_time_current)).getText().toString());
        player.findViewById(R.id.vp_pause).performClick();

        // After stop and start the view is prepared again; the player must keep the 1000 ms
        // position, stay paused and show the play icon.
        controller.stop().start();
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(player.mVideoView.isPlaying());
        assertEquals(1000, player.mVideoView.getCurrentPosition(), 50);
        assertEquals(R.drawable.vp_ic_play, iconOf(player));
    }

    /** The dialog shows the message; its button closes the player. */
    private static void shownThenClosed(VideoPlayer player, int messageId, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(messageId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The chosen button must finish the activity once the looper has run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /** The error dialog shows; "No" closes the player. */
    private static void errorShownThenClosed(VideoPlayer player) {
        shownThenClosed(player, R.string.vp_error_playing_video_message, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void unplayableVideoShowsErrorAndCloses() throws IOException {
        // Not a video by its type.
        File notes = tmp.newFile("notes.txt");
        VideoPlayer player = open(notes, "notes").get();
        assertNull(shadowOf(player.mVideoView).getVideoURIString());
        errorShownThenClosed(player);

        // A video file the player fails on.
        player = open(clip(), "My clip").get();
        // Calls the view's error listener directly, as a playback failure would.
        shadowOf(player.mVideoView).getOnErrorListener().onError(null, 1, 0);
        errorShownThenClosed(player);

        // A content link with no file behind it: OK, which offers other players, closes too.
        player = Robolectric.buildActivity(VideoPlayer.class, new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .setData(Uri.parse("content://com.example.gone/video/1"))).setup().get();
        shownThenClosed(player, R.string.vp_error_playing_video_message, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void noVideoShowsUnableMessageAndOkCloses() {
        // An intent with no data gives the unable message rather than the error one.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)).setup().get();
        shownThenClosed(player, R.string.vp_unable_playing_video, AlertDialog.BUTTON_POSITIVE);
    }
}
