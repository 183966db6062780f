/*
 * Makes a GIF with ffmpeg and first confirms that decoding it here fails at the root with
 * MissingLibraryException. It then opens GifPlayerActivity through playGif, waits for it to finish
 * and checks that the file was handed on in a VIEW intent with a FileProvider content URI.
 */
package com.galvolix.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.relinker.MissingLibraryException;

@RunWith(RobolectricTestRunner.class)
public class GifPlayerActivityTest {
    /**
     * The GIF decoder gets as far as its native library, which this host lacks; the screen then
     * hands the GIF to a viewer and closes.
     */
    @Test
    public void gifThatCannotBeDecodedHereOpensInViewer() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.setUp(app);
        File gif = TestMedia.make(new File(Environment.getExternalStorageDirectory(), "clip.gif"),
                "-f", "lavfi", "-i", "testsrc=duration=1:size=80x60:rate=5");
        Throwable failure = null;
        try {
            new GifDrawable(gif);
        } catch (Throwable t) {
            failure = t;
        }
        // Follows the cause chain to its end, since the library's failure may arrive wrapped in
        // other exceptions.
        while (failure != null && failure.getCause() != null) {
            failure = failure.getCause();
        }
        // If no exception was thrown, failure stays null, and the message reads "null" when the
        // assertion fails.
        assertTrue(String.valueOf(failure), failure instanceof MissingLibraryException);

        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GifPlayerActivity.playGif(caller, gif);
        // The screen is built from the intent that playGif started on the caller.
        GifPlayerActivity screen = Robolectric.buildActivity(GifPlayerActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The fallback may happen after setup returns, so the test polls for finishing rather than
        // checking it once.
        TestHost.waitFor(screen::isFinishing);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("content://com.lannoza.ringtonecutterandaudiojoiner.fileprovider/external/clip.gif"),
                viewer.getData());
    }
}
