/*
 * Checks the screen that reports finished conversions. setUp writes a real MP3 and a real MP4 into
 * external storage, marks a process for each as successful and opens the report with them, so row
 * 0 is the song and row 1 is the clip. Open on the audio row must show the app's MusicPlayer
 * fragment, and on the video row must start VideoPlayer with the file URI. Share must send the
 * audio as a FileProvider content URI inside a chooser.
 */
package com.galvolix.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConvertReportActivityTest {
    private Application app;
    private File song;
    private File clip;
    private ConvertReportActivity report;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is granted up front, so the screen reads the files without going through the
        // permission screen.
        shadowOf(app).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
        TestMedia.forgetFileProviderRoots();
        File storage = Environment.getExternalStorageDirectory();
        song = TestMedia.tone(new File(storage, "Music"), "song.mp3", 1, 44100, 1);
        // The ffmpeg options make a one-second 64x64 test pattern at 10 frames per second, encoded
        // with mpeg4.
        clip = TestMedia.make(new File(storage, "Movies/clip.mp4"), "-f", "lavfi", "-i",
                "testsrc=duration=1:size=64x64:rate=10", "-c:v", "mpeg4");
        FFmpegProcess[] results = {done(song), done(clip)};
        report = Robolectric.buildActivity(ConvertReportActivity.class,
                ConvertReportActivity.getIntent(app, results, "banner")).setup().get();
    }

    @Test
    public void playOpensMusicPlayerForAudioAndVideoPlayerForVideo() {
        // No other player is installed, so the app's own players open.
        shadowOf(app).checkActivities(true);
        // What the device's decoder reads from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(report, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(row(0).findViewById(R.id.btn_open));
        assertTrue(report.getSupportFragmentManager().findFragmentByTag("MusicPlayer") instanceof MusicPlayer);

        click(row(1).findViewById(R.id.btn_open));
        // The video player opens as an activity, recorded by the shadow, rather than as a
        // fragment.
        Intent video = shadowOf(report).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals(Uri.fromFile(clip), video.getData());
    }

    @Test
    public void shareSendsTheFileProviderUri() throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.Send");
        packages.addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("audio/*");
        packages.addIntentFilterForActivity(messenger, filter);

        click(row(0).findViewById(R.id.btn_share));
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type comes out as audio/mpeg for the .mp3 file.
        assertEquals("audio/mpeg", send.getType());
        // The URI uses the FileProvider authority, with the "external" root followed by the file's
        // path relative to storage.
        assertEquals(Uri.parse("content://com.lannoza.ringtonecutterandaudiojoiner.fileprovider/external/Music/song.mp3"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant flag lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static FFmpegProcess done(File out) {
        FFmpegProcess process = FFmpegProcess.create(new Command.Builder().build(), out.getPath(), 1000);
        // Status is set directly, so the report treats the process as finished without running
        // ffmpeg.
        process.status = FFmpegProcess.Status.SUCCESS;
        return process;
    }

    private View row(int position) {
        RecyclerView list = report.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; setup has
        // already laid out both rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(View view) {
        // Asserts that a click listener handled the click, then idles the main looper so any work
        // the click posted runs.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }
}
