/*
 * Lets the user set a delay of 0 to 5 seconds for each audio channel, previews the result and
 * hands the chosen values back to the caller. handleIntent builds one row per channel. Each row
 * pairs an edit text with a seek bar, and the seek bar's progress is the only stored value. Text
 * entry, defaults, preset loading and reset all finish by setting that progress. Every progress
 * change, range change, player initialization or switch toggle calls sendCommand, which builds an
 * ffmpeg adelay command from all seek bars for AudioPreview, or clears it when the switch is off.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayEffectActivity extends EffectBaseActivity {
    private SwitchCompat mSwEnable;
    private AudioPreview mAudioPreview;
    private LinearLayout mChannelsContent;
    /**
     * One seek bar per channel, with index i for channel i+1. It is filled in handleIntent and
     * read by every later method, so none of them may run before it.
     */
    private AppCompatSeekBar[] mAppCompatSeeks;

    /**
     * Holds at least 1 once handleIntent has run. It sizes the seek array, the saved preset, the
     * command and the result array.
     */
    private int mNumChannels;

    /**
     * Any change of the switch, including one made by toggle(), rebuilds or removes the preview
     * command.
     */
    private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand();
        }
    };

    @Override
    protected void initViews() {
        mSwEnable = (SwitchCompat) findViewById(R.id.sw_toggle_enable_effect);
        mAudioPreview = findViewById(R.id.audio_preview);
        mChannelsContent = findViewById(R.id.channels);
    }

    @Override
    protected boolean isValidNewPresetName(String str) {
        return !TextUtils.isEmpty(str);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The saved state is applied before the listener is attached, so this setChecked sends no
        // command.
        mSwEnable.setChecked(intent.getBooleanExtra("ARG_DELAY_ENABLED", true));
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

        int numChannels = intent.getIntExtra("ARG_DELAY_NUM_CHANNELS", 2);
        // A missing extra gives 2, and a count of zero or less also falls back to 2, so at least
        // one row always exists.
        mNumChannels = numChannels >= 1 ? numChannels : 2;
        float[] delays = intent.getFloatArrayExtra("ARG_DELAY_DEFAULTS");
        LayoutInflater inflater = LayoutInflater.from(this);
        mAppCompatSeeks = new AppCompatSeekBar[mNumChannels];
        // Drops any rows already present so the views match the new seek array.
        mChannelsContent.removeAllViews();

        for (int i = 0; i < mNumChannels; i++) {
            // Inflated without a parent, so the row's own layout_ attributes are ignored. Width
            // and height are set explicitly before the loop ends.
            View view = inflater.inflate(R.layout.delay_channel_item, null);
            TextView delayChannelTitle = view.findViewById(R.id.delay_channel);
            delayChannelTitle.setText(getString(R.string.audeffect_delay_channel, i + 1));
            AppCompatEditText editText = view.findViewById(R.id.delay_value);
            AppCompatSeekBar seekBar = view.findViewById(R.id.delay_seek);
            // Max 500 at 100 steps per second caps the delay at 5.00 seconds, the same bound the
            // defaults check below uses.
            seekBar.setMax(500);
            seekBar.setProgress(delayToProgress(0f));
            editText.setText(String.format(Locale.US, "%.2f", progressToDelay(seekBar.getProgress())));
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Leaving the field rewrites it from the seek bar, so clamped or unparsable
                    // text is replaced by the value in use. For example, "7" ends up shown as
                    // "5.00".
                    if (!hasFocus) {
                        editText.setText(String.format(Locale.US, "%.2f", progressToDelay(seekBar.getProgress())));
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only text typed while the field has focus drives the seek bar. Text set by
                    // code while it is unfocused is skipped, so seek-to-text updates don't loop
                    // back.
                    if (!editText.hasFocus()) {
                        return;
                    }
                    // Clearing the field means zero delay, though the text stays empty until focus
                    // leaves.
                    if (TextUtils.isEmpty(s.toString().trim())) {
                        seekBar.setProgress(delayToProgress(0f));
                        return;
                    }
                    try {
                        float delay = Float.parseFloat(s.toString().trim());
                        // The seek bar clamps progress outside 0 to 500, so "-1" gives 0 and "9"
                        // gives 500.
                        seekBar.setProgress(delayToProgress(delay));
                    } catch (NumberFormatException e) {
                        // A partial entry such as "." is left as typed, and the seek bar keeps its
                        // value until the text parses or focus leaves.
                        return;
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done normalizes the text to two decimals. Returning false leaves the default
                    // handling of the action in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        editText.setText(String.format(Locale.US, "%.2f", progressToDelay(seekBar.getProgress())));
                    }
                    return false;
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for changes made by code too, so text entry, defaults, presets and
                    // reset all refresh the preview. The text is written back only when the user
                    // drags, so setProgress from the text watcher never overwrites what is being
                    // typed.
                    sendCommand();
                    if (fromUser) {
                        editText.setText(String.format(Locale.US, "%.2f", progressToDelay(progress)));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {

                }
            });

            mAppCompatSeeks[i] = seekBar;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mChannelsContent.addView(view);
            view.setLayoutParams(params);
        }

        // Defaults fill only the first min(channels, delays.length) rows, and values outside 0 to
        // 5 seconds become 0. For example, {1.5, 7} on two channels gives progress 150 and 0.
        if (delays != null) {
            for (int i = 0; i < mAppCompatSeeks.length; i++) {
                if (i >= delays.length) {
                    break;
                }
                float delay = delays[i];
                if (delay < 0 || delay > 5) {
                    delay = 0f;
                }
                // Progress is set first and the text is derived from it, because changes made by
                // code don't update the text. The edit text is found through the seek bar's
                // parent, so it must lie within that parent view in the row layout.
                mAppCompatSeeks[i].setProgress(delayToProgress(delay));
                ((AppCompatEditText)((ViewGroup)mAppCompatSeeks[i].getParent()).findViewById(R.id.delay_value)).setText(String.format(Locale.US, "%.2f", progressToDelay(mAppCompatSeeks[i].getProgress())));
            }
        }

        // Comes after the rows are built, because the callbacks registered above reach
        // sendCommand, which reads every seek bar.
        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    // Seek progress is the delay in hundredths of a second
    private int delayToProgress(float delay) {
        // Casting truncates, so 1.239 seconds maps to 123 and reads back as 1.23.
        return (int) (delay * 100);
    }

    private float progressToDelay(int progress) {
        return progress / 100f;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }

    @Override
    public void onToggleEnableEffect(View view) {
        // Toggling fires the switch listener, which resends or removes the preview command.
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

    public static Intent getStartIntent(Context context, String filePath, long totalDuration, int numChannels,
                                        float[] delays, boolean enabled) {
        return new Intent(context, DelayEffectActivity.class)
                .putExtra("ARG_PATH", filePath)
                .putExtra("ARG_TOTAL_DURATION", totalDuration)
                .putExtra("ARG_DELAY_NUM_CHANNELS", numChannels)
                .putExtra("ARG_DELAY_DEFAULTS", delays)
                .putExtra("ARG_DELAY_ENABLED", enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_effect);
        setTitle(R.string.audeffect_effect_delay_title);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 carries a chosen preset name as the result's data string. Other requests go
        // only to the base class.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String preset = data.getDataString();
                JSONObject object = PresetsPreference.from(this).getDataForPreset(preset, "delay");
                // A null lookup leaves the current values unchanged.
                if (object == null) {
                    return;
                }
                EffectsLogger.i("onLoadPreset", preset + "," + object.toString());
                try {
                    JSONObject data_object = object.getJSONObject("data");
                    int numChannels = data_object.getInt("num_channels");
                    // The stored count is only checked to be positive, and at most mNumChannels
                    // entries are applied. Unlike the defaults path, out-of-range values are
                    // clamped by the seek bar rather than zeroed, so 7 becomes 5.00 and -1 becomes
                    // 0.
                    if (numChannels > 0) {
                        JSONArray delays = data_object.getJSONArray("delays");
                        for (int i = 0; i < mNumChannels; i++) {
                            if (i >= delays.length()) {
                                break;
                            }
                            float delay = (float) delays.getDouble(i);
                            // Each row is set the same way as in handleIntent, and each change of
                            // progress already resends the command.
                            mAppCompatSeeks[i].setProgress(delayToProgress(delay));
                            ((AppCompatEditText)((ViewGroup)mAppCompatSeeks[i].getParent()).findViewById(R.id.delay_value)).setText(String.format(Locale.US, "%.2f", progressToDelay(mAppCompatSeeks[i].getProgress())));
                        }
                        sendCommand();
                    }
                } catch (JSONException e) {
                    // A malformed preset is printed and ignored. Rows set before the failing entry
                    // keep their new values.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected String getEffectTitle() {
        return "delay";
    }

    @Override
    protected boolean onSavePreset(String presetName) {
        // Delays are stored as seconds read back from progress, so a preset holds the two-decimal
        // values shown. The count stored is this screen's channel count.
        JSONObject object = new JSONObject();
        try {
            object.put("delay_unit", "seconds");
            object.put("num_channels", mNumChannels);
            JSONArray delays = new JSONArray();
            for (int i = 0; i < mNumChannels; i++) {
                double delay = progressToDelay(mAppCompatSeeks[i].getProgress());
                delays.put(delay);
            }
            object.put("delays", delays);
        } catch (JSONException e) {
            // A JSON error reports the save as failed without writing anything.
            return false;
        }
        return PresetsPreference.from(this).savePreset("delay", presetName, object);
    }

    protected Command getTestCommand() {
        // The preview range arrives in milliseconds and is converted to seconds for atrim.
        float startSeek = ((float) mAudioPreview.getStartSeek()) / 1000;
        float endSeek = ((float) mAudioPreview.getEndSeek()) / 1000;

        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", mFilePath);
        builder.addOption("-vn");

        // adelay takes milliseconds per channel; a zero delay is sent as 1
        String delayValues = "";
        // For example, progress 150 and 0 give 1500 and 1, joined as "1500|1" once the trailing
        // bar is stripped, so the filter reads atrim=start:end,adelay=1500|1.
        for (int i = 0; i < mNumChannels; i++) {
            int progress = mAppCompatSeeks[i].getProgress();
            int value = (int) (progressToDelay(progress) * 1000);
            value = value > 0 ? value : 1;
            delayValues += value + "|";
        }

        if (delayValues.endsWith("|")) {
            delayValues = delayValues.substring(0, delayValues.length() - 1);
        }
        builder.addCommand("-filter:a", "atrim=" + startSeek + ":" + endSeek + "," + (TextUtils.isEmpty(delayValues) ? delayValues : "adelay=" + delayValues));
        builder.finishCommand(mTestFile.getAbsolutePath(), true);
        return builder.build();
    }

    @Override
    protected void onDonePressed() {
        // Entry i is channel i+1, in seconds, matching the unit extra.
        float[] delays = new float[mNumChannels];
        for (int i = 0; i < mAppCompatSeeks.length; i++) {
            delays[i] = progressToDelay(mAppCompatSeeks[i].getProgress());
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_ENABLED", mSwEnable.isChecked());
        bundle.putString("EXTRA_DELAY_UNIT", "seconds");
        bundle.putInt("EXTRA_NUM_CHANNELS", mNumChannels);
        bundle.putFloatArray("EXTRA_DELAYS", delays);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResetPressed() {
        // Zero progress means no delay. The text is rewritten here because changes made by code
        // leave it untouched, and each actual change of progress also refreshes the preview.
        for (AppCompatSeekBar seekBar : mAppCompatSeeks) {
            seekBar.setProgress(0);
            ((AppCompatEditText)((ViewGroup)seekBar.getParent()).findViewById(R.id.delay_value)).setText(String.format(Locale.US, "%.2f", progressToDelay(seekBar.getProgress())));
        }
    }
}
