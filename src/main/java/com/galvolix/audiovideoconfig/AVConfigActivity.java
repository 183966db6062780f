/*
 * Shows video or audio encoding settings read-only, normalised through MediaConfigHelper, and
 * returns the settings the user saves as JSON. The static config method packs a caller's map into
 * intent extras and starts the screen, either for a result or as view-only. onCreate swaps the
 * editing widgets for plain labels, then validateVideoConfigs and/or validateAudioConfigs fill
 * those labels and record the cleaned values in mMainConfigs. The edit button opens
 * AVUpdateConfigActivity with request code 100. Its JSON reply is turned into a Bundle by
 * parseJson, which uses mMainConfigs for any "N/A" field, and is then validated again. Save builds
 * JSON from the label text in handleOkPress and returns it as the result's data URI.
 */
package com.galvolix.audiovideoconfig;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The label text is the source of truth when saving and editing. mMainConfigs keeps the stripped
 * values that later editor replies fall back to.
 */
public class AVConfigActivity extends AVCToolBarActivity {

    //ARGUMENTS
    public static final String ARG_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    /**
     * These keys name the intent extras and also the keys looked up in the Map given to config().
     * Values read from that map must be Strings.
     */
    public static final String ARG_VIDEO_FORMAT = "ARG_VIDEO_FORMAT";
    public static final String ARG_VIDEO_CODEC = "ARG_VIDEO_CODEC";
    public static final String ARG_VIDEO_FRAME_SIZE = "ARG_VIDEO_FRAME_SIZE";
    public static final String ARG_VIDEO_QUALITY = "ARG_VIDEO_QUALITY";
    public static final String ARG_VIDEO_FRAME_RATE = "ARG_VIDEO_FRAME_RATE";
    public static final String ARG_VIDEO_ROTATION = "ARG_VIDEO_ROTATION";
    public static final String ARG_VIDEO_HAS_AUDIO = "ARG_VIDEO_HAS_AUDIO";
    public static final String ARG_AUDIO_CODEC = "ARG_AUDIO_CODEC";
    public static final String ARG_AUDIO_FORMAT = "ARG_AUDIO_FORMAT";
    public static final String ARG_BITRATE_MODE = "ARG_BITRATE_MODE";
    public static final String ARG_BITRATE = "ARG_BITRATE";
    public static final String ARG_AUDIO_QUALITY = "ARG_AUDIO_QUALITY";
    public static final String ARG_AUDIO_BIT_DEPTH = "ARG_AUDIO_BIT_DEPTH";
    public static final String ARG_AUDIO_SAMPLE_RATE = "ARG_AUDIO_SAMPLE_RATE";
    public static final String ARG_AUDIO_CHANNEL = "ARG_AUDIO_CHANNEL";
    /**
     * Set to true only when config() is called with requestCode -1. In that mode the edit action
     * is hidden and cancel reads OK.
     */
    public static final String ARG_VIEW_ONLY = "ARG_VIEW_ONLY";
    public static final String ARG_FORMAT_EDITABLE = "ARG_FORMAT_EDITABLE";
    public static final String ARG_ORIGINAL_VIDEO_FRAME_RATE = "ARG_ORIGINAL_VIDEO_FRAME_RATE";
    public static final String ARG_ORIGINAL_VIDEO_FRAME_SIZE = "ARG_ORIGINAL_VIDEO_FRAME_SIZE";
    public static final String ARG_AUDIO_IN_VIDEO_IS_LOCKED = "ARG_AUDIO_IN_VIDEO_IS_LOCKED";
    public static final String ARG_VIDEO_MAIN_BITRATE = "ARG_VIDEO_MAIN_BITRATE";
    /**
     * Read into mCanHasAudio and forwarded unchanged to the editor. This screen does not otherwise
     * use it.
     */
    public static final String ARG_VIDEO_Can_HAS_AUDIO = "ARG_VIDEO_Can_HAS_AUDIO";

    //UI
    TextView mVideoFormat;
    /**
     * Read-only value labels. validate*Configs writes them, and handleOkPress and the edit handler
     * read them back.
     */
    TextView mVideoCodec;
    TextView mVideoFrameSize;
    TextView mVideoQuality;
    TextView mVideoFrameRate;
    TextView mVideoRotation;
    TextView mAudioCodec;
    TextView mAudioBitrateMode;
    TextView mAudioBitrate;
    TextView mAudioBitDepth;
    TextView mAudioSampleRate;
    TextView mAudioChannels;
    /**
     * Both checkboxes are disabled and unclickable. Only validateVideoConfigs and onCreate change
     * their checked state, and mAudioCheck decides whether audio is saved for video.
     */
    CheckBox mVideoCheck;
    CheckBox mAudioCheck;
    /**
     * Container for the audio section. It is hidden when a video has no audio and shown otherwise.
     */
    LinearLayout mAudioSettings;

    /**
     * 1 means video and 2 means audio. onCreate closes the screen for any other value, and the -1
     * default when the extra is missing counts as invalid.
     */
    private int mMediaType;
    /**
     * Holds the last validated values, mostly cut to their first space-separated token. parseJson
     * uses them whenever the editor reports "N/A", so a validate call must have run before any
     * reply is parsed.
     */
    Bundle mMainConfigs;
    private boolean mCanHasAudio;

    /**
     * Convenience overload: the video has audio, audio is allowed, and audio is not locked.
     */
    public static void config(final Activity activity, int mediaType, final Map configs, boolean isFormatEditable, final int requestCode) {

        config(activity, mediaType, true, true, false, configs, isFormatEditable, requestCode);

    }

    /**
     * A null activity throws IllegalArgumentException. A null configs map leaves every string
     * extra null, and validation then supplies defaults. Each map value is cast to String, so a
     * value of another type throws ClassCastException.
     */
    public static void config(final Activity activity, final int mediaType, boolean videoHasAudio, boolean canHasAudio, boolean audioInVideoIsLocked, final Map configs, boolean isFormatEditable, final int requestCode) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }

        Bundle bundle = new Bundle();
        // Missing keys yield null from the map, so a partial map is accepted.
        Map temp = configs == null ? new HashMap() : configs;
        bundle.putInt(ARG_MEDIA_TYPE, mediaType);
        bundle.putBoolean(ARG_FORMAT_EDITABLE, isFormatEditable);
        bundle.putBoolean(ARG_VIDEO_HAS_AUDIO, videoHasAudio);
        bundle.putBoolean(ARG_VIDEO_Can_HAS_AUDIO, canHasAudio);
        bundle.putString(ARG_VIDEO_FORMAT, (String) temp.get(ARG_VIDEO_FORMAT));
        bundle.putString(ARG_VIDEO_CODEC, (String) temp.get(ARG_VIDEO_CODEC));
        bundle.putString(ARG_VIDEO_FRAME_SIZE, (String) temp.get(ARG_VIDEO_FRAME_SIZE));
        bundle.putString(ARG_ORIGINAL_VIDEO_FRAME_SIZE, (String) temp.get(ARG_ORIGINAL_VIDEO_FRAME_SIZE));
        bundle.putString(ARG_VIDEO_QUALITY, (String) temp.get(ARG_VIDEO_QUALITY));
        bundle.putString(ARG_VIDEO_MAIN_BITRATE, (String) temp.get(ARG_VIDEO_MAIN_BITRATE));
        bundle.putString(ARG_VIDEO_FRAME_RATE, (String) temp.get(ARG_VIDEO_FRAME_RATE));
        bundle.putString(ARG_ORIGINAL_VIDEO_FRAME_RATE, (String) temp.get(ARG_ORIGINAL_VIDEO_FRAME_RATE));
        bundle.putString(ARG_VIDEO_ROTATION, (String) temp.get(ARG_VIDEO_ROTATION));
        bundle.putBoolean(ARG_AUDIO_IN_VIDEO_IS_LOCKED, audioInVideoIsLocked);
        bundle.putString(ARG_AUDIO_CODEC, (String) temp.get(ARG_AUDIO_CODEC));
        bundle.putString(ARG_AUDIO_FORMAT, (String) temp.get(ARG_AUDIO_FORMAT));
        bundle.putString(ARG_BITRATE_MODE, (String) temp.get(ARG_BITRATE_MODE));
        bundle.putString(ARG_BITRATE, (String) temp.get(ARG_BITRATE));
        bundle.putString(ARG_AUDIO_QUALITY, (String) temp.get(ARG_AUDIO_QUALITY));
        bundle.putString(ARG_AUDIO_BIT_DEPTH, (String) temp.get(ARG_AUDIO_BIT_DEPTH));
        bundle.putString(ARG_AUDIO_SAMPLE_RATE, (String) temp.get(ARG_AUDIO_SAMPLE_RATE));
        bundle.putString(ARG_AUDIO_CHANNEL, (String) temp.get(ARG_AUDIO_CHANNEL));
        Intent intent = new Intent(activity, AVConfigActivity.class);
        // requestCode -1 means view-only, and the screen is started without expecting a result.
        // Any other code starts it for a result delivered under that code.
        bundle.putBoolean(ARG_VIEW_ONLY, requestCode == -1 ? true : false);
        intent.putExtras(bundle);
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Builds {"is_video", "video_info"?, "audio_info"?} from the visible labels, not from
     * mMainConfigs. It sets RESULT_OK with the JSON as data, or RESULT_CANCELED if building fails,
     * and always finishes.
     */
    private void handleOkPress() {
        JSONObject json = new JSONObject();
        try {
            json.put("is_video", mMediaType == 1);
            if (mMediaType == 1) {
                String format = mVideoFormat.getText().toString();
                String codec = mVideoCodec.getText().toString();
                // The label shows a display codec name, which is converted to the string the
                // encoder expects before saving.
                codec = MediaConfigHelper.VideoSettings.getFfmpegCodecStr(codec);
                boolean hasAudio = mAudioCheck.isChecked();
                // Keeps only the first token of the label, so a label such as "1280x720 HD" is
                // saved as "1280x720".
                String scale = mVideoFrameSize.getText().toString().split(" ")[0].trim();
                String quality = mVideoQuality.getText().toString().trim();
                // A label such as "30 fps" loses "fps" and is saved as "30".
                String frameRate = mVideoFrameRate.getText().toString().replace("fps", "").trim();
                String rotation = mVideoRotation.getText().toString().split(" ")[0];
                // If the label's first token is the no-rotation text, "0" is saved. Otherwise a
                // first token such as "90°" has its degree sign removed and becomes "90".
                if (getString(R$string.avc_no_rotation).equals(rotation)) {
                    rotation = "0";
                } else {
                    rotation = rotation.replace("\u00B0", "").trim();
                }
                JSONObject videoInfo = new JSONObject();
                videoInfo.put("format", format);
                videoInfo.put("codec", codec);
                videoInfo.put("has_audio", hasAudio);
                try {
                    // Unknown quality text falls back to HIGH instead of failing the save.
                    videoInfo.put("quality", MediaConfigHelper.Quality.valueOf(quality.toUpperCase().trim()).toString());
                } catch (IllegalArgumentException ex) {
                    videoInfo.put("quality", MediaConfigHelper.Quality.HIGH.toString());
                }
                videoInfo.put("frame_rate", frameRate);
                videoInfo.put("rotation", rotation);
                videoInfo.put("scale", scale);

                json.put("video_info", videoInfo);
            }
            // Audio is written for audio-only media, and for video only when the audio checkbox is
            // checked.
            if (mMediaType == 2 || (mMediaType == 1 && mAudioCheck.isChecked())) {
                String format = mAudioCodec.getText().toString();
                // Lossless is decided from the display name before it is converted. The "format"
                // key below keeps the display name, while "codec" holds the converted string.
                boolean isLossless = MediaConfigHelper.AudioSettings.isLosslessAudioFormat(format);
                format = MediaConfigHelper.AudioSettings.getFfmpegCodecStr(format);
                String sampleRate = mAudioSampleRate.getText().toString().split(" ")[0];
                String channels = mAudioChannels.getText().toString();
                // Only the exact labels "mono" and "stereo" map to 1 and 2. Any other text gives
                // -1, which parseJson reads as "keep the previous channel value".
                if ("mono".equals(channels)) {
                    channels = "1";
                } else if ("stereo".equals(channels)) {
                    channels = "2";
                } else {
                    channels = "-1";
                }
                JSONObject audioInfo = new JSONObject();
                audioInfo.put("is_lossless", isLossless);
                audioInfo.put("codec", format);
                audioInfo.put("format", mAudioCodec.getText().toString());

                if (isLossless) {
                    // For lossless formats only the bit depth is saved, taken as the first token
                    // of the label. Bitrate fields are omitted.
                    String bitDepth = mAudioBitDepth.getText().toString().trim().split(" ")[0].trim();
                    audioInfo.put("bit_depth", bitDepth);
                } else {
                    String bitrateMode = mAudioBitrateMode.getText().toString().toLowerCase();
                    audioInfo.put("bitrate_mode", bitrateMode);
                    // VBR stores an integer quality from the label's first token. CBR stores a
                    // bitrate string instead.
                    if ("vbr".equalsIgnoreCase(bitrateMode)) {
                        String quality = mAudioBitrate.getText().toString().split(" ")[0];
                        audioInfo.put("quality", Integer.parseInt(quality));
                    } else {
                        String bitrate = mAudioBitrate.getText().toString().split(" ")[0];
                        // A label starting "128" is saved as "128k". Locale.US keeps the
                        // formatting independent of the device locale. parseJson strips the "k"
                        // again.
                        bitrate = String.format(Locale.US, "%sk", bitrate);
                        audioInfo.put("bitrate", bitrate);
                    }
                }
                audioInfo.put("sample_rate", sampleRate);
                audioInfo.put("channels", Integer.parseInt(channels));
                json.put("audio_info", audioInfo);
            }

        } catch (JSONException ex) {
            // Any JSON error abandons the save and reports cancellation to the caller.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        //send the new updates
        Intent intent = new Intent();
        // The JSON text travels as the intent's data URI, and receivers read it back with
        // getDataString, as onActivityResult does here.
        intent.setData(Uri.parse(json.toString()));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the read-only audio labels and hides every audio editing widget. The checkbox is
     * locked, so only code sets its state.
     */
    private void initAudioViews() {
        mAudioSettings = (LinearLayout) findViewById(R$id.audio_settings);
        mAudioCheck = (CheckBox) findViewById(R$id.audio_check);
        mAudioCodec = (TextView) findViewById(R$id.txt_audio_codec_value);
        mAudioBitrateMode = (TextView) findViewById(R$id.txt_audio_bitrate_mode_value);
        mAudioBitrate = (TextView) findViewById(R$id.txt_audio_bitrate_value);
        mAudioBitDepth = (TextView) findViewById(R$id.txt_audio_bit_depth_value);
        mAudioSampleRate = (TextView) findViewById(R$id.txt_audio_sample_rate_value);
        mAudioChannels = (TextView) findViewById(R$id.txt_audio_channels_value);
        mAudioCodec.setVisibility(View.VISIBLE);
        mAudioBitrateMode.setVisibility(View.VISIBLE);
        mAudioBitrate.setVisibility(View.VISIBLE);
        mAudioBitDepth.setVisibility(View.VISIBLE);
        mAudioSampleRate.setVisibility(View.VISIBLE);
        mAudioChannels.setVisibility(View.VISIBLE);
        findViewById(R$id.audio_codec_spinner).setVisibility(View.GONE);
        findViewById(R$id.bitrate_mode_radio_group).setVisibility(View.GONE);
        findViewById(R$id.audio_bitrate_settings).setVisibility(View.GONE);
        findViewById(R$id.bit_depth_spinner).setVisibility(View.GONE);
        findViewById(R$id.sample_rate_spinner).setVisibility(View.GONE);
        findViewById(R$id.audio_channels_spinner).setVisibility(View.GONE);
        mAudioCheck.setEnabled(false);
        mAudioCheck.setClickable(false);
    }

    /**
     * Same as initAudioViews for the video section: labels visible, spinners and rate/quality
     * editors hidden, checkbox locked.
     */
    private void initVideoViews() {
        mVideoCheck = (CheckBox) findViewById(R$id.video_check);
        mVideoFormat = (TextView) findViewById(R$id.txt_video_format_value);
        mVideoCodec = (TextView) findViewById(R$id.txt_video_codec_value);
        mVideoFrameSize = (TextView) findViewById(R$id.txt_frame_size_value);
        mVideoQuality = (TextView) findViewById(R$id.txt_video_quality_value);
        mVideoFrameRate = (TextView) findViewById(R$id.txt_video_frame_rate_value);
        mVideoRotation = (TextView) findViewById(R$id.txt_video_rotation_value);
        mVideoFormat.setVisibility(View.VISIBLE);
        mVideoCodec.setVisibility(View.VISIBLE);
        mVideoFrameSize.setVisibility(View.VISIBLE);
        mVideoQuality.setVisibility(View.VISIBLE);
        mVideoFrameRate.setVisibility(View.VISIBLE);
        mVideoRotation.setVisibility(View.VISIBLE);
        findViewById(R$id.video_format_spinner).setVisibility(View.GONE);
        findViewById(R$id.video_codec_spinner).setVisibility(View.GONE);
        findViewById(R$id.frame_size_spinner).setVisibility(View.GONE);
        findViewById(R$id.video_quality_config).setVisibility(View.GONE);
        findViewById(R$id.frame_rate_settings).setVisibility(View.GONE);
        findViewById(R$id.video_rotation_spinner).setVisibility(View.GONE);

        mVideoCheck.setEnabled(false);
        mVideoCheck.setClickable(false);
    }

    /**
     * Converts the editor's JSON reply into a Bundle keyed like the intent extras. Each value is
     * checked with a MediaConfigHelper getValid* method and cut to its first token. Returns null
     * for null input, and on a JSON error it returns whatever keys were filled before the error.
     */
    private Bundle parseJson(String json) {
        Bundle config = new Bundle();
        if (json == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            boolean isVideo = jsonObject.getBoolean("is_video");
            boolean addAudio = true;
            // addAudio stays true for audio-only replies. For video it follows has_audio, so
            // audio_info is read only when audio is kept.
            if (isVideo) {
                JSONObject videoInfo = jsonObject.getJSONObject("video_info");
                config.putString(ARG_VIDEO_FORMAT, videoInfo.getString("format"));
                String codec = videoInfo.getString("codec");
                config.putString(ARG_VIDEO_CODEC, codec);
                boolean hasAudio = videoInfo.getBoolean("has_audio");
                config.putBoolean(ARG_VIDEO_HAS_AUDIO, hasAudio);
                addAudio = hasAudio;
                String quality = videoInfo.getString("quality");
                // Unknown quality text becomes HIGH, the same rule handleOkPress and
                // validateVideoConfigs apply.
                quality = quality == null ? "" : quality;
                try {
                    config.putString(ARG_VIDEO_QUALITY, MediaConfigHelper.Quality.valueOf(quality.toUpperCase().trim()).toString());
                } catch (IllegalArgumentException ex) {
                    config.putString(ARG_VIDEO_QUALITY, MediaConfigHelper.Quality.HIGH.toString());
                }
                String frameRate = videoInfo.getString("frame_rate");
                // The frame rate is validated and then cut to its first token, so a value like "30
                // fps" is stored as "30".
                config.putString(ARG_VIDEO_FRAME_RATE, MediaConfigHelper.getValidVideoFrameRate(frameRate).split(" ")[0]);

                String rotation = videoInfo.getString("rotation");
                if ("N/A".equalsIgnoreCase(rotation)) {
                    // "N/A" means the editor left the field unchanged, so the previously validated
                    // rotation is reused.
                    rotation = mMainConfigs.getString(ARG_VIDEO_ROTATION);
                }
                // A validated value like "90°" is reduced to "90", the numeric form
                // validateVideoConfigs expects.
                rotation = MediaConfigHelper.getValidVideoRotation(rotation).split(" ")[0].replace("\u00B0", "").trim();
                config.putString(ARG_VIDEO_ROTATION, rotation);

                String scale = videoInfo.getString("scale");
                if ("N/A".equalsIgnoreCase(scale)) {
                    scale = mMainConfigs.getString(ARG_VIDEO_FRAME_SIZE);
                }
                // Frame-size validity depends on the codec read above, so the codec must be parsed
                // first.
                scale = MediaConfigHelper.getValidFrameSize(scale, codec).split(" ")[0].trim();
                config.putString(ARG_VIDEO_FRAME_SIZE, scale);
            }

            if (addAudio) {
                JSONObject audioInfo = jsonObject.getJSONObject("audio_info");
                boolean isLossless = audioInfo.getBoolean("is_lossless");
                // The codec string is stored but not used for the checks below. Those use the
                // display "format" value.
                String codec = audioInfo.getString("codec");
                config.putString(ARG_AUDIO_CODEC, codec);
                String format = audioInfo.getString("format");
                config.putString(ARG_AUDIO_FORMAT, format);
                if (isLossless) {
                    String bitDepth = audioInfo.getString("bit_depth");
                    if ("N/A".equalsIgnoreCase(bitDepth)) {
                        bitDepth = mMainConfigs.getString(ARG_AUDIO_BIT_DEPTH);
                    }
                    // The bit depth falls back to the stored value on "N/A" and is validated
                    // against the format.
                    config.putString(ARG_AUDIO_BIT_DEPTH, MediaConfigHelper.getValidAudioBitDepth(format, bitDepth).split(" ")[0]);
                } else {
                    String bitrateMode = audioInfo.getString("bitrate_mode");
                    config.putString(ARG_BITRATE_MODE, bitrateMode);
                    if ("cbr".equalsIgnoreCase(bitrateMode)) {
                        // "128k" becomes "128" here. "N/A" contains no "k", so the check below
                        // still matches it.
                        String bitrate = audioInfo.getString("bitrate").replace("k", "");
                        if ("N/A".equalsIgnoreCase(bitrate)) {
                            bitrate = mMainConfigs.getString(ARG_BITRATE);
                        }
                        bitrate = MediaConfigHelper.getValidAudioBitrate(format, bitrate, "cbr").split(" ")[0];
                        config.putString(ARG_BITRATE, bitrate);
                    } else {
                        String quality = audioInfo.getString("quality");
                        if ("N/A".equalsIgnoreCase(quality)) {
                            quality = mMainConfigs.getString(ARG_AUDIO_QUALITY);
                        }
                        // In VBR mode the quality is checked by the same bitrate helper with mode
                        // "vbr".
                        String _quality = String.valueOf(MediaConfigHelper.getValidAudioBitrate(format, quality, "vbr").split(" ")[0]);
                        config.putString(ARG_AUDIO_QUALITY, _quality);
                    }
                }
                String sampleRate = audioInfo.getString("sample_rate");
                if ("N/A".equalsIgnoreCase(sampleRate)) {
                    sampleRate = mMainConfigs.getString(ARG_AUDIO_SAMPLE_RATE);
                }
                config.putString(ARG_AUDIO_SAMPLE_RATE, MediaConfigHelper.getValidAudioSampleRate(format, sampleRate).split(" ")[0]);
                // A channel count of -1 is the "unchanged" marker written by handleOkPress, and it
                // takes the stored channel value instead.
                String channels = String.valueOf(audioInfo.getInt("channels"));
                if ("-1".equals(channels)) {
                    channels = mMainConfigs.getString(ARG_AUDIO_CHANNEL);
                }
                // Unlike the other fields, the channel value is stored whole, without cutting it
                // to its first token.
                config.putString(ARG_AUDIO_CHANNEL, MediaConfigHelper.getValidAudioChannel(format, channels));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return config;
    }

    /**
     * Empty or null text is ignored. Otherwise a short toast is shown in the centre of the screen.
     */
    private void showToast(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Normalises the audio values in config, writes them to the audio labels and records them in
     * mMainConfigs. A null config or a null mMainConfigs is replaced with an empty Bundle, so
     * every field falls back to a helper default.
     */
    private void validateAudioConfigs(Bundle config) {
        if (mMainConfigs == null) {
            mMainConfigs = new Bundle();
        }
        if (config == null) {
            config = new Bundle();
        }
        String format = config.getString(ARG_AUDIO_FORMAT);
        String bitrateMode = config.getString(ARG_BITRATE_MODE);
        String bitrate = config.getString(ARG_BITRATE);
        String quality = config.getString(ARG_AUDIO_QUALITY);
        String bitDepth = config.getString(ARG_AUDIO_BIT_DEPTH);
        String sampleRate = config.getString(ARG_AUDIO_SAMPLE_RATE);
        String channel = config.getString(ARG_AUDIO_CHANNEL);

        // Nulls become "" so the lowercase/trim calls below cannot throw, and missing values reach
        // the helpers as empty strings.
        String formatStr = format == null ? "" : format;
        String bitrateModeStr = bitrateMode == null ? "" : bitrateMode;
        String bitrateStr = bitrate == null ? "" : bitrate;
        String sampleRateStr = sampleRate == null ? "" : sampleRate;
        String channelStr = channel == null ? "" : channel;
        bitDepth = bitDepth == null ? "" : bitDepth;
        quality = quality == null ? "" : quality;
        format = formatStr.toLowerCase().trim();
        bitrateMode = bitrateModeStr.toLowerCase().trim();
        bitrate = bitrateStr.toLowerCase().trim();
        sampleRate = sampleRateStr.toLowerCase().trim();
        channel = channelStr.toLowerCase().trim();
        bitDepth = bitDepth.toLowerCase().trim();

        // Any format the helper does not accept falls back to "aac".
        if (!MediaConfigHelper.AudioSettings.isValidAudioFormat(format)) {
            format = "aac";
        }

        // For video the audio format must be one the container and codec support. This reads the
        // video labels, so validateVideoConfigs must set them first, which it does before calling
        // here. If the list is empty, "m4a" is still replaced with "aac".
        if (mMediaType == 1) {
            String codec = mVideoCodec.getText().toString();
            List<String> formats = MediaConfigHelper.VideoSettings.getSupportedAudioFormats(mVideoFormat.getText().toString(), codec);
            if (!formats.isEmpty()) {
                if (!formats.contains(format.toLowerCase().trim())) {
                    format = formats.get(0);
                }
            } else if ("m4a".equalsIgnoreCase(format)) {
                format = "aac";
            }
        }

        boolean isLossless = MediaConfigHelper.AudioSettings.isLosslessAudioFormat(format);
        String bitrateMsg;
        // Lossless formats only need a valid bit depth. Lossy formats need a bitrate mode, then a
        // bitrate or quality checked against it.
        if (isLossless) {
            bitDepth = MediaConfigHelper.getValidAudioBitDepth(format, bitDepth);
        } else {
            bitrateMode = MediaConfigHelper.getValidAudioBitrateMode(format, bitrateMode);

            if (bitrateMode.equalsIgnoreCase("cbr")) {
                bitrateMsg = getString(R$string.avc_audio_bitrate);
                ((TextView) findViewById(R$id.audio_bitrate_txt)).setText(bitrateMsg);

                bitrate = MediaConfigHelper.getValidAudioBitrate(format, bitrate, "cbr");
                quality = "";

            } else {
                bitrateMsg = getString(R$string.avc_audio_quality);
                ((TextView) findViewById(R$id.audio_bitrate_txt)).setText(bitrateMsg);

                quality = MediaConfigHelper.getValidAudioBitrate(format, quality, "vbr");
                bitrate = "";
            }
        }
        sampleRate = MediaConfigHelper.getValidAudioSampleRate(format, sampleRate);
        channel = MediaConfigHelper.getValidAudioChannel(format, channel);

        mAudioCodec.setText(format);
        mAudioSampleRate.setText(sampleRate);
        mAudioChannels.setText(channel);
        // Only one of the bit-depth container and the lossy bitrate container is visible, matching
        // isLossless.
        if (isLossless) {
            mAudioBitDepth.setText(bitDepth);
            findViewById(R$id.bit_depth_container).setVisibility(View.VISIBLE);
            findViewById(R$id.lossy_bitrate_settings).setVisibility(View.GONE);
        } else {
            mAudioBitrateMode.setText(bitrateMode.toUpperCase());
            mAudioBitrate.setText(TextUtils.isEmpty(bitrate) ? quality : bitrate);
            findViewById(R$id.bit_depth_container).setVisibility(View.GONE);
            findViewById(R$id.lossy_bitrate_settings).setVisibility(View.VISIBLE);
        }

        // Only the keys for the active mode are updated, so values from the other mode stay as
        // they were. Helper results are cut to their first token, so a value like "128 kbps" is
        // stored as "128".
        mMainConfigs.putString(ARG_AUDIO_FORMAT, format);

        if (isLossless) {
            mMainConfigs.putString(ARG_AUDIO_BIT_DEPTH, bitDepth.split(" ")[0]);
        } else {
            mMainConfigs.putString(ARG_BITRATE_MODE, bitrateMode);
            if ("cbr".equalsIgnoreCase(bitrateMode)) {
                mMainConfigs.putString(ARG_BITRATE, bitrate.split(" ")[0]);
            } else {
                mMainConfigs.putString(ARG_AUDIO_QUALITY, quality.split(" ")[0]);
            }
        }
        mMainConfigs.putString(ARG_AUDIO_SAMPLE_RATE, sampleRate.split(" ")[0]);
        mMainConfigs.putString(ARG_AUDIO_CHANNEL, channel);
    }

    /**
     * Normalises the video values, writes them to the labels and mMainConfigs, sets the audio
     * checkbox and section from has-audio, then validates the audio from the same config.
     */
    private void validateVideoConfigs(Bundle config) {
        if (mMainConfigs == null) {
            mMainConfigs = new Bundle();
        }
        if (config == null) {
            config = new Bundle();
        }
        String format = config.getString(ARG_VIDEO_FORMAT);
        String codec = config.getString(ARG_VIDEO_CODEC);
        String frameSize = config.getString(ARG_VIDEO_FRAME_SIZE);
        String frameRate = config.getString(ARG_VIDEO_FRAME_RATE);
        String rotation = config.getString(ARG_VIDEO_ROTATION);
        String quality = config.getString(ARG_VIDEO_QUALITY);
        format = format == null ? "" : format;
        codec = codec == null ? "" : codec;
        frameSize = frameSize == null ? "" : frameSize;
        frameRate = frameRate == null ? "" : frameRate;
        rotation = rotation == null ? "" : rotation;
        quality = quality == null ? "" : quality;
        // Unknown or empty quality text becomes HIGH.
        try {
            quality = MediaConfigHelper.Quality.valueOf(quality.toUpperCase().trim()).toString();
        } catch (IllegalArgumentException ex) {
            quality = MediaConfigHelper.Quality.HIGH.toString();
        }
        format = format.toLowerCase().trim();
        codec = codec.toLowerCase().trim();
        frameSize = frameSize.toLowerCase().trim();
        frameRate = frameRate.toLowerCase().trim();
        rotation = rotation.toLowerCase().trim();
        // A missing has-audio flag counts as true, which is why an audio section appears when no
        // flag was passed.
        boolean hasAudio = config.getBoolean(ARG_VIDEO_HAS_AUDIO, true);

        // An unsupported container falls back to "mp4". The codec is then validated for that
        // container and the frame size for that codec, so this order must be kept.
        if (!MediaConfigHelper.VideoSettings.isSupportedFormat(format)) {
            format = "mp4";
        }

        codec = MediaConfigHelper.getValidVideoCodec(format, codec);

        frameSize = MediaConfigHelper.getValidFrameSize(frameSize, codec);
        frameRate = MediaConfigHelper.getValidVideoFrameRate(frameRate);
        rotation = MediaConfigHelper.getValidVideoRotation(rotation);
        // The helper's rotation must be an integer string, because it is parsed here. Rotation 0
        // gets the no-rotation text appended in parentheses.
        String rotationStr = rotation.equals("0") ? MediaConfigHelper.formatRotation(this, Integer.parseInt(rotation)) + " (" + getString(R$string.avc_no_rotation) + ")" : MediaConfigHelper.formatRotation(this, Integer.parseInt(rotation));
        mVideoFormat.setText(format);
        mVideoCodec.setText(codec);
        mVideoQuality.setText(quality);
        mVideoFrameRate.setText(frameRate);
        mVideoFrameSize.setText(frameSize);
        mVideoRotation.setText(rotationStr);

        mMainConfigs.putString(ARG_VIDEO_FORMAT, format);
        mMainConfigs.putString(ARG_VIDEO_CODEC, codec);
        mMainConfigs.putString(ARG_VIDEO_FRAME_SIZE, frameSize);
        mMainConfigs.putString(ARG_VIDEO_QUALITY, quality);
        mMainConfigs.putString(ARG_VIDEO_FRAME_RATE, frameRate.split(" ")[0]);
        // The first token of the display text, without its degree sign, is stored, so "90°" is
        // saved as "90".
        mMainConfigs.putString(ARG_VIDEO_ROTATION, rotationStr.split(" ")[0].replace("\u00B0", "").trim());
        mMainConfigs.putString(ARG_VIDEO_HAS_AUDIO, String.valueOf(hasAudio));
        // The audio checkbox and section follow has-audio. handleOkPress later reads the checkbox
        // to decide whether to write audio_info.
        if (!hasAudio) {
            mAudioCheck.setChecked(false);
            mAudioSettings.setVisibility(View.GONE);
        } else {
            mAudioCheck.setChecked(true);
            mAudioSettings.setVisibility(View.VISIBLE);
        }
        // Runs after the video labels are set, because audio validation reads the video format and
        // codec labels.
        validateAudioConfigs(config);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100, the editor, is handled here. A cancelled or empty reply leaves
        // the screen unchanged.
        if (requestCode != 100) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null && !TextUtils.isEmpty(data.getDataString())) {
            String json = data.getDataString();
            // Save and its divider stay hidden from onCreate until the editor returns a result.
            findViewById(R$id.done_action).setVisibility(View.VISIBLE);
            findViewById(R$id.done_divider).setVisibility(View.VISIBLE);
            // Audio keys are missing when the editor turned audio off for video. Validation then
            // falls back to defaults for them.
            Bundle config = parseJson(json);
            if (mMediaType == 1) {
                validateVideoConfigs(config);
            } else {
                validateAudioConfigs(config);
            }
        }
    }

    /**
     * Loads the layout, defaults the result to cancelled, and prepares the labels before
     * validation fills them. It then closes on an invalid media type, or wires the buttons and
     * shows the passed-in settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R$layout.avc_media_config);

        // Setting RESULT_CANCELED first means back, home or cancel all report cancellation unless
        // handleOkPress replaces it.
        setResult(RESULT_CANCELED);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Both sections are prepared, even for audio-only, because the validation methods write to
        // both sets of labels.
        initVideoViews();
        initAudioViews();
        mCanHasAudio = getIntent().getBooleanExtra(ARG_VIDEO_Can_HAS_AUDIO, true);
        mMediaType = getIntent().getIntExtra(ARG_MEDIA_TYPE, -1);
        // 1 is video, 2 is audio
        if (mMediaType != 1 && mMediaType != 2) {
            // Any media type other than 1 or 2 shows a toast and closes the screen. It then still
            // reports RESULT_CANCELED.
            showToast(getString(R$string.avc_invalid_media_type_format));
            finish();
            return;
        }

        int cancel_action = R$id.cancel_action;
        findViewById(cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        int done_action = R$id.done_action;
        findViewById(done_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOkPress();
            }
        });
        int edit_action = R$id.edit_action;
        findViewById(edit_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the editor's input from the current labels plus extras passed through
                // from the original intent. Audio format and bitrate mode are sent for both media
                // types. Request code 100 matches onActivityResult.
                Bundle config = new Bundle();
                if (mMediaType == 1) {
                    config.putString(ARG_VIDEO_FORMAT, mVideoFormat.getText().toString());
                    config.putString(ARG_VIDEO_CODEC, mVideoCodec.getText().toString());
                    // The label holds a quality written by validateVideoConfigs from a Quality
                    // value, so it is read back with valueOf.
                    config.putString(ARG_VIDEO_QUALITY, MediaConfigHelper.Quality.valueOf(mVideoQuality.getText().toString().toUpperCase().trim()).toString());
                    config.putString(ARG_VIDEO_FRAME_RATE, mVideoFrameRate.getText().toString().split(" ")[0]);
                    config.putString(ARG_VIDEO_FRAME_SIZE, mVideoFrameSize.getText().toString().split(" ")[0]);
                    config.putString(ARG_ORIGINAL_VIDEO_FRAME_SIZE, getIntent().getStringExtra(ARG_ORIGINAL_VIDEO_FRAME_SIZE));
                    config.putString(ARG_ORIGINAL_VIDEO_FRAME_RATE, getIntent().getStringExtra(ARG_ORIGINAL_VIDEO_FRAME_RATE));
                    config.putBoolean(ARG_AUDIO_IN_VIDEO_IS_LOCKED, getIntent().getBooleanExtra(ARG_AUDIO_IN_VIDEO_IS_LOCKED, false));
                    config.putString(ARG_VIDEO_MAIN_BITRATE, getIntent().getStringExtra(ARG_VIDEO_MAIN_BITRATE));

                    config.putBoolean(ARG_VIDEO_HAS_AUDIO, mAudioCheck.isChecked());
                    config.putBoolean(ARG_VIDEO_Can_HAS_AUDIO, mCanHasAudio);
                }
                config.putString(ARG_AUDIO_FORMAT, mAudioCodec.getText().toString());
                config.putString(ARG_BITRATE_MODE, mAudioBitrateMode.getText().toString());
                config.putBoolean(ARG_FORMAT_EDITABLE, getIntent().getBooleanExtra(ARG_FORMAT_EDITABLE, true));
                AVUpdateConfigActivity.config(AVConfigActivity.this, mMediaType, config, 100);
            }
        });

        // Save is hidden until an edit comes back, so an unchanged configuration can only be left
        // through cancel, back or home.
        findViewById(done_action).setVisibility(View.GONE);
        findViewById(R$id.done_divider).setVisibility(View.GONE);
        ((TextView) findViewById(done_action)).setText(getString(R$string.avc_save));
        // In view-only mode editing is removed and the cancel button is relabelled with the
        // platform OK text. It still finishes with RESULT_CANCELED.
        if (getIntent().getBooleanExtra(ARG_VIEW_ONLY, false)) {
            findViewById(R$id.edit_divider).setVisibility(View.GONE);
            findViewById(edit_action).setVisibility(View.GONE);
            ((TextView) findViewById(cancel_action)).setText(getString(android.R.string.ok));
        }

        if (mMediaType == 1) {
            setTitle(getString(R$string.avc_video_settings));
            // The intent extras serve directly as the initial config, using the same keys config()
            // wrote.
            validateVideoConfigs(getIntent().getExtras());
        } else {
            setTitle(getString(R$string.avc_audio_settings));
            findViewById(R$id.video_settings).setVisibility(View.GONE);
            // For audio-only media the video section is hidden, and the audio section is always
            // shown and checked.
            validateAudioConfigs(getIntent().getExtras());
            mAudioCheck.setChecked(true);
            mAudioSettings.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes like cancel, so the caller receives the RESULT_CANCELED set in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
