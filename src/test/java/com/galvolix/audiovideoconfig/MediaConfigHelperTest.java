/*
 * Checks the FFmpeg audio options built from each format's default settings, comparing the option
 * map's text form with the expected flags, and checks how a FLAC bit depth setting picks the
 * sample format.
 */
package com.galvolix.audiovideoconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaConfigHelperTest {

    /**
     * Builds the default settings for a format, with null as the second argument, then renders the
     * option map with toString, so each expected string fixes both the entries and the order they
     * come out in.
     */
    private static String defaults(String format) {
        return MediaConfigHelper.getFFmpegAudioOptionsFromSettings(MediaConfigHelper.getDefaultAudioSettings(format, null)).toString();
    }

    @Test
    public void defaultOptionsPerFormat() {
        // The name "MP3 " has capitals and a trailing space, yet the test expects the mp3 defaults
        // from it.
        assertEquals("{-acodec=libmp3lame, -ar=44100, -ac=2, -b:a=128k}", defaults("MP3 "));
        assertEquals("{-acodec=aac, -ar=44100, -ac=2, -b:a=160k}", defaults("m4a"));
        assertEquals("{-acodec=libvorbis, -ar=44100, -ac=2, -b:a=160k}", defaults("ogg"));
        assertEquals("{-acodec=amr_nb, -ar=8000, -ac=1, -b:a=12.2k}", defaults("3gp"));
        assertEquals("{-acodec=flac, -ar=48000, -ac=2, -sample_fmt=s32}", defaults("flac"));
        // WAV defaults carry no bitrate, and the codec entry comes after rate and channels, unlike
        // the other formats.
        assertEquals("{-ar=44100, -ac=2, -acodec=pcm_s24le}", defaults("wav"));
        // an unknown format gets aac's
        assertEquals(defaults("aac"), defaults("wma"));
    }

    @Test
    public void flacBitDepthPicksSampleFormat() {
        // The same raw map is edited in place between the two checks, so only the bit depth
        // differs between them.
        Map settings = MediaConfigHelper.getDefaultAudioSettings("flac", null);
        settings.put("ARG_AUDIO_BIT_DEPTH", "16");
        assertEquals("s16", MediaConfigHelper.getFFmpegAudioOptionsFromSettings(settings).get("-sample_fmt"));
        settings.put("ARG_AUDIO_BIT_DEPTH", "32");
        // An explicit depth of 32 leaves the map with no -sample_fmt key at all, so get returns
        // null.
        assertEquals(null, MediaConfigHelper.getFFmpegAudioOptionsFromSettings(settings).get("-sample_fmt"));
    }
}
