/*
 * Shows a fade effect editor where the user turns fade-in and fade-out on or off, picks each
 * duration from 0 to 20 seconds, and hears the result through an embedded AudioPreview. The only
 * effect state is held in the widgets: the enable switch, two checkboxes and two seek bars.
 * Previews, saved presets and the returned result all read from them. Values come in through the
 * getStartIntent extras or a loaded preset, are written into the widgets, and widget listeners
 * call sendCommand. That call rebuilds an ffmpeg trim-and-fade command from the preview's selected
 * range, or clears it.
 */
package com.galvolix.audioeffects.effects.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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

public class FadeActivity extends EffectBaseActivity {

    private AppCompatTextView mFadeInDurationTxt;
    private AppCompatTextView mFadeOutDurationTxt;

    private SwitchCompat mSwEnable;

    /**
     * Gets a new command from sendCommand whenever a setting or the preview range changes, and has
     * its command removed when nothing would be applied.
     */
    AudioPreview mAudioPreview;

    LinearLayout mFadeinChkToggle;

    CheckBox mChkFadein;

    LinearLayout mFadeoutChkToggle;


    CheckBox mChkFadeout;

    AppCompatSeekBar mSeekFadeout;

    AppCompatSeekBar mSeekFadein;

    /**
     * Durations are whole seconds; handleIntent resets any value outside 0..20 to 0, and a missing
     * enabled flag is read there as true.
     */
    public static Intent getStartIntent(Context context, String filePath, long totalDuration,
                                        boolean fadeIn, int fadeInDuration, boolean fadeOut, int fadeOutDuration, boolean enabled) {
        return new Intent(context, FadeActivity.class)
                .putExtra("ARG_PATH", filePath)
                .putExtra("ARG_TOTAL_DURATION", totalDuration)
                .putExtra("ARG_FADE_IN", fadeIn)
                .putExtra("ARG_FADE_IN_DURATION", fadeInDuration)
                .putExtra("ARG_FADE_OUT", fadeOut)
                .putExtra("ARG_FADE_OUT_DURATION", fadeOutDuration)
                .putExtra("ARG_FADE_ENABLED", enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fade);
        setTitle(R.string.audeffect_effect_fade_title);
    }

    @Override
    protected String getEffectTitle() {
        return "fade";
    }

    /**
     * Attached in handleIntent only after the switch's initial state is set, so restoring that
     * state does not itself trigger a preview.
     */
    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };

    // Seek bar progress maps one-to-one to seconds
    private int progressToDuration(int progress) {
        return progress;
    }

    /**
     * A command is sent when the switch is on and at least one box is checked, even if that box's
     * duration is 0; in that case getTestCommand yields only the atrim filter.
     */
    private void sendCommand(){
        if(mSwEnable.isChecked() && (mChkFadeout.isChecked() || mChkFadein.isChecked())) {
            mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
        } else {
            mAudioPreview.removeCommand();
        }
    }

    /**
     * The four effect keys match those read back in onActivityResult; a JSONException while
     * building aborts the save and reports false.
     */
    @Override
    protected boolean onSavePreset(String presetName) {
        JSONObject data = new JSONObject();
        try {
            data.put("duration_unit", "seconds");
            data.put("fadein", mChkFadein.isChecked());
            data.put("fadein_duration", progressToDuration(mSeekFadein.getProgress()));
            data.put("fadeout", mChkFadeout.isChecked());
            data.put("fadeout_duration", progressToDuration(mSeekFadeout.getProgress()));
        } catch (JSONException e) {
            return false;
        }
        return PresetsPreference.from(FadeActivity.this).savePreset("fade", presetName, data);
    }

    @Override
    public void onToggleEnableEffect(View v){
        // Toggling fires mOnToggleEnableSwitch, which refreshes the preview.
        mSwEnable.toggle();
    }


    /**
     * Unchecking the boxes disables both seek bars through their listeners. The labels are set by
     * hand because programmatic progress changes reach the seek bar listeners with fromUser false,
     * which skips the label update.
     */
    @Override
    protected void onResetPressed() {
        mChkFadein.setChecked(false);
        mChkFadeout.setChecked(false);
        mSeekFadeout.setProgress(0);
        mSeekFadein.setProgress(0);
        mFadeOutDurationTxt.setText(String.format(Locale.US, "%ds",progressToDuration(mSeekFadeout.getProgress())));
        mFadeInDurationTxt.setText(String.format(Locale.US, "%ds",progressToDuration(mSeekFadein.getProgress())));
        mAudioPreview.removeCommand();
    }

    /**
     * Uses EXTRA_ keys, not the ARG_ keys of getStartIntent, so a caller passing these back must
     * map the names.
     */
    @Override
    protected void onDonePressed() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_ENABLED", mSwEnable.isChecked());
        bundle.putBoolean("EXTRA_FADE_IN", mChkFadein.isChecked());
        bundle.putBoolean("EXTRA_FADE_OUT", mChkFadeout.isChecked());
        bundle.putString("EXTRA_FADE_DURATION_UNIT", "seconds");
        bundle.putInt("EXTRA_FADE_IN_DURATION", progressToDuration(mSeekFadein.getProgress()));
        bundle.putInt("EXTRA_FADE_OUT_DURATION", progressToDuration(mSeekFadeout.getProgress()));

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The preview's start and end seeks are in milliseconds and are divided to get seconds. For
     * example, a start of 5000, an end of 35000, fade-in 3 and fade-out 4 give
     * "atrim=5.0:35.0,afade=t=in:st=5.0:d=3,afade=t=out:st=31.0:d=4".
     */
    protected Command getTestCommand() {
        float rangeStart = mAudioPreview.getStartSeek() / 1000f;
        float rangeEnd = mAudioPreview.getEndSeek() / 1000f;

        boolean isFadein = mChkFadein.isChecked();
        boolean isFadeout = mChkFadeout.isChecked();
        int fadeInSeconds = progressToDuration(mSeekFadein.getProgress());
        int fadeOutSeconds = progressToDuration(mSeekFadeout.getProgress());
        String audioFilter = "";
        // A fade is added only when its box is checked and its duration is above zero.
        if(isFadein && fadeInSeconds > 0)
        audioFilter += "afade=t=in:st=" + rangeStart + ":d=" + fadeInSeconds;
        if(isFadeout && fadeOutSeconds > 0) {
            if(!TextUtils.isEmpty(audioFilter))
                audioFilter += ",";
            // atrim keeps the source timestamps, so the fade-out start is measured back from
            // rangeEnd in source time rather than from zero.
            audioFilter += "afade=t=out:st=" + (rangeEnd - fadeOutSeconds) + ":d=" + fadeOutSeconds;
        }

        Command.Builder builder = new Command.Builder();

        builder.startCommand();
        builder.addCommand("-i", mFilePath);
        builder.addOption("-vn");
        // The fade filters follow atrim after a comma; with no fades, the chain is atrim alone.
        builder.addCommand("-filter:a", "atrim=" + rangeStart + ":" + rangeEnd + (TextUtils.isEmpty(audioFilter) ? audioFilter : ","+audioFilter));
        builder.finishCommand(mTestFile.getAbsolutePath(), true);

        return builder.build();
    }

    /**
     * Forwards the lifecycle so the preview's player pauses and resumes with the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mAudioPreview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioPreview.onResume();
    }

    /**
     * The switch is set before its listener is attached, and the range and player-ready callbacks
     * are registered before setMainUri, so the preview rebuilds its command once playback is
     * ready. The seek bars are set before the checkboxes, and the checkbox listeners then enable
     * the matching bars.
     */
    @Override
    protected void handleIntent(Intent intent) {

        mSwEnable.setChecked(intent.getBooleanExtra("ARG_FADE_ENABLED", true));
        mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);

        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float start, float end) {
                sendCommand();
            }
        });

        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean success) {
                sendCommand();
            }
        });

        boolean isFadein = intent.getBooleanExtra("ARG_FADE_IN", false);
        boolean isFadeout = intent.getBooleanExtra("ARG_FADE_OUT", false);
        int fadeInSeconds = intent.getIntExtra("ARG_FADE_IN_DURATION", 0);
        int fadeOutSeconds = intent.getIntExtra("ARG_FADE_OUT_DURATION", 0);

        // Out-of-range values fall to 0, not to the nearest bound: 25 becomes 0, not 20. This
        // keeps progress within the seek bars' maximum of 20.
        if(fadeInSeconds < 0 || fadeInSeconds > 20)
            fadeInSeconds = 0;

        if(fadeOutSeconds < 0 || fadeOutSeconds > 20)
            fadeOutSeconds = 0;

        mSeekFadein.setProgress(fadeInSeconds);
        mSeekFadeout.setProgress(fadeOutSeconds);

        // Set here because programmatic setProgress does not update the labels.
        mFadeInDurationTxt.setText(String.format(Locale.US, "%ds", progressToDuration(mSeekFadein.getProgress())));
        mFadeOutDurationTxt.setText(String.format(Locale.US, "%ds",progressToDuration(mSeekFadeout.getProgress())));

        //Enable check-box
        mChkFadein.setChecked(isFadein);
        mChkFadeout.setChecked(isFadeout);

        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    /**
     * Any non-empty name is accepted, including one that only has spaces.
     */
    @Override
    protected boolean isValidNewPresetName(String name) {
        return !TextUtils.isEmpty(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 returns a preset whose data string is used as the lookup key for
        // getDataForPreset; the stored fields sit under a nested "data" object.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data == null)
                return;
            String uri = data.getDataString();
            PresetsPreference preference = PresetsPreference.from(this);
            JSONObject preset = preference.getDataForPreset(uri, "fade");
            if (preset == null)
                return;
            EffectsLogger.i("onLoadPreset", uri + "," + preset.toString());
            try {
                JSONObject jsonObject = preset.getJSONObject("data");
                // All four keys are read before any widget changes, so a missing or wrongly typed
                // key leaves the screen as it was; the exception is then ignored.
                boolean isFadein = jsonObject.getBoolean("fadein");
                int fadeInSeconds = jsonObject.getInt("fadein_duration");
                boolean isFadeout = jsonObject.getBoolean("fadeout");
                int fadeOutSeconds = jsonObject.getInt("fadeout_duration");

                if(fadeInSeconds < 0 || fadeInSeconds > 20)
                    fadeInSeconds = 0;

                if(fadeOutSeconds < 0 || fadeOutSeconds > 20)
                    fadeOutSeconds = 0;

                mSeekFadein.setProgress(fadeInSeconds);
                mSeekFadeout.setProgress(fadeOutSeconds);

                mFadeInDurationTxt.setText(String.format(Locale.US, "%ds", progressToDuration(mSeekFadein.getProgress())));
                mFadeOutDurationTxt.setText(String.format(Locale.US, "%ds",progressToDuration(mSeekFadeout.getProgress())));

                mChkFadein.setChecked(isFadein);
                mChkFadeout.setChecked(isFadeout);

                // Needed because the setProgress calls above sent commands while the old checkbox
                // state was still in place, and the checkbox listeners only enable the seek bars.
                sendCommand();

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Lets the preview release its player when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }

    /**
     * Both seek bars start disabled and are enabled only while their checkbox is checked.
     */
    @Override
    protected void initViews() {

        mSwEnable = findViewById(R.id.sw_toggle_enable_effect);
        mAudioPreview = findViewById(R.id.audio_preview);

        mFadeinChkToggle = findViewById(R.id.fadein_chk_toggle);
        // The handler uses mChkFadein, which is assigned just below; this is fine because clicks
        // can only arrive after initViews returns.
        mFadeinChkToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row toggles the checkbox and then refreshes the preview, since the
                // checkbox's own listener only enables the seek bar.
                mChkFadein.toggle();
                sendCommand();
            }
        });
        mChkFadein = findViewById(R.id.chk_fadein);

        mFadeoutChkToggle = findViewById(R.id.fadeout_chk_toggle);
        mFadeoutChkToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChkFadeout.toggle();
                sendCommand();
            }
        });

        mFadeInDurationTxt = findViewById(R.id.fadein_time_txt);
        mFadeOutDurationTxt = findViewById(R.id.fadeout_time_txt);


        mChkFadeout = findViewById(R.id.chk_fadeout);
        mSeekFadeout = findViewById(R.id.seek_fadeout);
        mSeekFadein = findViewById(R.id.seek_fadein);
        mSeekFadeout.setEnabled(false);
        mSeekFadein.setEnabled(false);

        mChkFadein.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSeekFadein.setEnabled(isChecked);
            }
        });

        mChkFadeout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSeekFadeout.setEnabled(isChecked);
            }
        });

        // The maximum of 20 matches the 0..20 clamp used when loading values, and each progress
        // step is one second.
        mSeekFadeout.setMax(20);
        mSeekFadein.setMax(20);
        mSeekFadein.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress change, including programmatic ones, so loading values
                // also refreshes the preview; only user drags update the label here.
                sendCommand();
                if (fromUser)
                    mFadeInDurationTxt.setText(String.format(Locale.US, "%ds", progressToDuration(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekFadeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rule as the fade-in bar: the preview refreshes on every change, and the
                // label only changes on user drags.
                sendCommand();
                if (fromUser)
                    mFadeOutDurationTxt.setText(String.format(Locale.US, "%ds", progressToDuration(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
