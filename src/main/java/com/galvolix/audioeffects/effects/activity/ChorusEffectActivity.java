/*
 * Lets the user set four chorus values (delay, decay, depth, rate) with seek bars paired with text
 * fields, and previews the result by handing an ffmpeg command to the AudioPreview widget.
 * initViews sets each slider's range and default, and handleIntent then applies the caller's
 * extras and attaches the preview callbacks. After that, a slider move, switch toggle, range
 * change or player start calls sendCommand. sendCommand either clears the preview command or
 * rebuilds it from the current slider positions. Text fields push typed numbers into the sliders,
 * and slider values are written back to the fields, saved as JSON presets, or returned to the
 * caller from onDonePressed.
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

public class ChorusEffectActivity extends EffectBaseActivity {

  /**
   * Packs the file path, duration and the four chorus values into the extras that handleIntent
   * reads. A value of zero or less, or one above its slider's top value, is ignored there and the
   * slider keeps its default.
   */
  public static Intent getStartIntent(final Context context, final String filePath,
      final long totalDuration, final float delay, final float decay, final float depth,
      final float rate, final boolean enabled) {
    return new Intent(context, ChorusEffectActivity.class)
        .putExtra("ARG_PATH", filePath)
        .putExtra("ARG_TOTAL_DURATION", totalDuration)
        .putExtra(ARG_DELAY, delay)
        .putExtra(ARG_DEPTH, depth)
        .putExtra(ARG_RATE, rate)
        .putExtra(ARG_DECAY_FACTOR, decay)
        .putExtra(ARG_CHORUS_ENABLED, enabled);
  }

  /**
   * Extra keys shared by getStartIntent and handleIntent; both sides must use the same strings.
   */
  private static final String ARG_CHORUS_ENABLED = "ARG_CHORUS_ENABLED";
  private static final String ARG_DELAY = "ARG_DELAY";
  private static final String ARG_DECAY_FACTOR = "ARG_DECAY_FACTOR";
  private static final String ARG_DEPTH = "ARG_DEPTH";
  private static final String ARG_RATE = "ARG_RATE";

  /**
   * The slider's progress, not the text field, holds the delay value; the text is only a formatted
   * view of it.
   */
  private SeekBar.OnSeekBarChangeListener mOnDelaySeeking = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Runs for programmatic setProgress calls too, so loading a preset or resetting also
      // refreshes the preview.
      sendCommand();
      // Only user drags rewrite the text, so typing into the field (which moves the slider with
      // fromUser false) is not overwritten mid-entry.
      if (fromUser) {
        mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToMilli(progress)));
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
   * Same pattern as the delay listener, for the decay slider.
   */
  private SeekBar.OnSeekBarChangeListener mDecaySeeking = new SeekBar.OnSeekBarChangeListener() {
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

  /**
   * Same pattern as the delay listener, for the depth slider.
   */
  private SeekBar.OnSeekBarChangeListener mOnDepthSeeking = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      sendCommand();
      if (fromUser) {
        mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(progress)));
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
   * Same pattern as the delay listener, for the rate slider.
   */
  private SeekBar.OnSeekBarChangeListener mOnRateSeeking = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      sendCommand();
      if (fromUser) {
        mRateValue.setText(String.format(Locale.US, "%.2f", progressToRate(progress)));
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
   * Attached only in handleIntent, after the initial checked state is applied, so that first
   * setChecked does not build a command.
   */
  private CompoundButton.OnCheckedChangeListener mOnToggleEnableSwitch = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      sendCommand();
    }
  };

  /**
   * All views are looked up in initViews; every method below reads them and so depends on
   * initViews having run first.
   */
  private AudioPreview mAudioPreview;
  private SwitchCompat mSwEnable;
  private AppCompatSeekBar mDelaySeek;
  private AppCompatEditText mDelayValue;
  private AppCompatSeekBar mRateSeek;
  private AppCompatEditText mRateValue;
  private AppCompatSeekBar mDepthSeek;
  private AppCompatEditText mDepthValue;
  private AppCompatSeekBar mDecaySeek;
  private AppCompatEditText mDecayValue;


  @Override
  protected String getEffectTitle() {
    return "chorus";
  }

  /**
   * Builds an ffmpeg command that cuts the selected preview range out of mFilePath, applies the
   * chorus, and writes the result to mTestFile.
   */
  protected Command getTestCommand() {
    // The preview range positions are divided by 1000 to get the second values that atrim takes.
    final float startTimeSecond = mAudioPreview.getStartSeek() / (float) 1000;
    final float endTimeSecond = mAudioPreview.getEndSeek() / (float) 1000;

    final float delay = delayProgressToMilli(mDelaySeek.getProgress());
    final float decay = decayProgressToFactor(mDecaySeek.getProgress());
    final float depth = progressToDepth(mDepthSeek.getProgress());
    final float rate = progressToRate(mRateSeek.getProgress());

    //make chorus
    StringBuilder builder = new StringBuilder();
    // Chorus arguments in ffmpeg's positional order: in_gain:out_gain:delays:decays:speeds:depths.
    // Both gains stay at 1.0, and a single delay/decay/speed/depth gives one chorus voice. With
    // the decay slider at progress 49, the fourth field is 0.5.
    builder.append("chorus");
    builder.append("=");

    builder.append(1.0); //in gain
    builder.append(":");

    builder.append(1.0); //out gain
    builder.append(":");

    builder.append(delay);  //delays
    builder.append(":");

    builder.append(decay); //decay
    builder.append(":");

    builder.append(rate); //speed
    builder.append(":");

    builder.append(depth); //depth

    final String chorusFilter = builder.toString();

    final Command.Builder commandBuilder = new Command.Builder();
    commandBuilder.startCommand();

    //add inputs
    commandBuilder.addCommand("-i", mFilePath);

    //ignore video
    commandBuilder.addOption("-vn");

    // atrim=start:end runs first, so the chorus is applied only to the trimmed range, and both
    // filters go in one comma-separated -filter:a chain.
    final StringBuilder audioFilterBuilder = new StringBuilder();
    audioFilterBuilder.append("atrim");
    audioFilterBuilder.append("=");
    audioFilterBuilder.append(startTimeSecond);
    audioFilterBuilder.append(":");
    audioFilterBuilder.append(endTimeSecond);

    audioFilterBuilder.append(",");

    audioFilterBuilder.append(chorusFilter);

    commandBuilder.addCommand("-filter:a", audioFilterBuilder.toString());
    commandBuilder.finishCommand(mTestFile.getAbsolutePath(), true);

    return commandBuilder.build();
  }

  @Override
  protected void handleIntent(final Intent intent) {
    // Defaults to enabled when the extra is absent. The checked state is set before the listener
    // is attached, so this does not send a command.
    mSwEnable.setChecked(intent.getBooleanExtra(ARG_CHORUS_ENABLED, true));
    mSwEnable.setOnCheckedChangeListener(mOnToggleEnableSwitch);
    // Moving the preview range changes the atrim bounds, so the command is rebuilt.
    mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
      @Override
      public void onRangeChanged(final float startSeek, final float endSeek) {
        sendCommand();
      }
    });
    // The first command is sent once the player is ready, not when the views are set up.
    mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
      @Override
      public void onInitialized(final boolean isPlayable) {
        sendCommand();
      }
    });

    // -1 marks an absent extra. The checks below also reject any value of zero or less, or one
    // above what the slider's max maps to.
    final float delay = intent.getFloatExtra(ARG_DELAY, -1);
    final float decayFactor = intent.getFloatExtra(ARG_DECAY_FACTOR, -1);
    final float depth = intent.getFloatExtra(ARG_DEPTH, -1);
    final float rate = intent.getFloatExtra(ARG_RATE, -1);


    // setProgress fires the listener with fromUser false, which leaves the text alone, so the text
    // is set explicitly from the stored progress. That shows the value after int truncation, not
    // the raw extra.
    if (delay != -1 && delay > 0 && delay <= delayProgressToMilli(mDelaySeek.getMax())) {
      mDelaySeek.setProgress(delayMilliToProgress(delay));
      mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToMilli(mDelaySeek.getProgress())));
    }

    if (decayFactor != -1 && decayFactor > 0 && decayFactor <= decayProgressToFactor(mDecaySeek.getMax())) {
      mDecaySeek.setProgress(decayFactorToProgress(decayFactor));
      mDecayValue.setText(String.format(Locale.US, "%.2f", decayProgressToFactor(mDecaySeek.getProgress())));
    }

    if (depth != -1 && depth > 0 && depth <= progressToDepth(mDepthSeek.getMax())) {
      mDepthSeek.setProgress(depthToProgress(depth));
      mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
    }

    if (rate != -1 && rate > 0 && rate <= progressToRate(mRateSeek.getMax())) {
      mRateSeek.setProgress(rateToProgress(rate));
      mRateValue.setText(String.format(Locale.US, "%1.2f", progressToRate(mRateSeek.getProgress())));
    }

    // Runs last, so the sliders already hold the caller's values when the player initializes and
    // triggers sendCommand.
    mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
  }

  @Override
  protected void initViews() {
    // Each slider gets its max and default before its listener is attached. A listener firing now
    // would call getTestCommand while later seek bars are still unassigned.
    mAudioPreview = findViewById(R.id.audio_preview);
    mSwEnable = findViewById(R.id.sw_toggle_enable_effect);
    mSwEnable.setChecked(true);

    mDepthSeek = findViewById(R.id.depth_seek);
    mDepthValue = findViewById(R.id.depth_value);
    // Depth range 0.01 to 10: max progress is 10*100-1 = 999, which maps back to (999+1)/100 = 10.
    mDepthSeek.setMax(depthToProgress(10f));
    mDepthSeek.setProgress(depthToProgress(4.26f));
    mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
    mDepthSeek.setOnSeekBarChangeListener(mOnDepthSeeking);

    mDelaySeek = findViewById(R.id.delay_seek);
    mDelayValue = findViewById(R.id.delay_value);
    // Delay range 0.01 to 100, giving a max progress of 9999.
    mDelaySeek.setMax(delayMilliToProgress(100f));
    mDelaySeek.setProgress(delayMilliToProgress(80.4f));
    mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToMilli(mDelaySeek.getProgress())));
    mDelaySeek.setOnSeekBarChangeListener(mOnDelaySeeking);

    mRateSeek = findViewById(R.id.rate_seek);
    mRateValue = findViewById(R.id.rate_value);
    // Rate range 0.01 to 20, giving a max progress of 1999.
    mRateSeek.setMax(rateToProgress(20f));
    mRateSeek.setProgress(rateToProgress(6.4f));
    mRateValue.setText(String.format(Locale.US, "%.2f", progressToRate(mRateSeek.getProgress())));
    mRateSeek.setOnSeekBarChangeListener(mOnRateSeeking);

    mDecaySeek = findViewById(R.id.loud_seek);
    mDecayValue = findViewById(R.id.loud_value);
    // Decay range 0.01 to 1: max progress 99. The default 0.5 becomes progress 0.5*100-1 = 49,
    // shown as "0.50".
    mDecaySeek.setMax(decayFactorToProgress(1f));
    mDecaySeek.setProgress(decayFactorToProgress(0.5f));
    mDecayValue.setText(String.format(Locale.US, "%.2f", decayProgressToFactor(mDecaySeek.getProgress())));
    mDecaySeek.setOnSeekBarChangeListener(mDecaySeeking);

    initDelayEditText();
    initRateEditText();
    initDepthEditText();
    initDecayFactorEditText();
  }

  @Override
  protected boolean isValidNewPresetName(final String presetName) {
    // Rejects only null or empty names; a name of spaces passes.
    return !TextUtils.isEmpty(presetName);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Handles only request code 100 with RESULT_OK and non-null data. The data string carries the
    // id of the preset to load.
    if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
      final String presetId = data.getDataString();

      final JSONObject preset = PresetsPreference.from(this).getDataForPreset(presetId, getEffectTitle());

      // An unknown preset id leaves the current settings unchanged.
      if (preset == null) return;

      EffectsLogger.i("onLoadPreset", presetId + "," + preset.toString());

      // All four reads happen before any slider is touched. A missing key throws and applies
      // nothing, not a partial preset. Loaded values are not range-checked as in handleIntent and
      // rely on SeekBar clamping progress to its range.
      try {
        final JSONObject data2 = preset.getJSONObject("data");
        final float delay = (float) data2.getDouble("delay");
        final float rate = (float) data2.getDouble("rate");
        final float depth = (float) data2.getDouble("depth");
        final float decayFactor = (float) data2.getDouble("decay_factor");

        mDepthSeek.setProgress(depthToProgress(depth));
        mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));


        mDelaySeek.setProgress(delayMilliToProgress(delay));
        mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToMilli(mDelaySeek.getProgress())));

        mRateSeek.setProgress(rateToProgress(rate));
        mRateValue.setText(String.format(Locale.US, "%.2f", progressToRate(mRateSeek.getProgress())));

        mDecaySeek.setProgress(decayFactorToProgress(decayFactor));
        mDecayValue.setText(String.format(Locale.US, "%.2f", decayProgressToFactor(mDecaySeek.getProgress())));

        // Covers the case where no progress changed, because the seek listeners, and so
        // sendCommand, fire only on an actual change.
        sendCommand();
      } catch (JSONException e) {

      }
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chorus_effect);
    setTitle(R.string.audeffect_effect_chorus_title);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The preview is released after the base class teardown.
    mAudioPreview.onDestroy();

  }

  @Override
  protected void onDonePressed() {
    // Returns the values decoded from the slider positions along with unit labels, then closes the
    // screen.
    setResult(Activity.RESULT_OK, new Intent()
        .putExtra("EXTRA_ENABLED", mSwEnable.isChecked())
        .putExtra("EXTRA_CHORUS_DELAY_UNIT", "ms")
        .putExtra("EXTRA_CHORUS_RATE_UNIT", "Hz")
        .putExtra("EXTRA_DELAY", delayProgressToMilli(mDelaySeek.getProgress()))
        .putExtra("EXTRA_DECAY_FACTOR", decayProgressToFactor(mDecaySeek.getProgress()))
        .putExtra("EXTRA_DEPTH", progressToDepth(mDepthSeek.getProgress()))
        .putExtra("EXTRA_RATE", progressToRate(mRateSeek.getProgress()))
    );
    finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mAudioPreview.onPause();
  }

  @Override
  protected void onResetPressed() {

    // Restores the same defaults as initViews. The enable switch is not reset.
    mDepthSeek.setProgress(depthToProgress(4.26f));
    mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));

    mDelaySeek.setProgress(delayMilliToProgress(80.4f));
    mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToMilli(mDelaySeek.getProgress())));

    mRateSeek.setProgress(rateToProgress(6.4f));
    mRateValue.setText(String.format(Locale.US, "%.2f", progressToRate(mRateSeek.getProgress())));

    mDecaySeek.setProgress(decayFactorToProgress(0.5f));
    mDecayValue.setText(String.format(Locale.US, "%.2f", decayProgressToFactor(mDecaySeek.getProgress())));

    // Sent explicitly, since sliders already at their defaults fire no change event.
    sendCommand();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mAudioPreview.onResume();
  }

  @Override
  protected boolean onSavePreset(final String presetName) {
    // Keys and units are written here and read back by onActivityResult under the "data" object.
    // Any JSON failure reports the save as failed.
    final JSONObject presetData = new JSONObject();
    try {
      presetData.put("delay_unit", "ms");
      presetData.put("rate_unit", "hz");
      presetData.put("delay", delayProgressToMilli(mDelaySeek.getProgress()));
      presetData.put("rate", progressToRate(mRateSeek.getProgress()));
      presetData.put("depth", progressToDepth(mDepthSeek.getProgress()));
      presetData.put("decay_factor", decayProgressToFactor(mDecaySeek.getProgress()));
    } catch (JSONException e) {
      return false;
    }

    final boolean isSaved = PresetsPreference.from(this).savePreset(getEffectTitle(), presetName, presetData);
    return isSaved;
  }

  @Override
  public void onToggleEnableEffect(View view) {
    // Toggling fires mOnToggleEnableSwitch, once handleIntent has attached it, which refreshes or
    // clears the preview.
    mSwEnable.toggle();
  }

  /**
   * Each slider maps progress p to (p+1)/100, so progress 0 is 0.01 and the value can never reach
   * zero. The four progress-to-value methods below share this formula.
   */
  private float delayProgressToMilli(final int progress) {
    return (progress + 1) / 100f;
  }

  private float progressToRate(final int progress) {
    return (progress + 1) / 100f;
  }

  private float progressToDepth(final int progress) {
    return (progress + 1) / 100f;
  }

  private float decayProgressToFactor(final int progress) {
    return (progress + 1) / 100f;
  }

  /**
   * Inverse of the progress-to-value methods, truncated toward zero: 0.5 gives 49, 0.015 gives 0.5
   * and so 0. Values below 0.01 give a negative progress, which SeekBar raises to 0.
   */
  private int delayMilliToProgress(final float milli) {
    return (int) (milli * 100 - 1);
  }

  private int rateToProgress(final float rate) {
    return (int) (rate * 100 - 1);
  }

  private int depthToProgress(final float depth) {
    return (int) (depth * 100 - 1);
  }

  private int decayFactorToProgress(final float decayFactor) {
    return (int) (decayFactor * 100 - 1);
  }


  private void initDepthEditText() {
    // Leaving the field rewrites it from the slider, normalizing the typed text to two decimals
    // and the clamped in-range value.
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
      public void afterTextChanged(Editable editable) {
        // Ignores text set by code: setText fires this watcher too, and without the focus check
        // each programmatic update would feed back into the slider.
        if (!mDepthValue.hasFocus()) {
          return;
        }

        // An emptied field moves the slider to progress 0, its lowest value of 0.01, while the
        // field stays blank until focus leaves or Done is pressed.
        if (TextUtils.isEmpty(editable.toString().trim())) {
          mDepthSeek.setProgress(depthToProgress(0.01f));
          return;
        }

        // Values above the range are clamped by the slider but stay as typed in the field until it
        // is rewritten.
        try {
          final float value = Float.parseFloat(editable.toString().trim());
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
        // Done rewrites the field from the slider, the same normalization as on focus loss.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          mDepthValue.setText(String.format(Locale.US, "%.2f", progressToDepth(mDepthSeek.getProgress())));
        }
        // Returning false leaves the action unconsumed, so the keyboard's default Done handling
        // still runs.
        return false;
      }
    });
  }

  /**
   * Same focus, watcher and Done handling as initDepthEditText, bound to the delay field and
   * slider.
   */
  private void initDelayEditText() {
    mDelayValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToMilli(mDelaySeek.getProgress())));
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
      public void afterTextChanged(Editable editable) {
        if (!mDelayValue.hasFocus()) {
          return;
        }

        if (TextUtils.isEmpty(editable.toString().trim())) {
          mDelaySeek.setProgress(delayMilliToProgress(0.01f));
          return;
        }

        try {
          final float value = Float.parseFloat(editable.toString().trim());
          mDelaySeek.setProgress(delayMilliToProgress(value));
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
          mDelayValue.setText(String.format(Locale.US, "%.2f", delayProgressToMilli(mDelaySeek.getProgress())));
        }
        return false;
      }
    });
  }

  /**
   * Same focus, watcher and Done handling as initDepthEditText, bound to the decay field and
   * slider.
   */
  private void initDecayFactorEditText() {
    mDecayValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          mDecayValue.setText(String.format(Locale.US, "%.2f", decayProgressToFactor(mDecaySeek.getProgress())));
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
      public void afterTextChanged(Editable editable) {
        if (!mDecayValue.hasFocus()) {
          return;
        }

        if (TextUtils.isEmpty(editable.toString().trim())) {
          mDecaySeek.setProgress(decayFactorToProgress(0.01f));
          return;
        }

        try {
          final float value = Float.parseFloat(editable.toString().trim());
          mDecaySeek.setProgress(decayFactorToProgress(value));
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
          mDecayValue.setText(String.format(Locale.US, "%.2f", decayProgressToFactor(mDecaySeek.getProgress())));
        }
        return false;
      }
    });
  }

  /**
   * Same focus, watcher and Done handling as initDepthEditText, bound to the rate field and
   * slider.
   */
  private void initRateEditText() {
    mRateValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          mRateValue.setText(String.format(Locale.US, "%.2f", progressToRate(mRateSeek.getProgress())));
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
      public void afterTextChanged(Editable editable) {
        if (!mRateValue.hasFocus()) {
          return;
        }

        if (TextUtils.isEmpty(editable.toString().trim())) {
          mRateSeek.setProgress(rateToProgress(0.01f));
          return;
        }


        try {
          final float value = Float.parseFloat(editable.toString().trim());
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
          mRateValue.setText(String.format(Locale.US, "%.2f", progressToRate(mRateSeek.getProgress())));
        }
        return false;
      }
    });
  }

  private void sendCommand() {
    // With the switch off, the preview plays without the chorus command. Otherwise a fresh command
    // is built from the current slider positions on every call.
    if (!mSwEnable.isChecked()) {
      //remove command
      mAudioPreview.removeCommand();
    } else {
      mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
    }

  }
}
