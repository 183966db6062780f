/*
 * Checks that FmpegMgr.getInfo fills a ClipItem from a media file and that FMCUtils.execCommand
 * runs a conversion and reports it through a ShellCallback. Each test writes its input into a
 * TemporaryFolder, either as a tone from TestMedia.tone or as a path that is never created. The
 * probe test checks duration, codec, sample rate, channel mode and bitrate for one WAV and one MP3
 * tone. The conversion test then probes its own output, so it depends on getInfo working.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FmpegMgrTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test's FmpegMgr and execCommand calls go through what
        // TestMedia.useStubFfmpeg set up on this application.
        TestMedia.useStubFfmpeg(app);
    }

    @Test
    public void probesDurationCodecRateAndChannels() {
        // A 2.5 s mono tone at 22050 Hz, so the probe must give exactly 2500 ms, "22050 hz" and
        // "mono".
        File wav = TestMedia.tone(tmp.getRoot(), "a.wav", 2.5, 22050, 1);
        ClipItem item = FmpegMgr.getInstance(app).getInfo(new ClipItem(wav.getPath()));
        assertEquals(2500, item.durationInMilli);
        assertEquals("pcm_s16le", item.audioCodec);
        assertEquals("22050 hz", item.audioFrequency);
        assertEquals("mono", item.audioMode);
        assertFalse(item.isVideo());

        File mp3 = TestMedia.tone(tmp.getRoot(), "b.mp3", 3, 44100, 2);
        item = FmpegMgr.getInstance(app).getInfo(new ClipItem(mp3.getPath()));
        assertEquals("mp3", item.audioCodec);
        assertEquals("44100 hz", item.audioFrequency);
        assertEquals("stereo", item.audioMode);
        // Unlike the WAV, the MP3 duration only has to fall within 100 ms of 3000.
        assertEquals(3000, item.durationInMilli, 100);
        assertTrue(item.audioBitrate.endsWith("kb/s"));
    }

    @Test
    public void missingFileHasNoAudio() {
        // Nothing is ever written at this path, so getInfo must handle a missing file by leaving
        // no audio and a zero duration.
        ClipItem item = FmpegMgr.getInstance(app).getInfo(new ClipItem(new File(tmp.getRoot(), "none.mp3").getPath()));
        assertFalse(item.hasAudio());
        assertEquals(0, item.durationInMilli);
    }

    @Test
    public void execCommandConvertsAndReportsThroughCallback() {
        File wav = TestMedia.tone(tmp.getRoot(), "in.wav", 2, 44100, 2);
        File mp3 = new File(tmp.getRoot(), "out.mp3");
        final List<String> lines = new ArrayList<>();
        // A one-element array lets the anonymous callback write the value. It starts at -5 rather
        // than 0, so the assert on exit[0] proves processComplete really ran with 0.
        final int[] exit = {-5};
        // Converts the 2 s stereo WAV to MP3 with libmp3lame, writing to out.mp3.
        Command command = new Command.Builder().startCommand().addCommand("-i", wav.getPath())
                .addCommand("-acodec", "libmp3lame").finishCommand(mp3.getPath(), true).build();
        int result = FMCUtils.execCommand(app, command, new ShellCallback() {
            @Override
            public void shellOut(String line) {
                lines.add(line);
            }

            @Override
            public void processComplete(int exitValue) {
                exit[0] = exitValue;
            }
        });
        assertEquals(0, result);
        assertEquals(0, exit[0]);
        // The first reported line must echo the command as run: the libffmpeg.so binary followed
        // by -y and -threads ahead of the caller's arguments.
        assertTrue(lines.get(0).contains("libffmpeg.so -y -threads"));
        assertTrue(lines.size() > 5);
        // The output must probe as the input's 2000 ms, within 100 ms.
        assertEquals(2000, FmpegMgr.getInstance(app).getInfo(new ClipItem(mp3.getPath())).durationInMilli, 100);
    }
}
