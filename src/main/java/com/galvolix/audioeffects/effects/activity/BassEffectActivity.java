/*
 * Lets the user set a bass gain of -20 to 20 dB in whole steps, applied as a 100 Hz bass filter
 * with its width given in octaves. A seek bar from 0 to 40 holds the gain as an offset of 20.
 * Changes to the switch, the gain, the trimmed range or the player's readiness go through
 * sendCommand, which updates AudioPreview. handleIntent uses the views found in initViews, so
 * initViews must run first. The gain and the filter settings are returned as result extras, and
 * presets are saved and loaded under the "bass" key.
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

public class BassEffectActivity extends EffectBaseActivity {

    private AppCompatSeekBar mBassSeek;
    private AppCompatTextView mBassValue;
    private AudioPreview mAudioPreview;
    private SwitchCompat mSwEnable;

    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };
    private SeekBar.OnSeekBarChangeListener mOnBassSeeking = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sendCommand();
            if (fromUser) {
                mBassValue.setText(String.format(Locale.US, "%d", progressToBass(progress)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Shifts a gain into seek bar progress: -5 dB becomes 15.
     */
    private int bassToProgress(int bass) {
        return bass + 20;
    }

    public static Intent getStartIntent(Context context, String fileUri, long totalDuration, int currentValue, boolean enabled) {
        return new Intent(context, BassEffectActivity.class)
                .putExtra("ARG_PATH", fileUri)
                .putExtra("ARG_TOTAL_DURATION", totalDuration)
                .putExtra("ARG_BASS", currentValue)
                .putExtra("ARG_BASS_ENABLED", enabled);
    }

    private int progressToBass(int progress) {
        return progress - 20; // 20 is for [-20; 20] range
    }

    /**
     * Only the switch clears the preview. A 0 dB gain still sends a filter command.
     */
    private void sendCommand() {
        if (!mSwEnable.isChecked())
            mAudioPreview.removeCommand();
        else {
            mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
        }
    }

    @Override
    protected String getEffectTitle() {
        return "bass";
    }

    /**
     * Converts the millisecond range to seconds with no extra padding. For example, 1500 and 4000
     * ms at progress 15 give "atrim=1.5:4.0,bass=frequency=100:width_type=o:gain=-5".
     */
    protected Command getTestCommand() {
        final float startSeek = mAudioPreview.getStartSeek() / (float) 1000;
        final float endSeek = mAudioPreview.getEndSeek() / (float) 1000;

        // bass filter: central frequency 100 Hz, width in octaves, gain from the seek bar
        final String var = "bass=frequency=100:width_type=o:gain=" + progressToBass(mBassSeek.getProgress());

        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", mFilePath);
        builder.addOption("-vn");
        builder.addCommand("-filter:a", "atrim=" + startSeek + ":" + endSeek + "," + var);
        builder.finishCommand(mTestFile.getAbsolutePath(), true);
        return builder.build();
    }

    @Override
    protected void handleIntent(Intent i) {
        // The switch is set before its listener is attached, so restoring the state does not send
        // a command.
        mSwEnable.setChecked(i.getBooleanExtra("ARG_BASS_ENABLED", true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);

        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float leftVal, float rightVal) {
                sendCommand();
            }
        });
        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean success) {
                sendCommand();
            }
        });

        int bass = i.getIntExtra("ARG_BASS", 0);
        // A value outside the range is ignored, so the seek bar keeps the 0 dB default set in
        // initViews.
        if (bass >= -20 && bass <= 20) {
            mBassSeek.setProgress(bassToProgress(bass));
            mBassValue.setText(String.format(Locale.US, "%d", progressToBass(mBassSeek.getProgress())));
        }

        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    @Override
    protected void initViews() {
        mAudioPreview = findViewById(R.id.audio_preview);
        mSwEnable = (SwitchCompat) findViewById(R.id.sw_toggle_enable_effect);
        mBassSeek = (AppCompatSeekBar) findViewById(R.id.bass_seek);
        mBassValue = (AppCompatTextView) findViewById(R.id.bass_value);


        mBassSeek.setMax(40); // Full range is 40, from -20 to 20
        // Progress 20 is a gain of 0 dB.
        mBassSeek.setProgress(bassToProgress(0));
        mBassValue.setText(String.format(Locale.US, "%d", progressToBass(mBassSeek.getProgress())));

        mBassSeek.setOnSeekBarChangeListener(mOnBassSeeking);
    }

    @Override
    protected boolean isValidNewPresetName(String name) {
        // Any non-empty name counts as a valid preset name.
        return !TextUtils.isEmpty(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            String presetName = data.getDataString();
            JSONObject obj = PresetsPreference.from(this).getDataForPreset(presetName, getEffectTitle());
            if (obj == null)
                return;

            EffectsLogger.i("onLoadPreset", presetName+","+obj.toString());

            try {
                JSONObject data1 = obj.getJSONObject("data");
                // The loaded gain is not range-checked. SeekBar clamps progress to 0..40, so a
                // stored 30 becomes progress 40 and the label shows 20.
                int bass = data1.getInt("bass");
                // The preview updates only through the seek bar listener, so it does not refresh
                // when the loaded value equals the current progress.
                mBassSeek.setProgress(bassToProgress(bass));
                mBassValue.setText(String.format(Locale.US, "%d", progressToBass(mBassSeek.getProgress())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basseffect);
        setTitle(R.string.audeffect_effect_bass_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }

    @Override
    protected void onDonePressed() {
        // The gain is sent back as a whole number of dB, along with the fixed width type and
        // frequency the preview filter uses.
        final int bassGain = progressToBass(mBassSeek.getProgress());

        Intent i = new Intent();
        i.putExtra("EXTRA_ENABLED", mSwEnable.isChecked());
        i.putExtra("EXTRA_BASS_GAIN_UNIT", "dB");
        i.putExtra("EXTRA_BASS_GAIN", bassGain);
        i.putExtra("EXTRA_BASS_WIDTH_TYPE", "o"); // octaves
        i.putExtra("EXTRA_BASS_FREQUENCY", 100);
        i.putExtra("EXTRA_BASS_FREQUENCY_UNIT", "Hz");
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAudioPreview.onPause();
    }

    @Override
    protected void onResetPressed() {
        mBassSeek.setProgress(bassToProgress(0));
        mBassValue.setText(String.format(Locale.US, "%d", progressToBass(mBassSeek.getProgress())));
        // The command is cleared explicitly, because setProgress fires no event when progress is
        // already 20, and sendCommand never clears the preview for a 0 dB gain.
        mAudioPreview.removeCommand();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioPreview.onResume();
    }

    @Override
    protected boolean onSavePreset(String name) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("bass_unit", "dB");
            // The gain is stored as an integer, which the loader reads back with getInt.
            obj.put("bass", progressToBass(mBassSeek.getProgress()));
        } catch (JSONException ignore) {
            return false;
        }

        return PresetsPreference.from(this).savePreset("bass", name, obj);
    }

    @Override
    public void onToggleEnableEffect(View v) {
        // The toggle fires mOnToggleEnableSwitch, which adds or removes the preview command.
        mSwEnable.toggle();
    }
}
