/*
 * Lets the user pick output settings for a video or an audio file and returns them to the caller
 * as one JSON object. The caller starts it through config with a media type (1 is video, any other
 * value gives the audio-only screen) and optional extras that preselect the current values. The
 * screen fills each spinner from MediaConfigHelper tables. The lists depend on each other in a
 * chain: video format, then codec, then frame sizes, rotations and allowed audio formats, then bit
 * depth or bitrate, sample rate and channels. When the user confirms, handleOkPress reads every
 * selection, turns "no change" entries into "N/A", and finishes with RESULT_OK. Every other way
 * out leaves RESULT_CANCELED.
 */
package com.galvolix.audiovideoconfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each on*Changed handler rebuilds the adapters below it in the chain and resets their selection.
 * A change higher up therefore discards any choice made further down.
 */
public class AVUpdateConfigActivity extends AVCToolBarActivity {

    private TextView mVideoFormat;
    private Spinner mVideoFormatSpinner;
    private Spinner mVideoCodecSpinner;
    private Spinner mFrameSizeSpinner;
    private EditText mVideoFrameRateEdit;
    private Spinner mVideoRotationSpinner;
    private Spinner mVideoQualitySpinner;
    private NestedScrollView mVideoSettings;

    private LinearLayout mBitDepthContainer;
    private LinearLayout mLossyBitrateSettings;
    private CheckBox mAudioCheck;
    private TextView mAudioFormat;
    private Spinner mAudioFormatSpinner;
    private Spinner mAudioBitDepthSpinner;
    private Spinner mAudioSampleRateSpinner;
    private Spinner mAudioChannelsSpinner;
    private Spinner mAudioBitrateSpinner;

    private RadioGroup mBitrateModeRadioGroup;
    private RadioButton mCbrModeRadio;
    private RadioButton mVbrModeRadio;
    private LinearLayout mAudioSettings;

    /**
     * 1 selects the video screen and 2 the audio screen. It stays 0 when the intent has no extras,
     * and onCreate then takes the audio branch.
     */
    private int mMediaType;
    /**
     * Comes from ARG_VIDEO_Can_HAS_AUDIO. When false, the audio checkbox stays disabled and has no
     * toggle handler, so its initial state cannot be changed.
     */
    private boolean mCanHasAudio = true;
    /**
     * When false, the format of the current media type is shown as read-only text instead of a
     * spinner.
     */
    private boolean mFormatEditable = true;

    /**
     * Throws IllegalArgumentException when context is null. A non-null args bundle gets
     * ARG_MEDIA_TYPE written into it before it is copied into the intent. The result comes back to
     * the caller's onActivityResult under requestCode.
     */
    static void config(Activity context, int mediaType, Bundle args, int requestCode) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("ARG_MEDIA_TYPE", mediaType);
        Intent intent = new Intent(context, AVUpdateConfigActivity.class);
        intent.putExtras(args);
        context.startActivityForResult(intent, requestCode);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.avc_media_config);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Sets the canceled result first, so finishing through back, Up or the cancel button
        // reports no change. Only handleOkPress replaces it.
        setResult(RESULT_CANCELED);
        Bundle args = getIntent().getExtras();
        // The flags must be read before initVideoViews and initAudioViews run, because both choose
        // which views to show from mMediaType and mFormatEditable.
        if (args != null) {
            mFormatEditable = args.getBoolean("ARG_FORMAT_EDITABLE", true);
            mMediaType = args.getInt("ARG_MEDIA_TYPE");
            mCanHasAudio = args.getBoolean("ARG_VIDEO_Can_HAS_AUDIO", true);
        }
        findViewById(R$id.done_action).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                handleOkPress();
            }
        });
        findViewById(R$id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        initVideoViews();
        initAudioViews();
        findViewById(R$id.edit_action).setVisibility(View.GONE);
        findViewById(R$id.edit_divider).setVisibility(View.GONE);

        if (mMediaType == 1) {
            setTitle(getString(R$string.avc_edit_video_settings_title));
            mAudioSettings.setVisibility(getIntent().getBooleanExtra("ARG_VIDEO_HAS_AUDIO", true) ? View.VISIBLE : View.GONE);
            // Video settings go first because initAudioSettings builds its format list from the
            // video format and codec selected here.
            initVideoSettings();
            initAudioSettings();
        } else {
            setTitle(getString(R$string.avc_edit_audio_settings_title));
            initAudioSettings();
            mAudioSettings.setVisibility(View.VISIBLE);
            mVideoSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Up finishes without calling setResult, so the caller receives the RESULT_CANCELED set in
     * onCreate.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initVideoViews() {
        mVideoSettings = findViewById(R$id.video_settings);

        mVideoFormatSpinner = findViewById(R$id.video_format_spinner);
        mVideoFormat = findViewById(R$id.txt_video_format_value);
        mVideoCodecSpinner = findViewById(R$id.video_codec_spinner);
        mFrameSizeSpinner = findViewById(R$id.frame_size_spinner);
        mVideoFrameRateEdit = findViewById(R$id.video_frame_rate_edit);
        mVideoRotationSpinner = findViewById(R$id.video_rotation_spinner);
        mVideoQualitySpinner = findViewById(R$id.video_quality_spinner);

        // Keeps the frame rate field within 1 to 30. Empty text is left alone so the user can
        // clear the field and type again. Any other text that does not parse, or parses outside
        // the range, is replaced by MediaConfigHelper.MAX_FRAME_RATE_FORMATTED. For example,
        // typing "45" is overwritten at once.
        mVideoFrameRateEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                if (TextUtils.isEmpty(value)) return;
                try {
                    float frameRate = Float.parseFloat(value);
                    if (frameRate < 1.0f || frameRate > 30.0f) {
                        mVideoFrameRateEdit.setText(MediaConfigHelper.MAX_FRAME_RATE_FORMATTED);
                    }
                } catch (NumberFormatException ex) {
                    mVideoFrameRateEdit.setText(MediaConfigHelper.MAX_FRAME_RATE_FORMATTED);
                }
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        mVideoFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onVideoFormatChanged();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mFrameSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onVideoFrameSizeChanged();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mVideoCodecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onVideoCodecChanged();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The format spinner and its read-only text view are mutually exclusive. The text view is
        // used only for video when the format is locked.
        if (mMediaType == 1 && !mFormatEditable) {
            mVideoFormatSpinner.setVisibility(View.GONE);
            mVideoFormat.setVisibility(View.VISIBLE);
        } else {
            mVideoFormatSpinner.setVisibility(View.VISIBLE);
            mVideoFormat.setVisibility(View.GONE);
        }
        mVideoCodecSpinner.setVisibility(View.VISIBLE);
        mFrameSizeSpinner.setVisibility(View.VISIBLE);
        findViewById(R$id.video_quality_config).setVisibility(View.VISIBLE);
        findViewById(R$id.frame_rate_settings).setVisibility(View.VISIBLE);
        mVideoRotationSpinner.setVisibility(View.VISIBLE);

        // Each setting has an editable control and a read-only value view. This screen always
        // edits, so every read-only video value is hidden.
        findViewById(R$id.txt_video_codec_value).setVisibility(View.GONE);
        findViewById(R$id.txt_frame_size_value).setVisibility(View.GONE);
        findViewById(R$id.txt_video_quality_value).setVisibility(View.GONE);
        findViewById(R$id.txt_video_frame_rate_value).setVisibility(View.GONE);
        findViewById(R$id.txt_video_rotation_value).setVisibility(View.GONE);
    }

    private void initAudioViews() {
        mAudioSettings = findViewById(R$id.audio_settings);

        mAudioCheck = findViewById(R$id.audio_check);
        mAudioFormat = findViewById(R$id.txt_audio_codec_value);
        mAudioFormatSpinner = findViewById(R$id.audio_codec_spinner);

        mLossyBitrateSettings = findViewById(R$id.lossy_bitrate_settings);
        mBitrateModeRadioGroup = findViewById(R$id.bitrate_mode_radio_group);
        mCbrModeRadio = findViewById(R$id.cbr_mode_radio);
        mVbrModeRadio = findViewById(R$id.vbr_mode_radio);
        mAudioBitrateSpinner = findViewById(R$id.audio_bitrate_spinner);
        mBitDepthContainer = findViewById(R$id.bit_depth_container);
        mAudioBitDepthSpinner = findViewById(R$id.bit_depth_spinner);
        mAudioSampleRateSpinner = findViewById(R$id.sample_rate_spinner);
        mAudioChannelsSpinner = findViewById(R$id.audio_channels_spinner);

        // The checkbox cannot be tapped directly. Its state changes only through the
        // audio_check_toggle row below, or through setChecked.
        mAudioCheck.setClickable(false);
        mAudioCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAudioSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        if (mMediaType == 1) {
            mAudioCheck.setChecked(getIntent().getBooleanExtra("ARG_VIDEO_HAS_AUDIO", true));
            // The toggle row gets a click handler only when audio is allowed and not locked. In
            // every other case the checkbox keeps the value from ARG_VIDEO_HAS_AUDIO.
            boolean isAudioLocked = getIntent().getBooleanExtra("ARG_AUDIO_IN_VIDEO_IS_LOCKED", false);
            if (mCanHasAudio && !isAudioLocked) {
                findViewById(R$id.audio_check_toggle).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        mAudioCheck.setChecked(!mAudioCheck.isChecked());
                    }
                });
            }
            mAudioCheck.setEnabled(mCanHasAudio && !isAudioLocked);
        } else {
            // An audio-only target always has audio, so the box is fixed on and disabled.
            mAudioCheck.setChecked(true);
            mAudioCheck.setEnabled(false);
        }

        mBitrateModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                onBitrateModeChanged();
            }
        });
        mAudioFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onAudioFormatChanged();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Mirrors the video format rule: the audio format is read-only only for the audio screen
        // with ARG_FORMAT_EDITABLE false.
        if (mMediaType == 2 && !mFormatEditable) {
            mAudioFormatSpinner.setVisibility(View.GONE);
            mAudioFormat.setVisibility(View.VISIBLE);
        } else {
            mAudioFormatSpinner.setVisibility(View.VISIBLE);
            mAudioFormat.setVisibility(View.GONE);
        }
        mBitrateModeRadioGroup.setVisibility(View.VISIBLE);
        findViewById(R$id.audio_bitrate_settings).setVisibility(View.VISIBLE);
        mAudioBitDepthSpinner.setVisibility(View.VISIBLE);
        mAudioSampleRateSpinner.setVisibility(View.VISIBLE);
        mAudioChannelsSpinner.setVisibility(View.VISIBLE);

        findViewById(R$id.txt_audio_bitrate_mode_value).setVisibility(View.GONE);
        findViewById(R$id.txt_audio_bitrate_value).setVisibility(View.GONE);
        findViewById(R$id.txt_audio_bit_depth_value).setVisibility(View.GONE);
        findViewById(R$id.txt_audio_sample_rate_value).setVisibility(View.GONE);
        findViewById(R$id.txt_audio_channels_value).setVisibility(View.GONE);
    }

    /**
     * Builds the result JSON with "is_video", plus "video_info" and/or "audio_info". It returns
     * early, leaving the activity open, when the frame rate is invalid. The JSON string is
     * returned as the intent's data Uri, so the caller reads it back through getData().toString().
     */
    private void handleOkPress() {
        JSONObject outputJson = new JSONObject();
        try {
            outputJson.put("is_video", mMediaType == 1);

            if (mMediaType == 1) {
                String format = (String) mVideoFormatSpinner.getSelectedItem();
                String codec = MediaConfigHelper.VideoSettings.getFfmpegCodecStr((String) mVideoCodecSpinner.getSelectedItem());
                boolean audioCheck = mAudioCheck.isChecked();
                String scale = (String) mFrameSizeSpinner.getSelectedItem();
                // "No change" becomes "N/A". "Current" uses the original frame size extra,
                // lowercased. Any other entry keeps only the text before its first space. For
                // example, "1280x720 (HD)" yields "1280x720".
                if (getString(R$string.avc_no_change).equalsIgnoreCase(scale)) {
                    scale = "N/A";
                } else {
                    scale = getString(R$string.avc_current).equalsIgnoreCase(scale) ? getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE").toLowerCase().split(" ")[0] : scale.split(" ")[0];
                    scale = scale.trim();
                }
                // Maps the spinner position straight to a Quality constant. This relies on
                // avc_quality_modes listing its entries in the same order as the enum, which
                // initVideoSettings also assumes when it selects by ordinal.
                String quality = MediaConfigHelper.Quality.values()[mVideoQualitySpinner.getSelectedItemPosition()].toString();
                String frameRateStr = mVideoFrameRateEdit.getText().toString().trim();
                // Validates again here because the text watcher skips empty text. An empty field
                // throws NumberFormatException and shows the range hint. The JSON stores the
                // trimmed text rather than the parsed float.
                try {
                    float frameRate = Float.parseFloat(frameRateStr);
                    if (frameRate < 1.0f || frameRate > 30.0f) {
                        showToast(getString(R$string.avc_frame_rate_hint, MediaConfigHelper.MIN_FRAME_RATE_FORMATTED, MediaConfigHelper.MAX_FRAME_RATE_FORMATTED));
                        return;
                    }
                } catch (NumberFormatException ex) {
                    showToast(getString(R$string.avc_frame_rate_hint, MediaConfigHelper.MIN_FRAME_RATE_FORMATTED, MediaConfigHelper.MAX_FRAME_RATE_FORMATTED));
                    return;
                }
                String rotateStr = (String) mVideoRotationSpinner.getSelectedItem();
                // Keeps the first token and strips the degree sign. For example, a token "90°"
                // gives "90". For h.263, position 0 is the 0° entry rather than "no change", so
                // its default result is "0".
                String rotate = getString(R$string.avc_no_change).equals(rotateStr) ? "N/A" : rotateStr.split(" ")[0].replace("°", "").trim();

                JSONObject videoInfo = new JSONObject();
                videoInfo.put("format", format);
                videoInfo.put("codec", codec);
                videoInfo.put("has_audio", audioCheck);
                videoInfo.put("quality", quality);
                videoInfo.put("frame_rate", frameRateStr);
                videoInfo.put("rotation", rotate);
                videoInfo.put("scale", scale);
                outputJson.put("video_info", videoInfo);
            }

            // Audio is included for the audio screen, or for video when the audio box is checked.
            if (mMediaType == 2 || (mMediaType == 1 && mAudioCheck.isChecked())) {
                String format = (String) mAudioFormatSpinner.getSelectedItem();
                boolean isLossless = MediaConfigHelper.AudioSettings.isLosslessAudioFormat(format);
                String codec = MediaConfigHelper.AudioSettings.getFfmpegCodecStr(format);
                String sampleRate = (String) mAudioSampleRateSpinner.getSelectedItem();
                sampleRate = getString(R$string.avc_no_change).equals(sampleRate) ? "N/A" : sampleRate.split(" ")[0].trim();
                String channelsStr = (String) mAudioChannelsSpinner.getSelectedItem();
                int channels;
                // Only the exact strings "mono" and "stereo" map to 1 and 2. "No change" and every
                // other label give -1.
                if ("mono".equals(channelsStr)) {
                    channels = 1;
                } else if ("stereo".equals(channelsStr)) {
                    channels = 2;
                } else {
                    channels = -1;
                }

                JSONObject audioInfo = new JSONObject();
                audioInfo.put("is_lossless", isLossless);
                audioInfo.put("codec", codec);
                // Lossless formats report a bit depth and no bitrate. Lossy formats report either
                // a VBR quality level or a CBR bitrate, chosen by the checked radio button.
                if (isLossless) {
                    String bitDepth = mAudioBitDepthSpinner.getSelectedItem().toString().trim();
                    bitDepth = getString(R$string.avc_no_change).equalsIgnoreCase(bitDepth) ? "N/A" : bitDepth.split(" ")[0].trim();
                    audioInfo.put("format", format);
                    audioInfo.put("bit_depth", bitDepth);
                } else {
                    if (mBitrateModeRadioGroup.getCheckedRadioButtonId() == R$id.vbr_mode_radio) {
                        String quality = (String) mAudioBitrateSpinner.getSelectedItem();
                        quality = getString(R$string.avc_no_change).equals(quality) ? "N/A" : quality.split(" ")[0];
                        audioInfo.put("format", format);
                        audioInfo.put("bitrate_mode", "vbr".toUpperCase());
                        audioInfo.put("quality", quality);
                    } else {
                        String bitrate = (String) mAudioBitrateSpinner.getSelectedItem();
                        // Turns a label such as "128 kbps" into "128k" by removing spaces and
                        // shortening the unit.
                        bitrate = getString(R$string.avc_no_change).equals(bitrate) ? "N/A" : bitrate.replace(" ", "").replace("kbps", "k");
                        audioInfo.put("format", format);
                        audioInfo.put("bitrate_mode", "cbr".toUpperCase());
                        audioInfo.put("bitrate", bitrate);
                    }
                }
                audioInfo.put("sample_rate", sampleRate);
                audioInfo.put("channels", channels);
                outputJson.put("audio_info", audioInfo);
            }
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent data = new Intent();
        data.setData(Uri.parse(outputJson.toString()));
        setResult(RESULT_OK, data);
        finish();
    }

    private void initVideoSettings() {
        Bundle args = getIntent().getExtras();
        if (args == null) args = new Bundle();

        // The quality extra is uppercased and trimmed before the enum lookup. A missing or unknown
        // value, including the empty string that stands in for null, makes valueOf throw, and HIGH
        // is used instead.
        String qualityStr = args.getString("ARG_VIDEO_QUALITY");
        if (qualityStr == null) qualityStr = "";
        String quality;
        try {
            quality = MediaConfigHelper.Quality.valueOf(qualityStr.toUpperCase().trim()).toString();
        } catch (IllegalArgumentException ins) {
            quality = MediaConfigHelper.Quality.HIGH.toString();
        }

        String format = args.getString("ARG_VIDEO_FORMAT");
        List<String> videoFormats = MediaConfigHelper.VideoSettings.getVideoFormats();
        // The format extra must match a list entry exactly, case included. Otherwise the first
        // format is selected.
        int formatInt = (!TextUtils.isEmpty(format) && videoFormats.indexOf(format) != -1) ? videoFormats.indexOf(format) : 0;
        mVideoFormatSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, videoFormats));
        mVideoFormatSpinner.setSelection(formatInt);

        mVideoQualitySpinner.setAdapter(new ArrayAdapter(this, R$layout.avc_spinner_item, android.R.id.text1, getResources().getStringArray(R$array.avc_quality_modes)));
        mVideoQualitySpinner.setSelection(MediaConfigHelper.Quality.valueOf(quality).ordinal());

        // The helper's result is cut at the first space, so only the numeric part goes into the
        // edit field.
        String frameRate = MediaConfigHelper.getValidVideoFrameRate(getIntent().getStringExtra("ARG_VIDEO_FRAME_RATE")).split(" ")[0];
        mVideoFrameRateEdit.setText(frameRate);
        mVideoFrameRateEdit.clearFocus();

        // Called directly so the codec, frame size, rotation and audio lists are filled now,
        // instead of waiting for spinner selection callbacks.
        onVideoFormatChanged();
        onVideoCodecChanged();
        onVideoFrameSizeChanged();
    }

    private void initAudioSettings() {
        Bundle args = getIntent().getExtras();
        if (args == null) args = new Bundle();
        String format = args.getString("ARG_AUDIO_FORMAT");
        List<String> formats = MediaConfigHelper.AudioSettings.getAudioFormats();
        // For video, only the audio formats that the chosen video format and codec accept are
        // offered. The audio screen offers the full list.
        if (mMediaType == 1) {
            formats = MediaConfigHelper.VideoSettings.getSupportedAudioFormats((String) mVideoFormatSpinner.getSelectedItem(),
                    (String) mVideoCodecSpinner.getSelectedItem());
        }
        // The extra is lowercased and trimmed before matching. An unmatched or empty value selects
        // index 0.
        int formatInt = (!TextUtils.isEmpty(format) && formats.indexOf(format.toLowerCase().trim()) != -1) ? formats.indexOf(format.toLowerCase().trim()) : 0;

        mAudioFormatSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, formats != null ? formats : new ArrayList<String>()));
        mAudioFormatSpinner.setSelection(formatInt);

        onAudioFormatChanged();
    }

    /**
     * Refreshes the codec list for the new format, preferring the codec passed as ARG_VIDEO_CODEC
     * after getValidVideoCodec adjusts it for this format. It then rebuilds the frame sizes and
     * resets the audio format list to what this format and codec support.
     */
    private void onVideoFormatChanged() {
        String format = ((String) mVideoFormatSpinner.getSelectedItem());
        mVideoFormat.setText(format);
        List<String> codecs = MediaConfigHelper.VideoSettings.getVideoCodecs(format);
        if (codecs == null) codecs = new ArrayList<>();
        String currentCodec = MediaConfigHelper.getValidVideoCodec(format, getIntent().getStringExtra("ARG_VIDEO_CODEC")).toLowerCase().trim();
        int codecIndex = codecs.indexOf(currentCodec) < 0 ? 0 : codecs.indexOf(currentCodec);

        mVideoCodecSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, codecs));
        mVideoCodecSpinner.setSelection(codecIndex);

        // Uses the codec just selected above, so the frame sizes match the refreshed codec list.
        List<String> frameSizes = getFrameSizeList((String) mVideoCodecSpinner.getSelectedItem());
        if (frameSizes == null) frameSizes = new ArrayList<>();
        mFrameSizeSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, frameSizes));
        mFrameSizeSpinner.setSelection(0);


        List<String> audioFormats = MediaConfigHelper.VideoSettings.getSupportedAudioFormats(format, (String) mVideoCodecSpinner.getSelectedItem());
        mAudioFormatSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, audioFormats != null ? audioFormats : new ArrayList<String>()));
        mAudioFormatSpinner.setSelection(0);
    }

    /**
     * Rebuilds the frame sizes and rotation choices for the selected codec. It then reruns
     * initAudioSettings, because the allowed audio formats depend on the codec.
     */
    private void onVideoCodecChanged() {
        String codec = (String) mVideoCodecSpinner.getSelectedItem();

        List<String> frameSizes = getFrameSizeList(codec);
        if (frameSizes == null) frameSizes = new ArrayList<>();
        mFrameSizeSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, frameSizes));
        mFrameSizeSpinner.setSelection(0);

        List<String> rotateValues;
        // h.263 gets only 0° and 180° and no "no change" entry, so one of the two angles is always
        // sent.
        if ("h.263".equalsIgnoreCase(codec)) {
            rotateValues = new ArrayList<>(Arrays.asList(MediaConfigHelper.formatRotation(AVUpdateConfigActivity.this, 0) + " (" + getString(R$string.avc_no_rotation) + ")",
                    MediaConfigHelper.formatRotation(AVUpdateConfigActivity.this, 180)));
        } else {
            rotateValues = new ArrayList<>(Arrays.asList(getString(R$string.avc_no_change),
                    MediaConfigHelper.formatRotation(AVUpdateConfigActivity.this, 0) + " (" + getString(R$string.avc_no_rotation) + ")",
                    MediaConfigHelper.formatRotation(AVUpdateConfigActivity.this, 90),
                    MediaConfigHelper.formatRotation(AVUpdateConfigActivity.this, 180),
                    MediaConfigHelper.formatRotation(AVUpdateConfigActivity.this, 270)));
        }
        mVideoRotationSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, rotateValues));
        mVideoRotationSpinner.setSelection(0);

        initAudioSettings();
    }
    private void onVideoFrameSizeChanged() {
    }

    /**
     * Returns the frame size choices for a codec. Every path puts "no change" first. When the
     * original size is known and can be parsed, the second entry is that size adapted to the
     * selected codec. The standard sizes come from the codec and the orientation of the original
     * frame size.
     */
    private List<String> getFrameSizeList(String videoCodec) {
        String codec = MediaConfigHelper.VideoSettings.getCodecFromFFmpegFormat(videoCodec != null ? videoCodec : "");
        List<String> frameSizes = new ArrayList<>(MediaConfigHelper.VideoSettings.getFrameSizes(codec,
                MediaConfigHelper.getOrientationFromFrameSize(getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE"))));
        // h.263 gets only the standard sizes after "no change", with no current size and no scaled
        // variants.
        if ("h.263".equalsIgnoreCase(codec)) {
            frameSizes.add(0, getString(R$string.avc_no_change));
            return frameSizes;
        }

        String currentFrameSize = getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE");
        if (TextUtils.isEmpty(currentFrameSize)) {
            frameSizes.add(0, getString(R$string.avc_no_change));
            return frameSizes;
        }

        // If the original size cannot be parsed into width and height, only "no change" and the
        // standard sizes are offered.
        if (MediaConfigHelper.parseWH(currentFrameSize) == null) {
            frameSizes.add(0, getString(R$string.avc_no_change));
            return frameSizes;
        }

        String adaptedCurrentFrameStr = MediaConfigHelper.getValidFrameSize(currentFrameSize, ((String) mVideoCodecSpinner.getSelectedItem()));
        Point adaptedCurrentFrameSize = MediaConfigHelper.parseWH(adaptedCurrentFrameStr);
        if (adaptedCurrentFrameSize == null) {
            frameSizes.add(0, getString(R$string.avc_no_change));
            return frameSizes;
        }

        int width = adaptedCurrentFrameSize.x;
        int height = adaptedCurrentFrameSize.y;
        // The ratio is always long side over short side, so it is at least 1 in either
        // orientation. For example, 640x480 gives 1.333.
        double currentRatio = (double) Math.max(width, height) / Math.min(width, height);
        double ratio_16_9 = 16.0 / 9.0;

        // Compares the two ratios rounded to two decimals. 1920x1080, 1280x720 and 854x480 all
        // give "1.78" and count as 16:9; 640x480 gives "1.33" and does not.
        boolean current_16_9 = String.format(Locale.US, "%.2f", ratio_16_9).equals(String.format(Locale.US, "%.2f", currentRatio));

        // A 16:9 source needs no scaled variants, so the list is "no change", the current size,
        // then the standard sizes.
        if (current_16_9) {
            frameSizes.add(0, getString(R$string.avc_no_change));
            frameSizes.add(1, String.format(Locale.US, getString(R$string.avc_main_frame_size), adaptedCurrentFrameSize.x, adaptedCurrentFrameSize.y));
            return frameSizes;
        }

        // Each standard size is followed by a variant scaled to the original aspect ratio
        List<String> newList = new ArrayList<>();
        for (String frameSize : frameSizes) {
            String adaptedFrameStr = MediaConfigHelper.getValidFrameSize(frameSize, ((String) mVideoCodecSpinner.getSelectedItem()));
            Point adaptedFrameSize = MediaConfigHelper.parseWH(adaptedFrameStr);
            if (adaptedFrameSize == null) {
                // A null placeholder keeps newList aligned by index with frameSizes. The merge
                // loop below skips it.
                newList.add(null);
                continue;
            }
            int _width;
            int _height;
            // Portrait sizes keep their width and landscape sizes keep their height. The other
            // side is scaled by the source ratio and truncated. For example, a landscape 1280x720
            // with ratio 1.333 becomes 960x720.
            if (MediaConfigHelper.getOrientationFromFrameSize(adaptedFrameStr) == MediaConfigHelper.VideoSettings.ORIENTATION.PORTRAIT) {
                _width = adaptedFrameSize.x;
                _height = (int) (_width * currentRatio);
            } else {
                _height = adaptedFrameSize.y;
                _width = (int) (_height * currentRatio);
            }
            // For h.264, odd dimensions are rounded down to the even value below, so 641 becomes
            // 640.
            if ("h.264".equalsIgnoreCase(codec)) {
                if (_width % 2 != 0) _width = (_width / 2) * 2;
                if (_height % 2 != 0) _height = (_height / 2) * 2;
            }
            newList.add(String.format(Locale.US, "%dx%d", _width, _height));
        }

        List<String> adaptedFrames = new ArrayList<>();
        for (int i = 0; i < frameSizes.size(); i++) {
            adaptedFrames.add(frameSizes.get(i));
            if (newList.get(i) != null) adaptedFrames.add(newList.get(i));
        }
        adaptedFrames.add(0, getString(R$string.avc_no_change));
        adaptedFrames.add(1, String.format(Locale.US, getString(R$string.avc_main_frame_size), adaptedCurrentFrameSize.x, adaptedCurrentFrameSize.y));
        return adaptedFrames;
    }

    /**
     * Switches between the lossless and lossy controls for the selected audio format. It always
     * rebuilds the sample rate and channel lists with "no change" at position 0.
     */
    private void onAudioFormatChanged() {
        String format = (String) mAudioFormatSpinner.getSelectedItem();
        mAudioFormat.setText(format);
        if (MediaConfigHelper.AudioSettings.isLosslessAudioFormat(format)) {
            mLossyBitrateSettings.setVisibility(View.GONE);
            mBitDepthContainer.setVisibility(View.VISIBLE);

            List<String> bitDepths = MediaConfigHelper.AudioSettings.getBitDepth(format);
            if (bitDepths == null) bitDepths = new ArrayList<>();
            bitDepths.add(0, getString(R$string.avc_no_change));
            mAudioBitDepthSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, bitDepths));
            mAudioBitDepthSpinner.setSelection(0);
        } else {
            mLossyBitrateSettings.setVisibility(View.VISIBLE);
            mBitDepthContainer.setVisibility(View.GONE);

            // The mode from ARG_BITRATE_MODE is used only if the format supports it. Otherwise CBR
            // is checked, for example when an unsupported "vbr" is passed.
            List<String> modes = MediaConfigHelper.AudioSettings.getSupportedBitrateMode(format);
            String mode = getIntent().getStringExtra("ARG_BITRATE_MODE");

            int checkedModeId = mCbrModeRadio.getId();
            if (!TextUtils.isEmpty(mode) && modes.contains(mode.toLowerCase().trim())) {
                checkedModeId = "vbr".equalsIgnoreCase(mode) ? mVbrModeRadio.getId() : mCbrModeRadio.getId();
            }

            // Hides the VBR button for formats that do not list "vbr" among their modes.
            if (modes != null && modes.contains("vbr")) {
                mVbrModeRadio.setVisibility(View.VISIBLE);
            } else {
                mVbrModeRadio.setVisibility(View.GONE);
            }

            // Force update selection in any case
            if (checkedModeId == mBitrateModeRadioGroup.getCheckedRadioButtonId()) {
                onBitrateModeChanged();
            } else {
                mBitrateModeRadioGroup.check(checkedModeId);
            }
        }

        List<String> sampleRates = MediaConfigHelper.AudioSettings.getSampleRates(format);
        if (sampleRates == null) sampleRates = new ArrayList<>();
        sampleRates.add(0, getString(R$string.avc_no_change));
        mAudioSampleRateSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, sampleRates));
        mAudioSampleRateSpinner.setSelection(0);

        List<String> channels = MediaConfigHelper.AudioSettings.getSupportedChannels(format);
        if (channels == null) channels = new ArrayList<>();
        channels.add(0, getString(R$string.avc_no_change));
        mAudioChannelsSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, channels));
        mAudioChannelsSpinner.setSelection(0);
    }

    /**
     * Does nothing while no button is checked (-1). The CBR button loads bitrates and the
     * "bitrate" label. Any other checked button loads VBR quality levels and the "quality" label.
     */
    private void onBitrateModeChanged() {
        int selectedMode = mBitrateModeRadioGroup.getCheckedRadioButtonId();
        if (selectedMode == -1) return;
        List<String> bitrates;
        String format = (String) mAudioFormatSpinner.getSelectedItem();
        if (selectedMode == R$id.cbr_mode_radio) {
            bitrates = MediaConfigHelper.AudioSettings.getCbr(format);
            ((TextView) findViewById(R$id.audio_bitrate_txt)).setText(getString(R$string.avc_audio_bitrate));
        } else {
            bitrates = MediaConfigHelper.AudioSettings.getVbr(format);
            ((TextView) findViewById(R$id.audio_bitrate_txt)).setText(getString(R$string.avc_audio_quality));
        }
        if (bitrates == null) bitrates = new ArrayList<>();

        TextView qualityHint = findViewById(R$id.audio_quality_hint);
        // The hint shows only for VBR with at least two levels, using the first and last entries
        // as the range. It is built before "no change" is inserted, so the range covers only real
        // levels.
        String hintText = selectedMode != R$id.cbr_mode_radio && bitrates.size() >= 2 ? getString(R$string.avc_audio_quality_hint, bitrates.get(0), bitrates.get(bitrates.size() - 1)) : null;
        qualityHint.setText(hintText);

        mAudioBitrateSpinner.setAdapter(new ArrayAdapter<String>(this, R$layout.avc_spinner_item, android.R.id.text1, bitrates));
        bitrates.add(0, getString(R$string.avc_no_change));
        mAudioBitrateSpinner.setSelection(0);
    }

    /**
     * Empty messages are ignored. Others show briefly, centered on screen.
     */
    private void showToast(final String message) {
        if (TextUtils.isEmpty(message)) return;
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
