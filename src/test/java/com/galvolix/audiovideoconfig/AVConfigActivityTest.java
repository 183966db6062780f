/*
 * Checks that audio settings edited in AVConfigActivity reach the ffmpeg command that
 * ConvertActivity queues. Each test opens ConvertActivity on a generated tone with one output
 * format checked, then opens the settings screen from it. It then either edits through
 * AVUpdateConfigActivity or hands the settings screen a raw JSON reply, saves, converts and reads
 * the audio options of the first queued job. open sets the convert and settingsIntent fields and
 * save reads them, so open must run first in each test.
 */
package com.galvolix.audiovideoconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;
import com.lannoza.ringtonecutterandaudiojoiner.activity.ConvertActivity;
import com.lannoza.ringtonecutterandaudiojoiner.activity.EditScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AVConfigActivityTest {

    /**
     * Gives each test its own folder for the generated tone.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ConvertActivity convert;
    private Intent settingsIntent;

    @Before
    public void setUp() {
        // Prepares the host application before any screen is built.
        TestHost.setUp(RuntimeEnvironment.getApplication());
    }

    /** Opens the settings screen from ConvertActivity with the format checked, as the user does. */
    private AVConfigActivity open(int format) {
        // Builds a new ConvertActivity on each call, so one test can open a second format after
        // the first.
        convert = EditScreens.convertReady(TestMedia.tone(tmp.getRoot(), "song.mp3", 1, 44100, 2));
        EditScreens.click(convert.findViewById(format));
        EditScreens.click(convert.findViewById(R.id.change_audio_settings_btn));
        // The settings screen is built from the intent ConvertActivity tried to start, and save
        // later replies to this same intent.
        settingsIntent = shadowOf(convert).getNextStartedActivityForResult().intent;
        AVConfigActivity screen = Robolectric.buildActivity(AVConfigActivity.class, settingsIntent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Hands the edit screen's reply to the settings screen, saves it back to ConvertActivity and
     * converts: returns the audio options of the queued job.
     */
    private String save(AVConfigActivity screen, Intent editIntent, String json) {
        // The edit screen's reply is a JSON string carried as the data URI.
        shadowOf(screen).receiveResult(editIntent, Activity.RESULT_OK, new Intent().setData(Uri.parse(json)));
        screen.findViewById(R$id.done_action).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // ConvertActivity receives the settings screen's result as if that screen had returned,
        // before Convert is pressed.
        shadowOf(convert).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        EditScreens.click(convert.findViewById(R.id.btn_convert));
        List<?> command = EditScreens.queued(convert)[0].command.getCommand();
        // subList keeps only the elements strictly between "-vn" and "-strict", which are the
        // audio options the tests compare.
        return TextUtils.join(" ", command.subList(command.indexOf("-vn") + 1, command.indexOf("-strict")));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Edit opens the editor; its reply goes back through the settings screen and Save to ConvertActivity. */
    private String edit(AVConfigActivity screen, int spinnerId, int position, int radioId) {
        screen.findViewById(R$id.edit_action).performClick();
        Intent editIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        AVUpdateConfigActivity editor = Robolectric.buildActivity(AVUpdateConfigActivity.class, editIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // A radioId of 0 means no mode button is pressed, as in the WAV test.
        if (radioId != 0) {
            editor.findViewById(radioId).performClick();
        }
        ((Spinner) editor.findViewById(spinnerId)).setSelection(position);
        editor.findViewById(R$id.done_action).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The JSON the editor built becomes the reply passed to save.
        return save(screen, editIntent, shadowOf(editor).getResultIntent().getDataString());
    }

    @Test
    public void editedMp3VbrQualityBecomesQualityOption() {
        AVConfigActivity screen = open(R.id.mp3);
        assertEquals("mp3", text(screen, R$id.txt_audio_codec_value));
        assertEquals("CBR", text(screen, R$id.txt_audio_bitrate_mode_value));
        assertEquals("128 kb/s", text(screen, R$id.txt_audio_bitrate_value));
        assertEquals("44100 Hz", text(screen, R$id.txt_audio_sample_rate_value));
        assertEquals("stereo", text(screen, R$id.txt_audio_channels_value));

        // position 3 is "2 ( < 210 kbps)", after "No change"
        String options = edit(screen, R$id.audio_bitrate_spinner, 3, R$id.vbr_mode_radio);
        // VBR quality 2 turns into -q:a 2 in place of a -b:a bitrate.
        assertEquals("-acodec libmp3lame -ar 44100 -ac 2 -q:a 2", options);
    }

    @Test
    public void editedWavBitDepthPicksPcmCodec() {
        AVConfigActivity screen = open(R.id.wav);
        assertEquals("24 Bit", text(screen, R$id.txt_audio_bit_depth_value));

        // position 1 is "16 Bit", after "No change"
        String options = edit(screen, R$id.bit_depth_spinner, 1, 0);
        // Picking 16 Bit selects the pcm_s16le codec, placed after rate and channels.
        assertEquals("-ar 44100 -ac 2 -acodec pcm_s16le", options);
        // Running the conversion and probing its output checks that the written file holds
        // pcm_s16le audio.
        FFmpegProcess[] jobs = TestHost.runConversion(convert);
        assertEquals("pcm_s16le", FmpegMgr.getInstance(convert).getInfo(new ClipItem(jobs[0].outPath)).audioCodec);
    }

    @Test
    public void disallowedBitrateOrQualityFallsBackToValidOne() {
        AVConfigActivity screen = open(R.id.mp3);
        // Here the editor is skipped and a hand-written reply goes straight to save.
        screen.findViewById(R$id.edit_action).performClick();
        Intent editIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // VBR quality 12 is not in mp3's VBR table: its preferred 5 is used
        String options = save(screen, editIntent, "{\"is_video\":false,\"audio_info\":{\"is_lossless\":false,\"codec\":\"libmp3lame\","
                + "\"format\":\"mp3\",\"bitrate_mode\":\"VBR\",\"quality\":\"12\",\"sample_rate\":\"N/A\",\"channels\":-1}}");
        assertEquals("5 ( < 150 kbps)", text(screen, R$id.txt_audio_bitrate_value));
        // With sample_rate "N/A" and channels -1, the command still has -ar 44100 -ac 2, the
        // values the screen showed for this song.
        assertEquals("-acodec libmp3lame -ar 44100 -ac 2 -q:a 5", options);

        // AMR has no 9 kb/s: its preferred 12.2 is used, at its only rate and channel
        screen = open(R.id.amr);
        screen.findViewById(R$id.edit_action).performClick();
        editIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        options = save(screen, editIntent, "{\"is_video\":false,\"audio_info\":{\"is_lossless\":false,\"codec\":\"amr_nb\","
                + "\"format\":\"amr\",\"bitrate_mode\":\"CBR\",\"bitrate\":\"9k\",\"sample_rate\":\"44100\",\"channels\":2}}");
        assertEquals("12.2 kb/s", text(screen, R$id.txt_audio_bitrate_value));
        // The reply asks for 44100 Hz and 2 channels, yet the command carries -ar 8000 -ac 1 along
        // with -b:a 12.2k.
        assertEquals("-acodec amr_nb -ar 8000 -ac 1 -b:a 12.2k", options);
    }
}
