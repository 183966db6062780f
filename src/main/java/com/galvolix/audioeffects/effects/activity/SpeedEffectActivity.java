/*
 * Lets the user choose a playback speed from 50 to 200 percent and previews it with an ffmpeg
 * command that trims the selected range and applies atempo. The seek bar holds the value offset by
 * 50. Changes to it, the enable switch, the preview range or the player setup all call
 * sendCommand, which drops the command when the effect is off or the speed is 100. Presets store
 * the speed as JSON, loaded presets arrive in onActivityResult, and Done returns the speed and
 * enabled state as result extras.
 */
package com.galvolix.audioeffects.effects.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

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

public class SpeedEffectActivity extends EffectBaseActivity {

    /**
     * Keys of the result intent built in onDonePressed; the unit is always "%".
     */
    private static final String EXTRA_SPEED_UNIT = "EXTRA_SPEED_UNIT";
    private static final String EXTRA_SPEED = "EXTRA_SPEED";
    private static final String EXTRA_ENABLED = "EXTRA_ENABLED";



    /**
     * Keys of the launch intent from getStartIntent, read in handleIntent.
     */
    private static final String ARG_SPEED = "ARG_SPEED";
    private static final String ARG_SPEED_ENABLED = "ARG_SPEED_ENABLED";

    AppCompatSeekBar mSpeedSeek;
    AudioPreview mAudioPreview;
    TextView mSpeedValue;

    private SwitchCompat mSwEnable;

    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };

    private void sendCommand() {
        int value = progressToValue(mSpeedSeek.getProgress());
        // At 100 percent the audio is unchanged, so the preview command is removed, just as when
        // the effect is disabled.
        if (value == 100 || !mSwEnable.isChecked()) {
            mAudioPreview.removeCommand();
        } else {
            mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
        }
    }

    /**
     * Progress is the speed minus 50, so seek positions 0 to 150 map to 50 to 200 percent; e.g.
     * 100 gives progress 50.
     */
    private int valueToProgress(int value) {
        return value - 50;
    }

    private int progressToValue(int progress) {
        return progress + 50;
    }

    /**
     * Speed is a whole percentage; handleIntent replaces any value outside 50 to 200 with 100.
     */
    public static Intent getStartIntent(Context context, String filePath, long totalDuration,
                                        int speed, boolean enableEffect) {
        Intent intent = new Intent(context, SpeedEffectActivity.class);
        intent.putExtra("ARG_PATH", filePath);
        intent.putExtra("ARG_TOTAL_DURATION", totalDuration);
        intent.putExtra(ARG_SPEED, speed);
        intent.putExtra(ARG_SPEED_ENABLED, enableEffect);
        return intent;
    }

    @Override
    protected String getEffectTitle() {
        return "speed";
    }

    protected Command getTestCommand() {
        // The preview range is in milliseconds; dividing by 1000f gives atrim its seconds.
        float startSec = mAudioPreview.getStartSeek() / 1000f;
        float endSec = mAudioPreview.getEndSeek() / 1000f;
        // atempo takes a factor, so the percentage is divided by 100f: 150 gives 1.5 and 50 gives
        // 0.5.
        String speedFilter = "atempo=" + progressToValue(mSpeedSeek.getProgress()) / 100f;
        Command.Builder cmdBuilder = new Command.Builder();
        cmdBuilder.startCommand();
        cmdBuilder.addCommand("-i", mFilePath);
        cmdBuilder.addOption("-vn");
        cmdBuilder.addCommand("-filter:a", "atrim=" + startSec + ":" + endSec + "," + speedFilter);
        cmdBuilder.finishCommand(mTestFile.getAbsolutePath(), true);
        return cmdBuilder.build();
    }

    @Override
    protected void handleIntent(Intent intent) {

        // The switch is set before its listener is attached, so the initial state does not rebuild
        // the preview.
        mSwEnable.setChecked(intent.getBooleanExtra(ARG_SPEED_ENABLED, true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);

        // getTestCommand reads the trim range from the preview, so range changes and player setup
        // rebuild the command.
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

        // A missing extra defaults to 100, and anything outside 50 to 200 is also replaced by 100.
        int speed = intent.getIntExtra(ARG_SPEED, 100);
        if (speed < 50 || speed > 200) {
            speed = 100;
        }

        // This fires the seek listener only if the progress differs from the 50 set in initViews.
        // The label is set here because the listener skips non-user changes.
        mSpeedSeek.setProgress(valueToProgress(speed));
        mSpeedValue.setText(String.format(Locale.US, "%d %%", progressToValue(mSpeedSeek.getProgress())));
        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    @Override
    protected void initViews() {

        mSwEnable = findViewById(R.id.sw_toggle_enable_effect);

        mSpeedValue = findViewById(R.id.speed_value);
        mSpeedSeek = findViewById(R.id.speed_seek);

        // 150 plus the offset of 50 gives the 200 percent top. It must be set before any progress,
        // or the default max would clamp it.
        mSpeedSeek.setMax(150);

        // The progress is set before the listener is attached, so this does not call sendCommand
        // while mAudioPreview is not yet assigned.
        mSpeedSeek.setProgress(valueToProgress(100));
        mSpeedValue.setText(String.format(Locale.US, "%d %%", progressToValue(mSpeedSeek.getProgress())));

        mSpeedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change refreshes the preview. The label is updated only for user drags,
                // because programmatic callers set it themselves.
                sendCommand();
                if (!fromUser) return;
                mSpeedValue.setText(String.format(Locale.US, "%d %%", progressToValue(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mAudioPreview = (AudioPreview) findViewById(R.id.audio_preview);
        TextView title = (TextView) findViewById(R.id.speed_title);
        // The title shows the fixed 50 to 200 percent range that the seek bar allows.
        String range = String.format(Locale.getDefault(), "%d - %d%%",
                50, 200);
        title.setText(getResources().getString(R.string.audeffect_effect_screen_speed, range));
    }

    @Override
    protected boolean isValidNewPresetName(String presetName) {
        return !TextUtils.isEmpty(presetName);
    }

    @Override
    protected boolean onSavePreset(String presetName) {
        JSONObject jData = new JSONObject();
        try {
            jData.put("speed_unit", "%");
            // Stored as the whole percentage; onActivityResult reads it back with getInt.
            jData.put("speed", progressToValue(mSpeedSeek.getProgress()));
        } catch (JSONException e) {
            return false;
        }

        return PresetsPreference.from(this)
                .savePreset(getEffectTitle(), presetName, jData);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 carries a preset name as the data string, in the form PresetsActivity
        // returns it; a null lookup leaves everything as is.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            String jsonUri = data.getDataString();
            PresetsPreference pref = PresetsPreference.from(this);
            JSONObject jParent = pref.getDataForPreset(jsonUri, getEffectTitle());
            if (jParent == null) return;

            EffectsLogger.i("onLoadPreset", jsonUri + "," + jParent.toString());

            try {
                JSONObject jData = jParent.getJSONObject("data");
                int speed = jData.getInt("speed");
                // A stored value outside 50 to 200 gives a progress outside 0 to 150, which
                // SeekBar clamps.
                mSpeedSeek.setProgress(valueToProgress(speed));
                mSpeedValue.setText(String.format(Locale.US, "%d %%", progressToValue(mSpeedSeek.getProgress())));
                sendCommand();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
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
        // The command is removed directly because speed 100 never has one. Also, setProgress fires
        // no callback if the progress is already 50.
        mSpeedSeek.setProgress(valueToProgress(100));
        mSpeedValue.setText(String.format(Locale.US, "%d %%", progressToValue(mSpeedSeek.getProgress())));
        mAudioPreview.removeCommand();
    }

    @Override
    protected void onDonePressed() {
        // The speed comes from the seek bar, so it is always between 50 and 200.
        int value = progressToValue(mSpeedSeek.getProgress());
        Intent data = new Intent();
        data.putExtra(EXTRA_ENABLED, mSwEnable.isChecked());
        data.putExtra(EXTRA_SPEED, value);
        data.putExtra(EXTRA_SPEED_UNIT, "%");
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_effect);
        setTitle(R.string.audeffect_effect_speed_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }

    @Override
    public void onToggleEnableEffect(View view) {
        mSwEnable.toggle();
    }
}
