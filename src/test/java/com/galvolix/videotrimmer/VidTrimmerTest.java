/*
 * Tests VidTrimmer and VidTrimmerOld on a generated 6 s clip whose duration is also registered
 * with ShadowMediaMetadataRetriever under its path. open() records every controller so tearDown
 * can pause, stop and destroy each screen. intent() builds the trimmer intent from extras,
 * optionally with minimum duration, start and end, and prepared() fires the video view's prepared
 * callback with 6000 ms, since the shadow view never prepares on its own. result() requires the
 * screen to be finishing with RESULT_OK, and assertTrim then checks the returned Uri, start and
 * length within 1 ms.
 */
package com.galvolix.videotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.galvolix.videotrimmer.view.RangeSeekBar;
import com.galvolix.videotrimmer.view.TimeLineView;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VidTrimmerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private String path;
    /**
     * Controllers opened during a test, in opening order, for tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestMedia.useStubFfmpeg(app);
        path = TestMedia.make(new File(tmp.getRoot(), "v.mp4"),
                "-f", "lavfi", "-i", "testsrc=duration=6:size=160x120:rate=10").getPath();
        // The "6000" duration keyed by path matches the duration prepared() sets on the video
        // view.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
    }

    /** Closes the screens each test opened, which stops their frame tasks. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private <A extends Activity> A open(Class<A> cls, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private Intent intent(int... minStartEnd) {
        Intent intent = new Intent(app, VidTrimmer.class).putExtra("ARG_VIDEO_PATH", path);
        // Only exactly three values set the extras; any other count, including none, leaves the
        // trimmer's defaults.
        if (minStartEnd.length == 3) {
            intent.putExtra("ARG_VIDEO_MIN_DURATION", minStartEnd[0])
                    .putExtra("ARG_START_POS", minStartEnd[1]).putExtra("ARG_END_POS", minStartEnd[2]);
        }
        return intent;
    }

    /** The player's part: the video view reports a 6 s video as prepared. */
    private static <A extends Activity> A prepared(A activity, int videoViewId) {
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(videoViewId));
        video.setDuration(6000);
        video.getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    private static Intent result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private void assertTrim(Intent result, int start, int time) {
        // The returned Uri is the plain path parsed, not a file Uri.
        assertEquals(Uri.parse(path), result.getParcelableExtra("EXTRA_TRIM_URI"));
        assertEquals(start, result.getIntExtra("EXTRA_TRIM_START_POSITION", -1), 1);
        assertEquals(time, result.getIntExtra("EXTRA_TRIM_TIME", -1), 1);
    }

    @Test
    public void trimsTheChosenRangeAfterShowingFrames() {
        VidTrimmer trimmer = prepared(open(VidTrimmer.class, intent()),
                R.id.vtrim_video_loader);
        assertEquals(View.VISIBLE, trimmer.findViewById(R.id.vtrim_controls).getVisibility());

        TimeLineView timeLine = trimmer.findViewById(R.id.vtrim_timeLineView);
        int frameHeight = app.getResources().getDimensionPixelOffset(R.dimen.vtrim_frames_video_height);
        // Frames are taken to be frameHeight wide, so the count is a ceiling division: width 500
        // with size 120 gives (500 + 119) / 120 = 5.
        int frames = (timeLine.getWidth() + frameHeight - 1) / frameHeight;
        // Frames arrive over time, so the test waits until enough children exist before checking
        // each holds a bitmap.
        waitFor(() -> timeLine.getChildCount() >= frames);
        assertEquals(frames, timeLine.getChildCount());
        for (int i = 0; i < frames; i++) {
            assertNotNull(((BitmapDrawable) ((ImageView) timeLine.getChildAt(i)).getDrawable()).getBitmap());
        }

        // Each click moves a bound by 300 ms here: start 0 + 3 × 300 = 900 and end 6000 − 2 × 300
        // = 5400, shown as "00:00 - 00:05" and returned as start 900, length 4500.
        click(trimmer, R.id.vtrim_min_right_seeking, 3);
        click(trimmer, R.id.vtrim_max_left_seeking, 2);
        assertEquals("00:00 - 00:05", ((TextView) trimmer.findViewById(R.id.vtrim_time_ranges)).getText().toString());
        // Tapping the surface starts playback and hides the play icon.
        trimmer.findViewById(R.id.vtrim_layout_surface_view).performClick();
        VideoView video = trimmer.findViewById(R.id.vtrim_video_loader);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, trimmer.findViewById(R.id.vtrim_icon_video_play).getVisibility());

        trimmer.findViewById(R.id.vtrim_btn_cut).performClick();
        // Cut stops playback before the screen finishes.
        assertFalse(video.isPlaying());
        assertTrim(result(trimmer), 900, 4500);
    }

    @Test
    public void rangeShorterThanTheMinimumIsWidened() {
        // Room after the range: the end moves out.
        VidTrimmer trimmer = prepared(open(VidTrimmer.class, intent(3000, 1000, 4000)), R.id.vtrim_video_loader);
        click(trimmer, R.id.vtrim_min_right_seeking, 3);
        trimmer.findViewById(R.id.vtrim_btn_cut).performClick();
        assertTrim(result(trimmer), 1900, 3000);

        // No room after it: the start moves back.
        trimmer = prepared(open(VidTrimmer.class, intent(3000, 3000, 6000)), R.id.vtrim_video_loader);
        click(trimmer, R.id.vtrim_min_right_seeking, 2);
        trimmer.findViewById(R.id.vtrim_btn_cut).performClick();
        assertTrim(result(trimmer), 3000, 3000);
    }

    @Test
    public void unreadableVideoClosesTheScreenAndNoPathShowsInvalidData() {
        VidTrimmer trimmer = open(VidTrimmer.class, intent());
        // A video view error finishes the screen with RESULT_CANCELED.
        shadowOf((VideoView) trimmer.findViewById(R.id.vtrim_video_loader)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(trimmer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimmer).getResultCode());

        // Without ARG_VIDEO_PATH the screen finishes at once and shows the invalid data toast.
        trimmer = open(VidTrimmer.class, new Intent(app, VidTrimmer.class));
        assertTrue(trimmer.isFinishing());
        assertEquals(app.getString(R.string.vtrim_invalid_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldDesignReturnsItsRangeThroughTheTrimmer() {
        VidTrimmer trimmer = prepared(open(VidTrimmer.class, intent()),
                R.id.vtrim_video_loader);
        assertTrue(((Toolbar) trimmer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.old_design_action).isVisible());
        assertTrue(shadowOf(trimmer).clickMenuItem(R.id.old_design_action));
        // The trimmer starts VidTrimmerOld for a result; the same intent is used to open that
        // screen.
        Intent oldIntent = shadowOf(trimmer).getNextStartedActivityForResult().intent;
        VidTrimmerOld old = prepared(open(VidTrimmerOld.class, oldIntent),
                R.id.surface_view);

        // Drags the start thumb from the bar's left end to its middle: half of 6 s.
        RangeSeekBar bar = old.findViewById(R.id.range_seek_bar);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Moving the start thumb from the left end to width / 2 gives half of 6000, so start 3000;
        // the end stays at 6000, for a length of 3000.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        old.findViewById(R.id.btn_cut).performClick();
        Intent oldResult = result(old);
        assertTrim(oldResult, 3000, 3000);

        // Delivering the old screen's result back makes the trimmer finish with that same range.
        shadowOf(trimmer).receiveResult(oldIntent, Activity.RESULT_OK, oldResult);
        assertTrim(result(trimmer), 3000, 3000);
    }
}
