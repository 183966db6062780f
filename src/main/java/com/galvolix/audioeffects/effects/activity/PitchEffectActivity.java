/*
 * Lets the user pick a pitch value from 1.0 to 150.0 in 0.1 steps, labelled "kHz", and previews it
 * by rebuilding an ffmpeg command. The seek bar holds the value as an integer progress, and the
 * edit text mirrors it. Changes to the seek bar, the enable switch, the preview range or the
 * player setup all go through sendCommand, which either removes the preview command or installs
 * one from getTestCommand. Presets save the current pitch as JSON, a loaded preset arrives in
 * onActivityResult, and Done returns the values as result extras.
 */
package com.galvolix.audioeffects.effects.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.audioeffects.effects.helper.EffectsLogger;
import com.galvolix.audioeffects.effects.helper.PresetsPreference;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PitchEffectActivity extends EffectBaseActivity {

    /**
     * Keys of the launch intent built by getStartIntent and read back in handleIntent.
     */
    private static final String ARG_PITCH_MAIN_FREQUENCY = "ARG_PITCH_MAIN_FREQUENCY";
    private static final String ARG_PITCH_FREQUENCY = "ARG_PITCH_FREQUENCY";
    private static final String ARG_PITCH_ENABLED = "ARG_PITCH_ENABLED";

    /**
     * Keys of the result intent filled in onDonePressed; the unit is always the fixed string
     * "kHz".
     */
    private static final String EXTRA_FREQUENCY_UNIT = "EXTRA_FREQUENCY_UNIT";
    private static final String EXTRA_PITCH_FREQUENCY = "EXTRA_PITCH_FREQUENCY";
    private static final String EXTRA_PITCH_MAIN_FREQUENCY = "EXTRA_PITCH_MAIN_FREQUENCY";
    private static final String EXTRA_ENABLED = "EXTRA_ENABLED";

    private AppCompatSeekBar mPitchSeek;
    private AppCompatEditText mPitchValue;
    private AudioPreview mAudioPreview;

    private SwitchCompat mSwEnable;

    /**
     * Pitch that Reset returns to; handleIntent keeps it between 1 and 150, falling back to 48.1.
     * It is stored in presets and returned on Done.
     */
    private float mMainFrequency;

    private SeekBar.OnSeekBarChangeListener mOnPitchSeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The preview is refreshed for every change, including programmatic ones. The text is
            // rewritten only for user drags, because code that sets the progress also sets the
            // text itself.
            sendCommand();
            if (!fromUser) return;
            mPitchValue.setText(String.format(Locale.US, "%.1f", progressToPitch(progress)));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };


    /**
     * Keeps the edit text and seek bar in step. Typing moves the seek bar live, and losing focus
     * or pressing Done rewrites the text from the seek bar, so clamped or over-precise input is
     * shown as the value actually used.
     */
    private void initPitchEditText() {

        mPitchValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    mPitchValue.setText(String.format(Locale.US, "%.1f", progressToPitch(mPitchSeek.getProgress())));
            }
        });

        mPitchValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reacts only while the field has focus, so setText calls made while it is
                // unfocused do not feed back into the seek bar. A setText made while focused, as
                // on Done, parses back to the same progress.
                if (!mPitchValue.hasFocus()) return;

                if (TextUtils.isEmpty(s.toString().trim())) {
                    // An emptied field moves the seek bar to progress 0, which is pitch 1.0, while
                    // the text stays empty until focus loss or Done.
                    mPitchSeek.setProgress(pitchToProgress(1f));
                } else {
                    try {
                        float pitch = Float.parseFloat(s.toString().trim());
                        // Values under 1 leave the seek bar where it is. Values above 150 map past
                        // 1490, and SeekBar clamps them to its max.
                        if (pitch < 1) return;
                        mPitchSeek.setProgress(pitchToProgress(pitch));
                    } catch (NumberFormatException e) {
                        // A partial entry such as "." or "-" is left as typed until it parses,
                        // or until focus loss or Done rewrites it from the seek bar.
                    }
                }
            }
        });

        mPitchValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    mPitchValue.setText(String.format(Locale.US, "%.1f", progressToPitch(mPitchSeek.getProgress())));
                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });
    }


    /**
     * Rounds to hundredths first so float error cannot drop a step, then truncates toward zero,
     * so input finer than 0.1 rounds down: 2.5 gives 1.5 * 10 = 15, and 2.57 also gives 15.
     */
    private int pitchToProgress(float pitch) {
        return (Math.round(pitch * 100) - 100) / 10;
    }

    /**
     * Inverse of pitchToProgress: progress 471 gives 47.1 + 1 = 48.1, and the max of 1490 gives
     * 150.0.
     */
    private float progressToPitch(int progress) {
        return progress / 10f + 1;
    }

    private void sendCommand() {
        // With the switch off, the preview command is dropped instead of built.
        if (!mSwEnable.isChecked()) {
            mAudioPreview.removeCommand();
        } else {
            mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
        }
    }

    /**
     * The frequencies need no checks here; handleIntent replaces any value outside 1 to 150.
     */
    public static Intent getStartIntent(Context context, String filePath, float mainFrequency,
                                        float pitchFrequency, boolean enableEffect) {
        return new Intent(context, PitchEffectActivity.class)
                .putExtra("ARG_PATH", filePath)
                .putExtra(ARG_PITCH_MAIN_FREQUENCY, mainFrequency)
                .putExtra(ARG_PITCH_FREQUENCY, pitchFrequency)
                .putExtra(ARG_PITCH_ENABLED, enableEffect);
    }

    @Override
    protected String getEffectTitle() {
        return "pitch";
    }

    @Override
    protected void handleIntent(Intent intent) {

        // The switch is set before its listener is attached, so applying the launch state does not
        // rebuild the preview.
        mSwEnable.setChecked(intent.getBooleanExtra(ARG_PITCH_ENABLED, true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);

        // getTestCommand reads the trim range from the preview, so a range change or finished
        // player setup must rebuild the command.
        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float startValue, float endValue) {
                sendCommand();
            }
        });

        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean b) {
                sendCommand();
            }
        });


        // -1 marks a missing extra; it fails the range check below and takes the fallback.
        mMainFrequency = intent.getFloatExtra(ARG_PITCH_MAIN_FREQUENCY, -1f);
        float frequency = intent.getFloatExtra(ARG_PITCH_FREQUENCY, -1f);

        if (mMainFrequency < 1 || mMainFrequency > 150) {
            mMainFrequency = 48.1f;
        }

        // An invalid starting pitch falls back to the main frequency, so a launch with only a
        // valid main value starts there.
        if (frequency < 1 || frequency > 150) {
            frequency = mMainFrequency;
        }

        // This fires the seek listener, and so sendCommand, only if the progress differs from the
        // 471 set in initViews. The text is set explicitly because the listener skips non-user
        // changes.
        mPitchSeek.setProgress(pitchToProgress(frequency));
        mPitchValue.setText(String.format(Locale.US, "%.1f", progressToPitch(mPitchSeek.getProgress())));

        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    @Override
    public void onToggleEnableEffect(View view) {
        mSwEnable.toggle();
    }

    @Override
    protected void initViews() {
        mAudioPreview = findViewById(R.id.audio_preview);
        mSwEnable = findViewById(R.id.sw_toggle_enable_effect);

        mPitchSeek = (AppCompatSeekBar) findViewById(R.id.pitch_seek);
        mPitchValue = (AppCompatEditText) findViewById(R.id.pitch_value);

        // 1490 covers 1.0 to 150.0 in 0.1 steps. It is set before the progress, since the default
        // max of 100 would clamp 471.
        mPitchSeek.setMax(1490);
        mPitchSeek.setProgress(pitchToProgress(48.1f));
        // The listener is attached after the initial progress, so setup does not call sendCommand.
        mPitchSeek.setOnSeekBarChangeListener(mOnPitchSeeking);

        mPitchValue.setText(String.format(Locale.US, "%.1f", progressToPitch(mPitchSeek.getProgress())));
        initPitchEditText();
    }

    @Override
    protected boolean isValidNewPresetName(String presetName) {
        return !TextUtils.isEmpty(presetName);
    }

    @Override
    protected boolean onSavePreset(String presetName) {

        JSONObject jData = new JSONObject();
        try {
            jData.put("frequency_unit", "kHz");
            // Only the pitch is read back when a preset is loaded; the unit and main frequency are
            // stored alongside it.
            jData.put("pitch", progressToPitch(mPitchSeek.getProgress()));
            jData.put("main_frequency", mMainFrequency);
        } catch (JSONException e) {
            return false;
        }

        return PresetsPreference.from(this)
                .savePreset(getEffectTitle(), presetName, jData);
    }

    protected Command getTestCommand() {
        // The preview range is in milliseconds; dividing by 1000f gives seconds for atrim, e.g.
        // 2500 becomes 2.5.
        float startSec = mAudioPreview.getStartSeek() / 1000f;
        float endSec = mAudioPreview.getEndSeek() / 1000f;
        // The pitch times 1000 becomes the asetrate argument, so 48.1 yields about 48100. It is a
        // float in string form, so it includes a decimal point.
        String pitchFilter = "asetrate=" + progressToPitch(mPitchSeek.getProgress()) * 1000;
        Command.Builder cmdBuilder = new Command.Builder();
        cmdBuilder.startCommand();
        cmdBuilder.addCommand("-i", mFilePath);
        cmdBuilder.addOption("-vn");
        // atrim cuts the chosen range first, and the rate filter is then applied to that cut.
        cmdBuilder.addCommand("-filter:a", "atrim=" + startSec + ":" + endSec + "," + pitchFilter);
        cmdBuilder.finishCommand(mTestFile.getAbsolutePath(), true);
        return cmdBuilder.build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioPreview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAudioPreview.onPause();
    }

    @Override
    protected void onResetPressed() {
        // Reset goes back to the main frequency, not to 48.1. sendCommand is called directly
        // because setProgress fires no callback when the progress is already there.
        mPitchSeek.setProgress(pitchToProgress(mMainFrequency));
        mPitchValue.setText(String.format(Locale.US, "%.1f", progressToPitch(mPitchSeek.getProgress())));
        sendCommand();
    }

    @Override
    protected void onDonePressed() {
        // The pitch is read from the seek bar, so it is always a 0.1 step between 1.0 and 150.0.
        Intent data = new Intent()
                .putExtra(EXTRA_ENABLED, mSwEnable.isChecked())
                .putExtra(EXTRA_PITCH_FREQUENCY, progressToPitch(mPitchSeek.getProgress()))
                .putExtra(EXTRA_PITCH_MAIN_FREQUENCY, mMainFrequency)
                .putExtra(EXTRA_FREQUENCY_UNIT, "kHz");

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pitch_effect);
        setTitle(R.string.audeffect_effect_pitch_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 carries a preset name as the data string, in the form PresetsActivity
        // returns it. A null lookup result leaves the settings unchanged.
        if (requestCode == 100 &&
                resultCode == Activity.RESULT_OK && data != null) {

            String jsonUri = data.getDataString();
            PresetsPreference pref = PresetsPreference.from(this);
            JSONObject jParent = pref.getDataForPreset(jsonUri, getEffectTitle());
            if (jParent == null) return;

            EffectsLogger.i("onLoadPreset", jsonUri + "," + jParent.toString());

            try {
                // A preset without a numeric "pitch" throws JSONException, which is ignored, so
                // the current setting stays.
                JSONObject jData = jParent.getJSONObject("data");
                float pitch = (float) jData.getDouble("pitch");
                // Loaded values pass through the seek bar, so they are clamped and cut to 0.1
                // steps just like typed input.
                mPitchSeek.setProgress(pitchToProgress(pitch));
                mPitchValue.setText(String.format(Locale.US, "%.1f", progressToPitch(mPitchSeek.getProgress())));
                sendCommand();
            } catch (JSONException ignored) {
            }
        }
    }
}
