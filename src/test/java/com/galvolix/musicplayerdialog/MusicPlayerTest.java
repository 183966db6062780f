/*
 * Robolectric tests for the MusicPlayer dialog. setUp makes song.mp3, adds it to MediaStore with
 * title "Morning Tone" and artist "Test Band", and builds an AppCompatActivity host. A
 * ShadowMediaPlayer create listener captures whichever MediaPlayer the dialog builds, so tests can
 * check playback directly. Each test registers media info or an exception for the file's data
 * source before calling open(), because the shadow player answers preparation from that registry.
 * Storage permission is either granted up front or delivered as a PermissionsRequestActivity
 * result, to cover both the details and the closing paths.
 */
package com.galvolix.musicplayerdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.lannoza.ringtonecutterandaudiojoiner.MediaStoreStandIn;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppCompatActivity activity;
    private File song;
    /**
     * Written by the create listener set in setUp and holds the last MediaPlayer created, so after
     * open() it is the dialog's player.
     */
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        // Both TestMedia setup calls run before any media file is generated for the test.
        TestMedia.useStubFfmpeg(RuntimeEnvironment.getApplication());
        TestMedia.forgetFileProviderRoots();
        // Generates song.mp3 in the temporary folder; the MediaStore row below gives it 3000 ms,
        // matching the MediaInfo(3000, 0) the tests register.
        song = TestMedia.tone(tmp.getRoot(), "song.mp3", 3, 44100, 1);
        MediaStoreStandIn.install();
        // The row's title and artist are what the dialog shows once storage is readable; without
        // permission the title falls back to the file name "song", as the second test checks.
        MediaStoreStandIn.add(RuntimeEnvironment.getApplication().getContentResolver(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "Morning Tone", "Test Band", 3000, 5);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Must be set before open(), otherwise no player is captured and mediaPlayer stays null.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
    }

    /**
     * With the storage group granted, the player reads MediaStore details at once instead of
     * starting PermissionsRequestActivity.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
    }

    /**
     * Idles the main looper so work posted by play, such as showing the dialog, runs before the
     * test inspects it.
     */
    private MusicPlayer open() {
        MusicPlayer player = MusicPlayer.play(activity, song.getPath(), false);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * Returns the resource id the play icon's drawable was created from, so tests compare with
     * R$drawable ids rather than drawable objects.
     */
    private static int iconOf(MusicPlayer player) {
        ImageView icon = player.getView().findViewById(R$id.play_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewPlaysPausesAndSeeks() {
        grantStorage();
        // The registered 3000 ms duration is what the dialog reads for the seek bar, hence max
        // 3000 below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MusicPlayer player = open();

        assertTrue(player.getDialog().isShowing());
        assertEquals("Morning Tone", ((TextView) player.getView().findViewById(R$id.title)).getText().toString());
        assertEquals("Test Band", ((TextView) player.getView().findViewById(R$id.artist)).getText().toString());
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(R$drawable.mp_ic_pause, iconOf(player));
        SeekBar seekBar = player.getView().findViewById(R$id.seek_bar);
        assertEquals(3000, seekBar.getMax());
        // Advancing the clock by 1 s lets the progress updates run; the check uses >= 900 to allow
        // for update-interval slack.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(seekBar.getProgress() >= 900);

        // Clicking play while playing pauses and swaps the icon to the play drawable.
        player.getView().findViewById(R$id.play).performClick();
        assertFalse(mediaPlayer.isPlaying());
        assertEquals(R$drawable.mp_ic_play, iconOf(player));

        // The user taps the seek bar at 70%.
        float x = seekBar.getPaddingLeft() + 0.7f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With max 3000, a tap at 70% of the track gives progress 2100, which becomes the player's
        // position; 50 ms tolerance absorbs pixel rounding.
        assertEquals(2100, mediaPlayer.getCurrentPosition(), 50);
        // 2100 ms is shown as whole seconds, so "00:02".
        assertEquals("00:02", ((TextView) player.getView().findViewById(R$id.time_progress)).getText().toString());
    }

    @Test
    public void asksForStorageThenShowsDetailsOrCloses() {
        // Registered before open() so the file can start playing while permission is still
        // pending.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Refused: the player closes.
        MusicPlayer player = open();
        // Without permission, the player starts PermissionsRequestActivity for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionsRequestActivity.class.getName(), request.intent.getComponent().getClassName());
        // A cancelled result removes the player fragment.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isAdded());

        // Granted: the MediaStore details show and the same player plays on.
        player = open();
        TextView title = player.getView().findViewById(R$id.title);
        assertEquals("song", title.getText().toString());
        // Kept so that, after permission arrives, the test can check the details refresh reuses
        // this MediaPlayer rather than making a new one.
        MediaPlayer playing = mediaPlayer;
        assertTrue(playing.isPlaying());
        // Permission is granted before RESULT_OK arrives so the app state matches what the request
        // screen would leave.
        grantStorage();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Tone", title.getText().toString());
        assertSame(playing, mediaPlayer);
        assertTrue(playing.isPlaying());
    }

    @Test
    public void unplayableFileClosesWithMessage() {
        grantStorage();
        // addException makes setting this data source throw, so the file cannot be played and the
        // player removes itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.fromFile(song)), new IOException("bad data"));
        MusicPlayer player = open();
        assertFalse(player.isAdded());
        String message = activity.getString(R$string.mp_error_playing_music_message);
        // The error dialog offers other players through the app's FileProvider; where the manifest
        // has none yet, the same message comes as a toast.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(message, shown instanceof AlertDialog && shown.isShowing()
                ? ((TextView) shown.findViewById(android.R.id.message)).getText().toString()
                : ShadowToast.getTextOfLatestToast());
    }
}
