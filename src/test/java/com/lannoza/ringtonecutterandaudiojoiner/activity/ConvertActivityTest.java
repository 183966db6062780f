/*
 * Opens the convert screen as a multiple pick of generated tones, chooses an output format and
 * presses convert. One test runs the queued ffmpeg jobs and probes each output's codec, name and
 * duration; the other only reads the queued jobs, to check that the format buttons exclude each
 * other and that names already on disk or earlier in the batch get a numeric suffix.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static com.lannoza.ringtonecutterandaudiojoiner.activity.EditScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.RadioButton;

import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConvertActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(app);
    }

    @Test
    public void convertsTwoFilesToOggAndOneToFlac() {
        File a = TestMedia.tone(tmp.getRoot(), "a.mp3", 2, 44100, 2);
        File b = TestMedia.tone(tmp.getRoot(), "b.wav", 3, 22050, 1);
        ConvertActivity screen = EditScreens.convertReady(a, b);
        click(screen.findViewById(R.id.ogg));
        click(screen.findViewById(R.id.btn_convert));
        // One job per input, in pick order; each output keeps its input's base name with the new
        // extension, and its duration within 60 ms.
        assertOutputs(TestHost.runConversion(screen), "vorbis", "a.ogg 2000", "b.ogg 3000");

        // A fresh screen for the second run, with only b.
        screen = EditScreens.convertReady(b);
        click(screen.findViewById(R.id.flac));
        click(screen.findViewById(R.id.btn_convert));
        assertOutputs(TestHost.runConversion(screen), "flac", "b.flac 3000");
    }

    @Test
    public void oneFormatIsCheckedAndNamesTakenOnDiskOrInTheBatchGetACounter() throws Exception {
        // The screen's output folder; a song.flac already there takes the plain name.
        File dir = new File(app.getExternalMediaDirs()[0], "RingtoneCutterandJoiner/Audio Convert");
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "song.flac").createNewFile());
        // Two inputs both named song, from different folders: the first gets _1 because of the
        // file on disk, the second _2 because the first took _1.
        ConvertActivity screen = EditScreens.convertReady(TestMedia.tone(tmp.newFolder("a"), "song.mp3", 1, 8000, 1),
                TestMedia.tone(tmp.newFolder("b"), "song.wav", 1, 8000, 1));
        click(screen.findViewById(R.id.ogg));
        click(screen.findViewById(R.id.flac));
        assertFalse(((RadioButton) screen.findViewById(R.id.mp3)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.ogg)).isChecked());
        click(screen.findViewById(R.id.btn_convert));
        // queued only reads the started intent, so no conversion runs here.
        FFmpegProcess[] jobs = EditScreens.queued(screen);
        assertEquals(new File(dir, "song_1.flac").getPath(), jobs[0].outPath);
        assertEquals(new File(dir, "song_2.flac").getPath(), jobs[1].outPath);
    }

    /**
     * Each nameAndMs entry is a name and milliseconds split on the space, so names cannot contain
     * spaces; entries follow job order.
     */
    private void assertOutputs(FFmpegProcess[] jobs, String codec, String... nameAndMs) {
        assertEquals(nameAndMs.length, jobs.length);
        for (int i = 0; i < jobs.length; i++) {
            assertEquals(FFmpegProcess.Status.SUCCESS, jobs[i].status);
            ClipItem out = FmpegMgr.getInstance(app).getInfo(new ClipItem(jobs[i].outPath));
            assertEquals(codec, out.audioCodec);
            String[] expected = nameAndMs[i].split(" ");
            assertEquals(expected[0], new File(jobs[i].outPath).getName());
            assertEquals(Long.parseLong(expected[1]), out.durationInMilli, 60);
        }
    }
}
