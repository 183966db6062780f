package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.savefiledialog.R$id;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the amplify, equalizer and convert tests share. */
public final class EditScreens {
    private EditScreens() {
    }

    /** Starts a screen as the media picker does for one pick: the path as data. */
    public static <T extends Activity> T pickOne(Class<T> screen, File file) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .setData(Uri.parse(file.getPath())).putExtra("ARG_RETURN_DATA", true)).setup().get();
    }

    /** Starts ConvertActivity as the media picker does for a multiple pick: the paths under "data". */
    public static ConvertActivity pickMany(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) paths.add(f.getPath());
        return Robolectric.buildActivity(ConvertActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ConvertActivity.class).putStringArrayListExtra("data", paths).putExtra("ARG_RETURN_DATA", true)).setup().get();
    }

    /** ConvertActivity once it has read its inputs: mp3 checked. */
    public static ConvertActivity convertReady(File... files) {
        ConvertActivity screen = pickMany(files);
        RadioButton mp3 = screen.findViewById(R.id.mp3);
        TestHost.waitFor(mp3::isChecked);
        return screen;
    }

    /** Clicks a view and runs what it posted. */
    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A finger put down on the view at (x0, y0), moved in ten steps to (x1, y1), held and lifted,
     * all through the window as the screen gets them.
     */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            float f = Math.min(i, 10) / 10f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 11 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i + (i < 11 ? 0 : 500), action,
                    at[0] + x0 + (x1 - x0) * f, at[1] + y0 + (y1 - y0) * f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Drags the preview's range end from the end of the track to its middle. */
    public static void halveRange(View preview) {
        View bar = preview.findViewById(R.id.audpreview_range_seek_bar);
        float y = bar.getHeight() / 2f;
        drag(bar, bar.getWidth() - bar.getPaddingRight() - 1, y, bar.getWidth() / 2f, y);
    }

    /** The jobs the screen has just queued for MultiConvertActivity, left there for TestHost.runConversion. */
    public static FFmpegProcess[] queued(Activity screen) {
        Parcelable[] jobs = shadowOf(screen).peekNextStartedActivity().getParcelableArrayExtra("ARG_MULTI_PROCESS_LIST");
        return Arrays.copyOf(jobs, jobs.length, FFmpegProcess[].class);
    }

    /** Accepts the save dialog the screen has just shown, with its suggested name. */
    public static void acceptSaveDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R$id.done_action));
    }

    /** The mean level of a file in dB, as ffmpeg's volumedetect reports it. */
    public static double meanVolume(File file) {
        try {
            Process p = new ProcessBuilder(new File(TestMedia.FFMPEG_DIR, "libffmpeg.so").getPath(), "-i", file.getPath(),
                    "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(out);
            assertTrue(out, m.find());
            return Double.parseDouble(m.group(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
