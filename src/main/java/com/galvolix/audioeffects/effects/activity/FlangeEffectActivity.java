/*
 * Edits a flanger effect for one audio file: six parameters are each shown as a seek bar plus an
 * editable text field, and the switch turns the effect on or off. Each change rebuilds an ffmpeg
 * command that trims the previewed range and applies the flanger, then hands it to AudioPreview;
 * when the switch is off, the preview command is removed instead. Starting values come from the
 * launch Intent, or from the defaults set in initViews when an extra is missing or out of range.
 * The seek bars hold the real state: text fields push typed values into them and are rewritten
 * from them. Presets are saved and loaded as JSON, and Done returns every value as result extras.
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

/**
 * Also uses mFilePath, mTotalDuration and mTestFile, which are not declared here: the source audio
 * path, the duration given to the preview, and the output file that each preview command writes.
 */
public class FlangeEffectActivity extends EffectBaseActivity {
    private AudioPreview mAudioPreview;

    /**
     * Gates the preview: sendCommand removes the preview command whenever this is unchecked, and
     * onDonePressed reports its state as EXTRA_ENABLED.
     */
    private SwitchCompat mSwEnable;

    /**
     * In each seek bar and text pair below, the seek bar's integer progress is the stored value;
     * the text field shows that progress converted back by the matching progressTo method.
     */
    private AppCompatSeekBar mDelaySeek;
    private AppCompatEditText mDelayValue;

    private AppCompatSeekBar mDepthSeek;
    private AppCompatEditText mDepthValue;

    private AppCompatSeekBar mMixSeek;
    private AppCompatEditText mMixValue;

    private AppCompatSeekBar mRateSeek;
    private AppCompatEditText mRateValue;

    private AppCompatSeekBar mPhaseSeek;
    private AppCompatEditText mPhaseValue;

    private AppCompatSeekBar mFeedbackSeek;
    private AppCompatEditText mFeedbackValue;

    /**
     * Packs the starting values under the keys that handleIntent reads back; delay, depth and rate
     * go in as floats, while feedback, mix and phase go in as ints.
     */
    public static Intent getStartIntent(
            Context context, String filePath, long totalDuration,
            float delay, float depth, int feedback, int mixLevel, float rate, int sweepPhase,
            boolean enabled
    ) {
        return new Intent(context, FlangeEffectActivity.class)
                .putExtra("ARG_PATH", filePath)
                .putExtra("ARG_TOTAL_DURATION", totalDuration)
                .putExtra("ARG_DELAY", delay)
                .putExtra("ARG_DEPTH", depth)
                .putExtra("ARG_FEEDBACK", feedback)
                .putExtra("ARG_MIX", mixLevel)
                .putExtra("ARG_RATE", rate)
                .putExtra("ARG_PHASE", sweepPhase)
                .putExtra("ARG_FLANGER_ENABLED", enabled)
                ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up views in this layout, so it can only find them after this call.
        setContentView(R.layout.activity_flange_effect);
        setTitle(R.string.audeffect_effect_flanger_title);
    }

    @Override
    protected void initViews() {
        mAudioPreview = findViewById(R.id.audio_preview);

        mSwEnable = findViewById(R.id.sw_toggle_enable_effect);

        // Delay
        mDelaySeek = findViewById(R.id.delay_seek);
        mDelayValue = findViewById(R.id.delay_value);
        // Delay uses 0.01 steps, so a 0 to 30 range becomes progress 0 to 3000.
        mDelaySeek.setMax(delayToProgress(30));
        // Defaults are set before the listener is attached, so they don't trigger sendCommand.
        mDelaySeek.setProgress(delayToProgress(0));
        // The text is built from the progress rather than the literal default, so it shows exactly
        // what the slider holds.
        mDelayValue.setText(String.format(Locale.US, "%.2f", progressToDelay(mDelaySeek.getProgress())));
        mDelaySeek.setOnSeekBarChangeListener(mOnDelaySeeking);

        // Depth
        mDepthSeek = findViewById(R.id.depth_seek);
        mDepthValue = findViewById(R.id.depth_value);
        // Depth also uses 0.01 steps: max is 1000 and the default of 2 is progress 200.
        mDepthSeek.setMax(depthToProgress(10));
        mDepthSeek.setProgress(depthToProgress(2));
        mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
        mDepthSeek.setOnSeekBarChangeListener(mOnDepthSeeking);

        // Mix
        mMixSeek = findViewById(R.id.mix_seek);
        mMixValue = findViewById(R.id.mix_value);
        mMixSeek.setMax(100);
        // Mix progress is the level itself, so the default 71 is progress 71.
        mMixSeek.setProgress(mixToProgress(71));
        mMixValue.setText(String.format(Locale.US, "%d", progressToMix(mMixSeek.getProgress())));
        mMixSeek.setOnSeekBarChangeListener(mOnMixSeeking);

        // Rate
        mRateSeek = findViewById(R.id.rate_seek);
        mRateValue = findViewById(R.id.rate_value);
        // rateToProgress(10) is (int)(100 - 1) = 99, so the bar covers 0.1 to 10.0 in 0.1 steps.
        mRateSeek.setMax(rateToProgress(10));
        // 0.5 becomes (int)(5 - 1) = 4, and progressToRate(4) = 0.5 again.
        mRateSeek.setProgress(rateToProgress(0.5f));
        mRateValue.setText(String.format(Locale.US, "%.1f", progressToRate(mRateSeek.getProgress())));
        mRateSeek.setOnSeekBarChangeListener(mOnRateSeeking);

        // Phase
        mPhaseSeek = findViewById(R.id.phase_seek);
        mPhaseValue = findViewById(R.id.phase_value);
        mPhaseSeek.setMax(100);
        mPhaseSeek.setProgress(phaseToProgress(25));
        mPhaseValue.setText(String.format(Locale.US, "%d", progressToPhase(mPhaseSeek.getProgress())));
        mPhaseSeek.setOnSeekBarChangeListener(mOnPhaseSeeking);

        // Feedback
        mFeedbackSeek = findViewById(R.id.feedback_seek);
        mFeedbackValue = findViewById(R.id.feedback_value);
        // 190 spans feedback from -95 to 95, offset by 95; the default 0 is progress 95.
        mFeedbackSeek.setMax(190);
        mFeedbackSeek.setProgress(feedbackToProgress(0));
        mFeedbackValue.setText(String.format(Locale.US, "%d", progressToFeedback(mFeedbackSeek.getProgress())));
        mFeedbackSeek.setOnSeekBarChangeListener(mOnFeedbackSeeking);

        // Text listeners are attached after all the initial setText calls.
        initDelayEditText();
        initDepthEditText();
        initMixEditText();
        initRateEditText();
        initPhaseEditText();
        initFeedbackEditText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview follows this activity's lifecycle; onPause and onDestroy forward the same
        // way.
        mAudioPreview.onResume();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The switch is set before its listener is attached, so restoring the starting state
        // doesn't send a command.
        mSwEnable.setChecked(intent.getBooleanExtra("ARG_FLANGER_ENABLED", true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);
        // The trim bounds are part of the command's atrim filter, so moving the range must rebuild
        // it.
        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float startSeek, float endSeek) {
                sendCommand();
            }
        });

        // Once the player is ready, the command is rebuilt so the first preview already uses the
        // sliders' starting values.
        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean isPlaying) {
                sendCommand();
            }
        });

        // -1 marks a missing extra (Integer.MIN_VALUE for feedback, where -1 is a valid value).
        // Each value is applied only when it lies in its slider range; otherwise the initViews
        // default stays.
        float delay = intent.getFloatExtra("ARG_DELAY", -1);
        // These calls dereference views that initViews assigns, so that method has to run first.
        float depth = intent.getFloatExtra("ARG_DEPTH", -1);
        int mixLevel = intent.getIntExtra("ARG_MIX", -1);
        float rate = intent.getFloatExtra("ARG_RATE", -1);
        int sweepPhase = intent.getIntExtra("ARG_PHASE", -1);
        int feedback = intent.getIntExtra("ARG_FEEDBACK", Integer.MIN_VALUE);

        if (delay != -1 && delay >= 0 && delay <= 30) {
            mDelaySeek.setProgress(delayToProgress(delay));
            mDelayValue.setText(String.format(Locale.US, "%.2f", progressToDelay(mDelaySeek.getProgress())));
        }

        if (depth != -1 && depth >= 0 && depth <= 10) {
            mDepthSeek.setProgress(depthToProgress(depth));
            mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
        }

        if (mixLevel != -1 && mixLevel >= 0 && mixLevel <= 100) {
            mMixSeek.setProgress(mixToProgress(mixLevel));
            mMixValue.setText(String.format(Locale.US, "%d", progressToMix(mMixSeek.getProgress())));
        }

        // Rate requires a value above 0, since the bar's lowest value is 0.1.
        if (rate != -1 && rate > 0 && rate <= 10) {
            mRateSeek.setProgress(rateToProgress(rate));
            mRateValue.setText(String.format(Locale.US, "%.1f", progressToRate(mRateSeek.getProgress())));
        }

        if (sweepPhase != -1 && sweepPhase >= 0 && sweepPhase <= 100) {
            mPhaseSeek.setProgress(phaseToProgress(sweepPhase));
            mPhaseValue.setText(String.format(Locale.US, "%d", progressToPhase(mPhaseSeek.getProgress())));
        }

        // ±95 matches the feedback bar's span; a value like 120 is ignored and the default 0
        // stays.
        if (feedback != Integer.MIN_VALUE && feedback >= -95 && feedback <= 95) { // %
            mFeedbackSeek.setProgress(feedbackToProgress(feedback));
            mFeedbackValue.setText(String.format(Locale.US, "%d", progressToFeedback(mFeedbackSeek.getProgress())));
        }

        // The file is loaded last, after the switch and all six sliders hold their starting
        // values.
        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    @Override
    protected String getEffectTitle() {
        // The same "flanger" string is the preset category used for saving and loading below.
        return "flanger";
    }

    @Override
    protected boolean isValidNewPresetName(String name) {
        // TextUtils.isEmpty does not trim, so a name made only of spaces is accepted.
        return !TextUtils.isEmpty(name);
    }

    @Override
    protected boolean onSavePreset(String name) {
        JSONObject data = new JSONObject();
        try {
            // Unit labels are stored beside the values; the values are in display units, not seek
            // bar progress.
            data.put("delay_unit", "ms");
            data.put("rate_unit", "hz");
            data.put("feedback_unit", "%");

            data.put("delay", progressToDelay(mDelaySeek.getProgress()));
            data.put("depth", progressToDepth(mDepthSeek.getProgress()));
            data.put("mix_level", progressToMix(mMixSeek.getProgress()));
            data.put("rate", progressToRate(mRateSeek.getProgress()));
            data.put("sweep_phase", progressToPhase(mPhaseSeek.getProgress()));
            data.put("feedback", progressToFeedback(mFeedbackSeek.getProgress()));
        } catch (JSONException e) {
            // Any JSON failure reports the save as failed without writing anything.
            return false;
        }

        // Returns whatever PresetsPreference reports for the write.
        return PresetsPreference.from(this).savePreset("flanger", name, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 is handled; the chosen preset's name arrives as the result
        // Intent's data string.
        if (requestCode != 100) return ;

        if (resultCode != RESULT_OK || data == null) return ;

        String presetName = data.getDataString();
        JSONObject presetData =
                PresetsPreference.from(this).getDataForPreset(presetName, "flanger");

        // A name with no stored data under "flanger" leaves every slider unchanged.
        if (presetData == null) return ;

        EffectsLogger.i("onLoadPreset", presetName + "," + presetData.toString());

        try {
            // The saved values sit under the "data" key of the object returned for the preset.
            JSONObject value = presetData.getJSONObject("data");

            // All six values are read before any slider moves, so a missing key throws here and no
            // slider changes. Unlike handleIntent, the values are not range-checked; setProgress
            // clamps anything outside a bar's range to its nearest end.
            float delay = (float) value.getDouble("delay");
            float depth = (float) value.getDouble("depth");
            int mixLevel = value.getInt("mix_level");
            float rate = (float) value.getDouble("rate");
            int sweepPhase = value.getInt("sweep_phase");
            int feedback = value.getInt("feedback");

            mDelaySeek.setProgress(delayToProgress(delay));
            mDelayValue.setText(String.format(Locale.US, "%.2f", progressToDelay(mDelaySeek.getProgress())));
            mDepthSeek.setProgress(depthToProgress(depth));
            mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
            mMixSeek.setProgress(mixToProgress(mixLevel));
            mMixValue.setText(String.format(Locale.US, "%d", progressToMix(mMixSeek.getProgress())));
            mRateSeek.setProgress(rateToProgress(rate));
            mRateValue.setText(String.format(Locale.US, "%.1f", progressToRate(mRateSeek.getProgress())));
            mPhaseSeek.setProgress(phaseToProgress(sweepPhase));
            mPhaseValue.setText(String.format(Locale.US, "%d", progressToPhase(mPhaseSeek.getProgress())));
            mFeedbackSeek.setProgress(feedbackToProgress(feedback));
            mFeedbackValue.setText(String.format(Locale.US, "%d", progressToFeedback(mFeedbackSeek.getProgress())));

            // setProgress does not notify listeners when the value stays the same, so this call
            // makes sure the preview reflects the loaded preset even then.
            sendCommand();
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAudioPreview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }


    @Override
    protected void onResetPressed() {
        // Restores the same defaults that initViews sets, with each text field rewritten from its
        // slider.
        mDelaySeek.setProgress(delayToProgress(0));
        mDelayValue.setText(String.format(Locale.US, "%.2f", progressToDelay(mDelaySeek.getProgress())));
        mDepthSeek.setProgress(depthToProgress(2));
        mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
        mMixSeek.setProgress(mixToProgress(71));
        mMixValue.setText(String.format(Locale.US, "%d", progressToMix(mMixSeek.getProgress())));
        mRateSeek.setProgress(rateToProgress(0.5f));
        mRateValue.setText(String.format(Locale.US, "%.1f", progressToRate(mRateSeek.getProgress())));
        mPhaseSeek.setProgress(phaseToProgress(25));
        mPhaseValue.setText(String.format(Locale.US, "%d", progressToPhase(mPhaseSeek.getProgress())));
        mFeedbackSeek.setProgress(feedbackToProgress(0));
        mFeedbackValue.setText(String.format(Locale.US, "%d", progressToFeedback(mFeedbackSeek.getProgress())));

        // Needed because sliders already at their default fire no change event and so send no
        // command themselves.
        sendCommand();
    }

    @Override
    protected void onDonePressed() {
        // Delay, depth and rate are returned as floats, the rest as ints, all in display units.
        // Shape and interp are the fixed strings that getTestCommand also uses.
        setResult(
                RESULT_OK,
                new Intent()
                        .putExtra("EXTRA_ENABLED", mSwEnable.isChecked())

                        .putExtra("EXTRA_FLANGER_DELAY_UNIT", "ms")
                        .putExtra("EXTRA_DELAY", progressToDelay(mDelaySeek.getProgress()))
                        .putExtra("EXTRA_DEPTH", progressToDepth(mDepthSeek.getProgress()))

                        .putExtra("EXTRA_FLANGER_FEEDBACK_UNIT", "%")
                        .putExtra("EXTRA_FEEDBACK", progressToFeedback(mFeedbackSeek.getProgress()))
                        .putExtra("EXTRA_MIX", progressToMix(mMixSeek.getProgress()))

                        .putExtra("EXTRA_FLANGER_RATE_UNIT", "Hz")
                        .putExtra("EXTRA_RATE", progressToRate(mRateSeek.getProgress()))

                        .putExtra("EXTRA_PHASE", progressToPhase(mPhaseSeek.getProgress()))
                        .putExtra("EXTRA_INTERP", "linear")
                        .putExtra("EXTRA_SHAPE", "sinusoidal")
        );
        finish();
    }

    @Override
    public void onToggleEnableEffect(View view) {
        // toggle() fires mOnToggleEnableSwitch, which rebuilds or removes the preview command.
        mSwEnable.toggle();
    }

    /**
     * This is the single path that updates the preview; every slider, the switch, the range bar
     * and player initialization all call it.
     */
    private void sendCommand() {
        if (!mSwEnable.isChecked()) mAudioPreview.removeCommand();
        else mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
    }

    protected Command getTestCommand() {
        // Dividing by 1.0f forces float math before the division by 1000, so a 1500 ms start
        // becomes 1.5 s rather than 1.
        float startSec = mAudioPreview.getStartSeek() / 1.0f / 1000;
        float endSec = mAudioPreview.getEndSeek() / 1.0f / 1000;

        // Values are joined positionally in ffmpeg flanger's option order: delay, depth, regen,
        // width, speed, shape, phase, interp. Feedback fills regen, mix fills width and rate fills
        // speed. With the defaults this gives "flanger=0.0:2.0:0:71:0.5:sinusoidal:25:linear".
        String result = "flanger=" +
                progressToDelay(mDelaySeek.getProgress()) + ":" +
                progressToDepth(mDepthSeek.getProgress()) + ":" +
                progressToFeedback(mFeedbackSeek.getProgress()) + ":" +
                progressToMix(mMixSeek.getProgress()) + ":" +
                progressToRate(mRateSeek.getProgress()) + ":" +
                "sinusoidal" + ":" +
                progressToPhase(mPhaseSeek.getProgress()) + ":" +
                "linear";

        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", mFilePath);
        // -vn drops any video stream so only audio is processed.
        builder.addOption("-vn");
        // atrim runs first in the comma-separated chain, so only the selected range is flanged.
        builder.addCommand("-filter:a", "atrim=" + startSec+":"+endSec+","+result);
        builder.finishCommand(mTestFile.getAbsolutePath(), true);
        return builder.build();
    }

    private float progressToDelay(int progress) {
        // Progress 1234 gives a delay of 12.34.
        return progress / 100f;
    }

    private int delayToProgress(float delay) {
        // The cast truncates, so 12.345 becomes 1234, which reads back as 12.34.
        return (int) (delay * 100);
    }

    private SeekBar.OnSeekBarChangeListener mOnDelaySeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs before the fromUser check, so changes coming from text, presets or reset also
            // update the preview.
            sendCommand();

            // Changes caused by typing arrive with fromUser false. Skipping the rewrite keeps the
            // field from being reformatted mid-typing (for example "1" turning into "1.00") and
            // from re-entering the text watcher.
            if (!fromUser) return ;

            mDelayValue.setText(String.format(Locale.US, "%.2f", progressToDelay(progress)));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Typing moves the seek bar live; losing focus or pressing Done rewrites the field from the
     * seek bar, so out-of-range or over-precise entries settle on the stored value.
     */
    private void initDelayEditText() {
        mDelayValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mDelayValue.setText(String.format(Locale.US, "%.2f", progressToDelay(mDelaySeek.getProgress())));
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
                // Text set by code while the field is unfocused (initViews, handleIntent) is
                // ignored here; only typing in the focused field drives the seek bar.
                if (!mDelayValue.hasFocus()) return ;

                // Clearing the field sets delay to 0 at once.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    mDelaySeek.setProgress(delayToProgress(0));
                    return;
                }

                try {
                    float value = Float.parseFloat(s.toString().trim());
                    // Out-of-range input is clamped by the seek bar: typing 45 gives 4500, which
                    // is held at 3000. The field keeps showing "45" until focus loss or Done shows
                    // "30.00".
                    mDelaySeek.setProgress(delayToProgress(value));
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
                    // The field is still focused here, so this setText passes through the watcher,
                    // which parses the formatted text back to the same progress.
                    mDelayValue.setText(String.format(Locale.US, "%.2f", progressToDelay(mDelaySeek.getProgress())));
                }
                // Returning false leaves the action unconsumed, so the editor's default Done
                // handling still runs.
                return false;
            }
        });
    }


    private float progressToDepth(int progress) {
        // Same 0.01 scale as delay: progress 200 is depth 2.00.
        return progress / 100f;
    }

    private int depthToProgress(float depth) {
        return (int) (depth * 100);
    }

    private SeekBar.OnSeekBarChangeListener mOnDepthSeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();

            if (!fromUser) return ;

            // Reformats only drags; typed depth text is left as entered.
            mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(progress)));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Same three listeners as the delay field, against the depth bar and its 0 to 10 range.
     */
    private void initDepthEditText() {
        mDepthValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
                }
            }
        });

        mDepthValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mDepthValue.hasFocus()) return ;

                if (TextUtils.isEmpty(s.toString().trim())) {
                    // Clearing the field sets depth to 0.
                    mDepthSeek.setProgress(depthToProgress(0));
                    return;
                }

                try {
                    float value = Float.parseFloat(s.toString().trim());
                    // Typing 12 gives progress 1200, which the bar clamps to 1000, that is 10.00.
                    mDepthSeek.setProgress(depthToProgress(value));
                } catch (NumberFormatException e) {
                    // A partial entry such as "." or "-" is left as typed until it parses, or until
                    // focus loss or Done rewrites it from the seek bar.
                }
            }
        });

        mDepthValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
                }
                return false;
            }
        });
    }

    /**
     * Progress and mix level are the same number, 0 to 100.
     */
    private int progressToMix(int progress) {
        return progress;
    }

    private int mixToProgress(int mix) {
        return mix;
    }

    private SeekBar.OnSeekBarChangeListener mOnMixSeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();

            if (!fromUser) return ;

            // Mix is shown as a whole number because its bar has integer steps.
            mMixValue.setText(String.format(Locale.US, "%d", progressToMix(progress)));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Same listener set as the delay field, but the entry is parsed as an integer.
     */
    private void initMixEditText() {
        mMixValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mMixValue.setText(String.format(Locale.US, "%d", progressToMix(mMixSeek.getProgress())));
                }
            }
        });

        mMixValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mMixValue.hasFocus()) return ;

                if (TextUtils.isEmpty(s.toString().trim())) {
                    mMixSeek.setProgress(mixToProgress(0));
                    return;
                }

                try {
                    // parseInt rejects decimals, so "12.5" leaves the mix bar where it was until
                    // the text becomes a whole number.
                    int value = Integer.parseInt(s.toString().trim());
                    mMixSeek.setProgress(mixToProgress(value));
                } catch (NumberFormatException e) {
                    // A partial entry such as "." or "-" is left as typed until it parses, or until
                    // focus loss or Done rewrites it from the seek bar.
                }
            }
        });

        mMixValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mMixValue.setText(String.format(Locale.US, "%d", progressToMix(mMixSeek.getProgress())));
                }
                return false;
            }
        });
    }

    private float progressToRate(int progress) {
        // Progress 0 is 0.1 Hz and progress 99 is 10.0 Hz; the +1 keeps the lowest rate above
        // zero.
        return (progress + 1) / 10f;
    }

    private int rateToProgress(float rate) {
        // Truncates toward zero: 0.25 gives (int)(1.5) = 1, which reads back as 0.2. Rates below
        // 0.1 give negative progress, which the seek bar clamps to 0.
        return (int) (rate * 10 - 1);
    }

    private SeekBar.OnSeekBarChangeListener mOnRateSeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();

            if (!fromUser) return ;

            // One decimal place matches the 0.1 Hz step.
            mRateValue.setText(String.format(Locale.US, "%.1f", progressToRate(progress)));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Same listener set as the delay field, using one-decimal rate formatting.
     */
    private void initRateEditText() {
        mRateValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mRateValue.setText(String.format(Locale.US, "%.1f", progressToRate(mRateSeek.getProgress())));
                }
            }
        });

        mRateValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mRateValue.hasFocus()) return ;

                if (TextUtils.isEmpty(s.toString().trim())) {
                    // An empty rate field goes to the lowest rate, 0.1, that is progress 0,
                    // because the bar cannot represent 0.
                    mRateSeek.setProgress(rateToProgress(0.1f));
                    return;
                }

                try {
                    float value = Float.parseFloat(s.toString().trim());
                    // Typing "0" gives progress -1, which is clamped to 0 and shown as 0.1 after
                    // focus loss or Done.
                    mRateSeek.setProgress(rateToProgress(value));
                } catch (NumberFormatException e) {
                    // A partial entry such as "." or "-" is left as typed until it parses, or until
                    // focus loss or Done rewrites it from the seek bar.
                }
            }
        });

        mRateValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mRateValue.setText(String.format(Locale.US, "%.1f", progressToRate(mRateSeek.getProgress())));
                }
                return false;
            }
        });
    }

    /**
     * Phase, like mix, stores its percentage directly as progress, 0 to 100.
     */
    private int progressToPhase(int progress) {
        return progress;
    }

    private int phaseToProgress(int phase) {
        return phase;
    }

    private SeekBar.OnSeekBarChangeListener mOnPhaseSeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();

            if (!fromUser) return ;

            // Integer display matches the bar's whole-number steps.
            mPhaseValue.setText(String.format(Locale.US, "%d", progressToPhase(progress)));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Same listener set as the mix field, applied to the phase bar.
     */
    private void initPhaseEditText() {
        mPhaseValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mPhaseValue.setText(String.format(Locale.US, "%d", progressToPhase(mPhaseSeek.getProgress())));
                }
            }
        });

        mPhaseValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mPhaseValue.hasFocus()) return ;

                if (TextUtils.isEmpty(s.toString().trim())) {
                    mPhaseSeek.setProgress(phaseToProgress(0));
                    return;
                }

                try {
                    // Values above 100 are clamped to 100 by the bar; the field shows that only
                    // after focus loss or Done.
                    int value = Integer.parseInt(s.toString().trim());
                    mPhaseSeek.setProgress(phaseToProgress(value));
                } catch (NumberFormatException e) {
                    // A partial entry such as "." or "-" is left as typed until it parses, or until
                    // focus loss or Done rewrites it from the seek bar.
                }
            }
        });

        mPhaseValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mPhaseValue.setText(String.format(Locale.US, "%d", progressToPhase(mPhaseSeek.getProgress())));
                }
                return false;
            }
        });
    }

    private int progressToFeedback(int progress) {
        // Removes the 95 offset: progress 0 is -95, 95 is 0 and 190 is 95.
        return progress - 95;
    }

    private int feedbackToProgress(int feedback) {
        // Adds the offset so negative feedback fits a bar that starts at 0: -40 becomes 55.
        return feedback + 95;
    }

    private SeekBar.OnSeekBarChangeListener mOnFeedbackSeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();

            if (!fromUser) return ;

            // Signed integer display; a drag to the far left shows "-95".
            mFeedbackValue.setText(String.format(Locale.US, "%d", progressToFeedback(progress)));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Same listener set as the mix field, but negative entries are meaningful here.
     */
    private void initFeedbackEditText() {
        mFeedbackValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mFeedbackValue.setText(String.format(Locale.US, "%d", progressToFeedback(mFeedbackSeek.getProgress())));
                }
            }
        });

        mFeedbackValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mFeedbackValue.hasFocus()) return ;

                if (TextUtils.isEmpty(s.toString().trim())) {
                    // Unlike the other fields, clearing feedback moves it to the lowest value, -95
                    // (progress 0), not to 0.
                    mFeedbackSeek.setProgress(feedbackToProgress(-95));
                    return;
                }

                try {
                    // A lone "-" fails to parse and is skipped; once digits follow, "-40" moves
                    // the bar to progress 55.
                    int value = Integer.parseInt(s.toString().trim());
                    mFeedbackSeek.setProgress(feedbackToProgress(value));
                } catch (NumberFormatException e) {
                    // A partial entry such as "." or "-" is left as typed until it parses, or until
                    // focus loss or Done rewrites it from the seek bar.
                }
            }
        });

        mFeedbackValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mFeedbackValue.setText(String.format(Locale.US, "%d", progressToFeedback(mFeedbackSeek.getProgress())));
                }
                return false;
            }
        });
    }


    /**
     * Any change of the switch, whether tapped or from onToggleEnableEffect, re-runs sendCommand,
     * which either installs or removes the preview command.
     */
    private SwitchCompat.OnCheckedChangeListener mOnToggleEnableSwitch = new SwitchCompat.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            sendCommand();
        }
    };
}
