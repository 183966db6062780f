/*
 * Lets the user choose a treble gain from -20 to 20 dB for one audio file, hear it on a preview,
 * save or load it as a named preset, and return the choice to the caller. Every change to the
 * switch, the seek bar, the preview range or the preview player goes through sendCommand.
 * sendCommand either clears the preview command or builds a command that trims the selected span
 * and applies a treble filter at 10000 Hz. Reset returns to 0 dB, Done returns the gain with fixed
 * filter settings as result extras, and a chosen preset arrives through onActivityResult with
 * request code 100.
 */
package com.galvolix.audioeffects.effects.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.audioeffects.effects.helper.EffectsLogger;
import com.galvolix.audioeffects.effects.helper.PresetsPreference;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrebleEffectActivity extends EffectBaseActivity {
    private SwitchCompat mSwEnable;
    private AppCompatSeekBar mTrebleSeek;
    private AppCompatTextView mTrebleValue;
    private AudioPreview mAudioPreview;

    /**
     * Any flip of the switch, whether by touch or by toggle() in onToggleEnableEffect, rebuilds or
     * clears the preview command.
     */
    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            TrebleEffectActivity.this.sendCommand();
        }
    };
    private SeekBar.OnSeekBarChangeListener mOnTrebleSeeking = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        // Runs for programmatic setProgress calls as well as drags, so every progress change
        // resends the command. The label is updated here only for drags, which is why each
        // setProgress elsewhere in this class sets the label itself.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            TrebleEffectActivity.this.sendCommand();
            if (fromUser) {
                TrebleEffectActivity.this.mTrebleValue.setText(String.format(Locale.US, "%d", TrebleEffectActivity.this.progressToTreble(progress)));
            }
        }
    };

    /**
     * ARG_TREBLE and ARG_TREBLE_ENABLED are read back in handleIntent.
     */
    public static Intent getStartIntent(Context context, String path, long totalDuration, int treble, boolean enable) {
        return new Intent(context, TrebleEffectActivity.class).putExtra("ARG_PATH", path).putExtra("ARG_TOTAL_DURATION", totalDuration).putExtra("ARG_TREBLE", treble).putExtra("ARG_TREBLE_ENABLED", enable);
    }

    // The seek bar runs from 0 to 40 and maps to a gain of -20..20.
    private int trebleToProgress(int i) {
        return i + 20;
    }

    /**
     * Inverse of trebleToProgress; for example, progress 5 gives -15 dB and progress 40 gives 20
     * dB.
     */
    private int progressToTreble(int i) {
        return i - 20;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mAudioPreview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mAudioPreview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mAudioPreview.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_treble_effect);
        setTitle(R.string.audeffect_effect_treble_title);
    }

    @Override
    protected void initViews() {
        this.mAudioPreview = (AudioPreview) findViewById(R.id.audio_preview);
        this.mSwEnable = (SwitchCompat) findViewById(R.id.sw_toggle_enable_effect);
        this.mTrebleSeek = (AppCompatSeekBar) findViewById(R.id.treble_seek);
        this.mTrebleValue = (AppCompatTextView) findViewById(R.id.treble_value);
        // The maximum of 40 pairs with the offset of 20 in the two conversion methods, so changing
        // one needs the other changed too.
        this.mTrebleSeek.setMax(40);
        this.mTrebleSeek.setProgress(trebleToProgress(0));
        this.mTrebleValue.setText(String.format(Locale.US, "%d", progressToTreble(this.mTrebleSeek.getProgress())));
        // The listener is attached after the initial setProgress, so setting the 0 dB start sends
        // no command.
        this.mTrebleSeek.setOnSeekBarChangeListener(this.mOnTrebleSeeking);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The checked state is set before the listener is attached, so restoring it from the
        // intent sends no command.
        this.mSwEnable.setChecked(intent.getBooleanExtra("ARG_TREBLE_ENABLED", true));
        this.mSwEnable.setOnCheckedChangeListener(this.mOnToggleEnableSwitch);
        // A new trim range or a newly initialised player rebuilds the command, so the preview
        // follows the current span.
        this.mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            public void onRangeChanged(float startSeekRatio, float endSeekRatio) {
                TrebleEffectActivity.this.sendCommand();
            }
        });
        this.mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            public void onInitialized(boolean isSuccess) {
                TrebleEffectActivity.this.sendCommand();
            }
        });
        int gain = intent.getIntExtra("ARG_TREBLE", 0);
        // A missing or out-of-range gain keeps the 0 dB set in initViews.
        if (intent.hasExtra("ARG_TREBLE")) {
            // A gain of 25 fails this check, and the seek bar stays at progress 20 (0 dB).
            if (gain >= -20 && gain <= 20) {
                this.mTrebleSeek.setProgress(trebleToProgress(gain));
                this.mTrebleValue.setText(String.format(Locale.US, "%d", progressToTreble(this.mTrebleSeek.getProgress())));
            }
        }
        this.mAudioPreview.setMainUri(Uri.parse(this.mFilePath), (int) this.mTotalDuration);
    }

    @Override
    protected boolean onSavePreset(String presetName) {
        // Stores the gain in dB under effect type "treble". The result is false if building the
        // JSON fails or if the preferences commit fails.
        JSONObject values = new JSONObject();
        try {
            values.put("treble_unit", "dB");
            values.put("treble", progressToTreble(this.mTrebleSeek.getProgress()));
        } catch (JSONException e) {
            return false;
        }
        return PresetsPreference.from(this).savePreset("treble", presetName, values);
    }

    @Override
    protected boolean isValidNewPresetName(String s) {
        // Any non-empty name is accepted, even one already in use, because savePreset replaces an
        // entry that has the same name.
        return !TextUtils.isEmpty(s);
    }

    @Override
    protected void onResetPressed() {
        // If this changes the progress, the listener sends a command. The removeCommand that
        // follows runs afterwards, so the preview ends with no command even while the switch is
        // on.
        this.mTrebleSeek.setProgress(trebleToProgress(0));
        this.mTrebleValue.setText(String.format(Locale.US, "%d", progressToTreble(this.mTrebleSeek.getProgress())));
        this.mAudioPreview.removeCommand();
    }

    @Override
    protected void onDonePressed() {
        // The gain is returned even when the switch is off, and EXTRA_ENABLED carries that state
        // separately.
        int treble = progressToTreble(this.mTrebleSeek.getProgress());
        Intent data = new Intent();
        data.putExtra("EXTRA_ENABLED", this.mSwEnable.isChecked());
        data.putExtra("EXTRA_TREBLE_GAIN_UNIT", "dB");
        data.putExtra("EXTRA_TREBLE_GAIN", treble);
        data.putExtra("EXTRA_TREBLE_WIDTH_TYPE", "o");
        data.putExtra("EXTRA_TREBLE_FREQUENCY", 10000);
        data.putExtra("EXTRA_TREBLE_FREQUENCY_UNIT", "hz");
        // The frequency and width type match the filter built in
        // getTestCommand.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The data string is the preset name, looked up under effect type "treble". The stored
        // entry nests its values under "data".
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            String id = data.getDataString();
            JSONObject obj = PresetsPreference.from(this).getDataForPreset(id, "treble");
            if (obj != null) {
                EffectsLogger.i("onLoadPreset", id + "," + obj.toString());
                try {
                    // A stored gain is not range-checked here. setProgress clamps it to 0..40, so
                    // a stored 30 becomes progress 40 and the label shows 20. If "data" or
                    // "treble" is missing, the exception is thrown before setProgress, and the
                    // seek bar is left unchanged.
                    this.mTrebleSeek.setProgress(trebleToProgress(obj.getJSONObject("data").getInt("treble")));
                    this.mTrebleValue.setText(String.format(Locale.US, "%d", progressToTreble(this.mTrebleSeek.getProgress())));
                    sendCommand();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onToggleEnableEffect(View view) {
        this.mSwEnable.toggle();
    }

    private void sendCommand() {
        // When the switch is off, the preview gets no command at all rather than a 0 dB filter.
        if (!this.mSwEnable.isChecked()) {
            this.mAudioPreview.removeCommand();
        } else {
            this.mAudioPreview.setCurrentCommand(getTestCommand(), this.mTestFile.getAbsolutePath(), false);
        }
    }

    protected Command getTestCommand() {
        float startSeek = this.mAudioPreview.getStartSeek();
        float endSeek = this.mAudioPreview.getEndSeek();
        // Divides the range bounds by 1000, so a start of 2500 and an end of 10000 become 2.5 and
        // 10.0 in the atrim bounds.
        startSeek /= 1000.0f;
        endSeek /= 1000.0f;
        int progress = this.mTrebleSeek.getProgress();
        // For example, progress 30 gives "gain=10" and progress 0 gives "gain=-20".
        String gainFilter = "treble=frequency=10000:width_type=o:gain=" + progressToTreble(progress);
        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", this.mFilePath);
        builder.addOption("-vn");
        // atrim comes first in the chain, so only the selected span is filtered. With the example
        // values above, this builds "atrim=2.5:10.0,treble=frequency=10000:width_type=o:gain=10".
        builder.addCommand("-filter:a", "atrim=" + startSeek + ":" + endSeek + "," + gainFilter);
        builder.finishCommand(this.mTestFile.getAbsolutePath(), true);
        return builder.build();
    }

    @Override
    protected String getEffectTitle() {
        return "treble";
    }
}
