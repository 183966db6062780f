/*
 * Lets the user set an echo's delay and decay on an audio file, hear a preview, and return or
 * store the chosen values. Each value lives in a seek bar in 0.01 steps, and a text field mirrors
 * it in both directions. Any change to a seek bar, the enable switch, the preview range or the
 * preview's start-up rebuilds an FFmpeg command through sendCommand: it trims the chosen range and
 * applies aecho, or the command is removed when the switch is off. initViews sets the ranges and
 * defaults, and handleIntent then overrides them from the launch extras. Done returns the values,
 * and presets are saved and loaded as JSON through PresetsPreference.
 */
package com.galvolix.audioeffects.effects.activity;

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

public class EchoEffectActivity extends EffectBaseActivity {

    private AudioPreview mAudioPreview;
    private SwitchCompat mSwEnable;

    private AppCompatSeekBar mDelaySeek;
    private AppCompatEditText mDelayValue;
    private AppCompatSeekBar mDecaySeek;
    private AppCompatEditText mDecayValue;

    /**
     * Every progress change rebuilds the preview command, including changes set from code. The
     * text is rewritten only for user drags, because code that sets progress either comes from
     * this text field or rewrites the text itself.
     */
    private SeekBar.OnSeekBarChangeListener mOnDelaySeeking
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();
            if (fromUser) {
                mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToSeconds(progress)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private SeekBar.OnSeekBarChangeListener mDecaySeeking
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();
            if (fromUser) {
                mDecayValue.setText(String.format(Locale.US, "%.2f", decayProgressToFactor(progress)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };

    /**
     * Maps seconds to a 0-based progress index with one step per 0.01 s, e.g. 0.4 gives 40 - 1 =
     * 39. The cast truncates, so 0.015 gives 0.5 and then step 0. A value of 0 or below gives a
     * negative index, which SeekBar clamps to 0.
     */
    private int delaySecondsToProgress(float seconds) {
        return (int) ((seconds * 100.0f) - 1);
    }

    /**
     * Inverse of delaySecondsToProgress: progress 0 is 0.01 s and 499 is 5.00 s, so zero delay
     * cannot be chosen.
     */
    private float delayProgressToSeconds(int progress) {
        return (float) (progress + 1) / 100.0f;
    }

    /**
     * Same mapping as delay, over 0.01 to 1.00 once initViews sets the max to 99.
     */
    private int decayFactorToProgress(float factor) {
        return (int) ((factor * 100.0f) - 1);
    }

    private float decayProgressToFactor(int progress) {
        return (float) (progress + 1) / 100.0f;
    }

    /**
     * Builds the launch intent. handleIntent reads these same extra keys, and it ignores a delay
     * or decay that is not above 0 or that exceeds the seek bar's range.
     */
    public static Intent getStartIntent(Context context, String filePath, long totalDuration,
                                        float delay, float decayFactor, boolean isEchoEnabled) {
        return new Intent(context, EchoEffectActivity.class)
                .putExtra("ARG_PATH", filePath)
                .putExtra("ARG_TOTAL_DURATION", totalDuration)
                .putExtra("ARG_DELAY", delay)
                .putExtra("ARG_DECAY_FACTOR", decayFactor)
                .putExtra("ARG_ECHO_ENABLED", isEchoEnabled);
    }

    private void initDecayFactorEditText() {
        mDecayValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainedFocus) {
                if (!gainedFocus) {
                    mDecayValue.setText(String.format(Locale.US, "%.2f",
                            decayProgressToFactor(mDecaySeek.getProgress())));
                }
            }
        });

        mDecayValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus loss, Done and the other code paths set this text while the field lacks
                // focus or after they have moved the seek bar. This guard keeps those writes from
                // feeding back into the seek bar.
                if (!mDecayValue.hasFocus()) return;
                if (TextUtils.isEmpty(s.toString().trim())) {
                    // An empty field selects the lowest step, 0.01, rather than leaving the old
                    // value.
                    mDecaySeek.setProgress(decayFactorToProgress(0.01f));
                    return;
                }
                try {
                    float number = Float.parseFloat(s.toString().trim());
                    // Out-of-range input is clamped by the seek bar, e.g. 3 becomes 299 - capped
                    // to 99, so leaving the field shows 1.00.
                    mDecaySeek.setProgress(decayFactorToProgress(number));
                } catch (NumberFormatException e) {
                    // A partial entry such as "." or "-" is left as typed until it parses, or until
                    // focus loss or Done rewrites it from the seek bar.
                }
            }
        });

        mDecayValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mDecayValue.setText(String.format(Locale.US, "%.2f",
                            decayProgressToFactor(mDecaySeek.getProgress())));
                }
                // Returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs after the text is normalised.
                return false;
            }
        });
    }

    private void initDelayEditText() {
        mDelayValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainedFocus) {
                if (!gainedFocus) {
                    mDelayValue.setText(String.format(Locale.US, "%.2f",
                            delayProgressToSeconds(mDelaySeek.getProgress())));
                }
            }
        });

        mDelayValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same feedback guard as the decay field.
                if (!mDelayValue.hasFocus()) return;
                if (TextUtils.isEmpty(s.toString().trim())) {
                    mDelaySeek.setProgress(delaySecondsToProgress(0.01f));
                    return;
                }
                try {
                    float number = Float.parseFloat(s.toString().trim());
                    // A typed 7 maps to 699 and is clamped to the max of 499, so leaving the field
                    // rewrites it as 5.00.
                    mDelaySeek.setProgress(delaySecondsToProgress(number));
                } catch (NumberFormatException e) {
                    // A partial entry such as "." or "-" is left as typed until it parses, or until
                    // focus loss or Done rewrites it from the seek bar.
                }
            }
        });

        mDelayValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mDelayValue.setText(String.format(Locale.US, "%.2f",
                            delayProgressToSeconds(mDelaySeek.getProgress())));
                }
                return false;
            }
        });

    }

    /**
     * The only place the preview command changes. It reads the live switch and seek bars, so
     * callers need only call it after changing any of them.
     */
    private void sendCommand() {
        if (!mSwEnable.isChecked()) {
            mAudioPreview.removeCommand();
        } else {
            mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
        }
    }

    @Override
    protected String getEffectTitle() {
        return "echo";
    }

    protected Command getTestCommand() {
        // The preview's range comes in milliseconds, and atrim takes seconds.
        float startTime = mAudioPreview.getStartSeek() / 1000.0f;
        float endTime = mAudioPreview.getEndSeek() / 1000.0f;
        float delay = delayProgressToSeconds(mDelaySeek.getProgress());
        float decayFactor = decayProgressToFactor(mDecaySeek.getProgress());

        // FFmpeg aecho takes input gain, output gain, delay in milliseconds and decay. A delay of
        // 0.4 s with decay 0.3 gives "aecho=1.0:1.0:400.0:0.3".
        String FILTER_VALUE = "aecho=1.0:1.0:" + (delay * 1000) + ":" + decayFactor;
        Command.Builder commandBuilder = new Command.Builder();
        commandBuilder.startCommand();
        commandBuilder.addCommand("-i", mFilePath);
        // -vn drops any video stream so the output holds audio only.
        commandBuilder.addOption("-vn");
        // atrim runs before aecho in the filter chain, so only the selected range is echoed and
        // written to the test file.
        commandBuilder.addCommand("-filter:a", "atrim=" + startTime + ":" + endTime + "," + FILTER_VALUE);
        commandBuilder.finishCommand(mTestFile.getAbsolutePath(), true);
        return commandBuilder.build();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The switch is set before its listener is attached, so restoring the saved state does not
        // itself trigger sendCommand.
        mSwEnable.setChecked(intent.getBooleanExtra("ARG_ECHO_ENABLED", true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);

        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float startPos, float endPos) {
                sendCommand();
            }
        });

        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean isInitialized) {
                sendCommand();
            }
        });

        // -1 marks a missing extra. Values not above 0 or past the seek bar's max keep the
        // defaults from initViews. This check reads getMax, so it relies on initViews having
        // already set the ranges.
        float delay = intent.getFloatExtra("ARG_DELAY", -1);
        float decayFactor = intent.getFloatExtra("ARG_DECAY_FACTOR", -1);

        if (delay != -1 && delay > 0 && delay <= delayProgressToSeconds(mDelaySeek.getMax())) {
            mDelaySeek.setProgress(delaySecondsToProgress(delay));
            mDelayValue.setText(String.format(Locale.US, "%.2f",
                    delayProgressToSeconds(mDelaySeek.getProgress())));
        }

        if (decayFactor != -1 && decayFactor > 0 &&
                decayFactor <= decayProgressToFactor(mDecaySeek.getMax())) {
            mDecaySeek.setProgress(decayFactorToProgress(decayFactor));
            mDecayValue.setText(String.format(Locale.US, "%.2f",
                    decayProgressToFactor(mDecaySeek.getProgress())));
        }

        // The media is loaded last, after the range and initialisation callbacks are registered,
        // so the first preview command is built once playback is ready.
        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    @Override
    protected void initViews() {
        mAudioPreview = findViewById(R.id.audio_preview);

        mSwEnable = findViewById(R.id.sw_toggle_enable_effect);
        mDelaySeek = findViewById(R.id.delay_seek);
        mDelayValue = findViewById(R.id.delay_value);
        // The max is set before the progress, so the default is not clamped against the bar's
        // previous max. The delay range is 0.01 to 5.00 s.
        mDelaySeek.setMax(delaySecondsToProgress(5.0f));
        mDelaySeek.setProgress(delaySecondsToProgress(0.4f));
        mDelayValue.setText(String.format(Locale.US, "%.2f",
                delayProgressToSeconds(mDelaySeek.getProgress())));
        // Listeners are attached only after the defaults are set, so these initial values do not
        // trigger sendCommand.
        mDelaySeek.setOnSeekBarChangeListener(mOnDelaySeeking);

        // The loud_seek and loud_value views hold the decay factor.
        mDecaySeek = findViewById(R.id.loud_seek);
        mDecayValue = findViewById(R.id.loud_value);
        mDecaySeek.setMax(decayFactorToProgress(1.0f));
        mDecaySeek.setProgress(decayFactorToProgress(0.3f));
        mDecayValue.setText(String.format(Locale.US, "%.2f",
                decayProgressToFactor(mDecaySeek.getProgress())));
        mDecaySeek.setOnSeekBarChangeListener(mDecaySeeking);

        initDelayEditText();
        initDecayFactorEditText();
    }

    @Override
    protected boolean isValidNewPresetName(String presetName) {
        // Any non-empty name is accepted. Duplicate names are not checked here.
        return !TextUtils.isEmpty(presetName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100: request code of the load-preset screen
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The chosen preset's name arrives as the result intent's data string.
                    final String presetName = data.getDataString();
                    PresetsPreference preferenceHelper = PresetsPreference.from(this);
                    final JSONObject jsonObject = preferenceHelper.getDataForPreset(presetName, "echo");
                    if (jsonObject == null) return;
                    EffectsLogger.i("onLoadPreset", presetName + "," + jsonObject.toString());
                    JSONObject childObject;
                    try {
                        childObject = jsonObject.getJSONObject("data");
                        // Both values are read before either seek bar moves. A missing key throws
                        // first, so a broken preset changes nothing.
                        float delay = (float) childObject.getDouble("delay");
                        float decayFactor = (float) childObject.getDouble("decay_factor");
                        // A loaded value is clamped and truncated like typed input, and the text
                        // is then rewritten from the resulting progress.
                        mDelaySeek.setProgress(delaySecondsToProgress(delay));
                        mDelayValue.setText(String.format(Locale.US, "%.2f",
                                delayProgressToSeconds(mDelaySeek.getProgress())));
                        mDecaySeek.setProgress(decayFactorToProgress(decayFactor));
                        mDecayValue.setText(String.format(Locale.US, "%.2f",
                                decayProgressToFactor(mDecaySeek.getProgress())));
                        // The seek bar listeners already rebuild the command. This call also
                        // covers the case where the progress did not change.
                        sendCommand();
                    } catch (JSONException e) {
                        //ignored
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echo_effect);
        setTitle(R.string.audeffect_effect_echo_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }

    @Override
    protected void onDonePressed() {
        // Values are taken from the seek bars rather than the text fields, so a half-typed entry
        // is never returned.
        setResult(RESULT_OK, new Intent()
                .putExtra("EXTRA_ENABLED", mSwEnable.isChecked())
                .putExtra("EXTRA_ECHO_DELAY_UNIT", "seconds")
                .putExtra("EXTRA_DELAY", delayProgressToSeconds(mDelaySeek.getProgress()))
                .putExtra("EXTRA_DECAY_FACTOR", decayProgressToFactor(mDecaySeek.getProgress())));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAudioPreview.onPause();
    }

    @Override
    protected void onResetPressed() {
        // Restores the same defaults as initViews, 0.4 s and 0.3. The enable switch is left as it
        // is.
        mDelaySeek.setProgress(delaySecondsToProgress(0.4f));
        mDelayValue.setText(String.format(Locale.US, "%.2f",
                delayProgressToSeconds(mDelaySeek.getProgress())));
        mDecaySeek.setProgress(decayFactorToProgress(0.3f));
        mDecayValue.setText(String.format(Locale.US, "%.2f",
                decayProgressToFactor(mDecaySeek.getProgress())));
        sendCommand();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioPreview.onResume();
    }

    @Override
    protected boolean onSavePreset(String presetName) {
        JSONObject dataObject = new JSONObject();
        try {
            // onActivityResult reads "delay" and "decay_factor" back from under the preset's
            // "data" object. "delay_unit" is stored but not read on load.
            dataObject.put("delay_unit", "seconds");
            dataObject.put("delay", delayProgressToSeconds(mDelaySeek.getProgress()));
            dataObject.put("decay_factor", decayProgressToFactor(mDecaySeek.getProgress()));
        } catch (JSONException e) {
            // A failed put reports the save as unsuccessful without touching stored presets.
            return false;
        }
        PresetsPreference preferenceHelper = PresetsPreference.from(this);
        return preferenceHelper.savePreset("echo", presetName, dataObject);
    }

    @Override
    public void onToggleEnableEffect(View view) {
        // toggle fires the switch's listener, so the preview command is rebuilt just as for a
        // direct tap.
        mSwEnable.toggle();
    }
}
