/*
 * Previews ffmpeg's earwax filter on the selected range of a file and returns only whether the
 * effect is enabled. The switch is the sole setting: its toggles, range changes and player
 * initialization all call sendCommand. That call either gives AudioPreview a trim, resample and
 * earwax command or removes the command. Presets are not offered here: their actions are hidden,
 * saving reports failure and reset does nothing.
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

import androidx.appcompat.widget.SwitchCompat;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;

public class EarwaxEffectActivity extends EffectBaseActivity {
    private SwitchCompat mSwEnable;
    private AudioPreview mAudioPreview;

    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };

    @Override
    protected void initViews() {
        mAudioPreview = findViewById(R.id.audio_preview);
        mSwEnable = (SwitchCompat) findViewById(R.id.sw_toggle_enable_effect);
        // Checked before any listener exists, so no command is sent. handleIntent later replaces
        // this with the caller's value.
        mSwEnable.setChecked(true);

        // Clicks on the toggle view flip the switch, and the switch listener then decides what to
        // send once it is attached.
        findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwEnable.toggle();
            }
        });
    }

    @Override
    protected boolean isValidNewPresetName(String str) {
        return !TextUtils.isEmpty(str);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Set before the listener is attached, so restoring the state sends no command.
        mSwEnable.setChecked(intent.getBooleanExtra("ARG_EARWAX_ENABLED", true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);
        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float startTime, float endTime) {
                sendCommand();
            }
        });

        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean ready) {
                sendCommand();
            }
        });

        // The callbacks above are already registered when the preview gets its source, so the
        // initialization callback can send the first command.
        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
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

    private void sendCommand() {
        // With the effect off, the preview drops its command instead of processing the file.
        if (!mSwEnable.isChecked()) {
            mAudioPreview.removeCommand();
            return;
        }

        mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
    }

    public static Intent getStartIntent(Context context, String filePath, long totalDuration, boolean enabled) {
        return new Intent(context, EarwaxEffectActivity.class)
                .putExtra("ARG_PATH", filePath)
                .putExtra("ARG_TOTAL_DURATION", totalDuration)
                .putExtra("ARG_EARWAX_ENABLED", enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earwax_effect);
        setTitle(R.string.audeffect_effect_earwax_title);
        hidePresetActions();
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
    protected String getEffectTitle() {
        return null;
    }

    protected Command getTestCommand() {
        float startSeek = ((float) mAudioPreview.getStartSeek()) / 1000;
        float endSeek = ((float) mAudioPreview.getEndSeek()) / 1000;

        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", mFilePath);
        builder.addOption("-vn");

        String filter = "atrim=" + startSeek + ":" + endSeek;
        // Trims to the preview range in seconds, for example atrim=2.0:7.5, then resamples to
        // 44100 Hz because ffmpeg's earwax accepts only that rate.
        filter = filter + ",aresample=44100,earwax";

        builder.addCommand("-filter:a", filter);
        builder.finishCommand(mTestFile.getAbsolutePath(), true);
        return builder.build();
    }

    @Override
    protected void onDonePressed() {
        // Only the enabled flag is returned, since this effect has no other settings.
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_ENABLED", mSwEnable.isChecked());

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Nothing to reset: the switch is the only state, and reset leaves it as is.
     */
    @Override
    protected void onResetPressed() {

    }

    @Override
    protected boolean onSavePreset(String presetName) {
        // Always reports failure, matching the preset actions hidden in onCreate.
        return false;
    }
}
