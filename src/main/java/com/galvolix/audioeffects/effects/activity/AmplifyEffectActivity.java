/*
 * Lets the user choose an amplification between -20 and 20 dB in 0.1 dB steps on a 401-position
 * seek bar. It previews the result through AudioPreview and returns the choice to the caller. The
 * switch listener, the seek bar listener, the range listener and the player-ready callback all go
 * through sendCommand. sendCommand either clears the preview command or rebuilds an ffmpeg command
 * from the current gain and trimmed range. handleIntent uses the views that initViews looks up, so
 * initViews has to run first. Presets are stored and loaded as JSON through PresetsPreference
 * under the "amplify" key.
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

public class AmplifyEffectActivity extends EffectBaseActivity {

    TextView mAmplifyValue;
    AppCompatSeekBar mAmplifySeek;
    AudioPreview mAudioPreview;

    private SwitchCompat mSwEnable;

    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };

    public static Intent getStartIntent(Context context, String fileUri, long totalDuration, float value, boolean enabled) {
        Intent i = new Intent(context, AmplifyEffectActivity.class);
        i.putExtra("ARG_PATH", fileUri);
        i.putExtra("ARG_TOTAL_DURATION", totalDuration);
        i.putExtra("ARG_AMPLIFY_VALUE", value);
        i.putExtra("ARG_AMPLIFY_ENABLED", enabled);
        return i;
    }

    /**
     * Maps progress 0..400 onto -20..20 dB: progress 215 gives -20 + 21.5 = 1.5 dB, and 200 gives
     * exactly 0 dB.
     */
    private float progressToValue(int progress) {
        return -20 + ((float) progress / 10);
    }

    /**
     * A gain of exactly 0 dB leaves the audio unchanged, so it clears the preview command, as a
     * disabled switch does. Any other value rebuilds the command, which writes its output to
     * mTestFile.
     */
    private void sendCommand() {
        if(!mSwEnable.isChecked() ||
                (progressToValue(mAmplifySeek.getProgress())) == 0){
            mAudioPreview.removeCommand();
        }else {
            mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
        }
    }

    /**
     * Inverse of progressToValue. The result is rounded to the nearest step, so a value made by
     * progressToValue maps back to the same progress: 1.5 dB gives 215, then 1.5 dB.
     */
    private int valueToProgress(float value) {
        return Math.round((value - (-20)) * 10);
    }

    @Override
    protected String getEffectTitle() {
        return "amplify";
    }

    /**
     * AudioPreview reports the range in milliseconds, and atrim takes seconds. For example, 1500
     * and 4000 ms become "atrim=1.5:4.5,volume=1.5dB" at progress 215, because half a second is
     * added after the end point.
     */
    protected Command getTestCommand() {
        final float startSeek = mAudioPreview.getStartSeek() / (float) 1000;
        final float endSeek = mAudioPreview.getEndSeek() / (float) 1000;
        final String f = "volume=" + progressToValue(mAmplifySeek.getProgress()) + "dB";

        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", mFilePath);
        builder.addOption("-vn");
        builder.addCommand("-filter:a", "atrim=" + startSeek + ":" + (endSeek + 0.5) + "," + f);
        builder.finishCommand(mTestFile.getAbsolutePath(), true);
        return builder.build();
    }

    @Override
    public void handleIntent(Intent i) {
        // The stored state is applied before the listener is attached, so this setChecked does not
        // trigger sendCommand.
        mSwEnable.setChecked(i.getBooleanExtra("ARG_AMPLIFY_ENABLED", true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);

        // Both callbacks are registered before setMainUri, so they are in place when the preview
        // loads the file.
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

        float amplifyValue = i.getFloatExtra("ARG_AMPLIFY_VALUE", 0.0f);

        EffectsLogger.i("Amplify::", "" + amplifyValue);

        // A value outside the seek bar's range falls back to 0 dB instead of being clamped.
        if (amplifyValue < -20 || amplifyValue > 20) {
            amplifyValue = 0.0f;
        }

        mAmplifySeek.setProgress(valueToProgress(amplifyValue));
        // The label is made from the rounded progress, not the raw extra, so it shows the value
        // the seek bar actually holds.
        mAmplifyValue.setText(String.format(Locale.US, "%.1f dB", progressToValue(mAmplifySeek.getProgress())));

        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    @Override
    protected void initViews() {
        mSwEnable = (SwitchCompat) findViewById(R.id.sw_toggle_enable_effect);
        mAmplifyValue = (TextView) findViewById(R.id.amplify_value);
        mAmplifySeek = (AppCompatSeekBar) findViewById(R.id.amplify_seek);
        mAudioPreview = (AudioPreview) findViewById(R.id.audio_preview);

        // 400 steps of 0.1 dB cover the 40 dB span, and the starting progress of 200 is 0 dB.
        mAmplifySeek.setMax(400);
        mAmplifySeek.setProgress(valueToProgress(0.0f));
        mAmplifyValue.setText(String.format(Locale.US, "%.1f dB", progressToValue(mAmplifySeek.getProgress())));

        mAmplifySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The preview is refreshed on every change, including programmatic ones. The label
                // changes only for user drags, because each programmatic caller sets the label
                // itself.
                sendCommand();
                if (fromUser)
                    mAmplifyValue.setText(String.format(Locale.US, "%.1f dB", progressToValue(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView tv = (TextView) findViewById(R.id.amplify_title);
        // Uses the default locale, while the dB labels elsewhere use Locale.US.
        String str = String.format(Locale.getDefault(), "%d - %d dB", -20, 20);
        tv.setText(getResources().getString(R.string.audeffect_effect_screen_amplifier, str));
    }

    @Override
    protected boolean isValidNewPresetName(String name) {
        // Any non-empty name is accepted, including one made only of spaces.
        return !TextUtils.isEmpty(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 returns the chosen preset name as the data string of the result.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            String presetName = data.getDataString();
            JSONObject obj = PresetsPreference.from(this).getDataForPreset(presetName, getEffectTitle());
            if (obj == null)
                return;

            EffectsLogger.i("onLoadPreset", presetName + "," + obj.toString());

            try {
                // The stored values are expected under a "data" object. A missing or malformed
                // entry is ignored and leaves the current settings as they are.
                JSONObject data1 = obj.getJSONObject("data");
                float amplifyValue = (float) data1.getDouble("amplify_value");
                mAmplifySeek.setProgress(valueToProgress(amplifyValue));
                mAmplifyValue.setText(String.format(Locale.US, "%.1f dB", progressToValue(mAmplifySeek.getProgress())));
                // Called explicitly because setProgress does not fire the listener when the loaded
                // value equals the current progress.
                sendCommand();
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amplify_effect);
        setTitle(R.string.audeffect_effect_amplify_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }

    @Override
    protected void onDonePressed() {
        // The gain is returned as a float in dB, together with the enabled flag, whether or not
        // the effect is enabled.
        final float amplifyValue = progressToValue(mAmplifySeek.getProgress());
        Intent i = new Intent();
        i.putExtra("EXTRA_ENABLED", mSwEnable.isChecked());
        i.putExtra("EXTRA_AMPLIFY", amplifyValue);
        i.putExtra("EXTRA_AMPLIFY_UNIT", "dB");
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
        mAmplifySeek.setProgress(valueToProgress(0.0f));
        mAmplifyValue.setText(String.format(Locale.US, "%.1f dB", progressToValue(mAmplifySeek.getProgress())));
        // The command is cleared directly, because no change event fires when progress is already
        // 200.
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
            obj.put("amplify_unit", "dB");
            // The saved value is the stepped gain read from the seek bar, for example 1.5 at
            // progress 215.
            obj.put("amplify_value", progressToValue(mAmplifySeek.getProgress()));
        } catch (JSONException ignore) {
            return false;
        }

        return PresetsPreference.from(this).savePreset("amplify", name, obj);
    }

    @Override
    public void onToggleEnableEffect(View v) {
        // Toggling the switch fires mOnToggleEnableSwitch, which refreshes the preview.
        mSwEnable.toggle();
    }
}
