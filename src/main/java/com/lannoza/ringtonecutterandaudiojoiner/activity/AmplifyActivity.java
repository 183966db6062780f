/*
 * Lets the user raise or lower the volume of one audio file and save the result as an MP3.
 * Launched without the ARG_RETURN_DATA extra, it opens the media picker and closes; launched with
 * it, it reads the file at the intent's data string, and once that succeeds it wires the
 * listeners, the preview and the dial. The dial, the three preset buttons and the drag callbacks
 * all write the shared mGain and mCurrentModeId. sendCommand turns them into an FFmpeg
 * trim-and-volume command that the preview renders to a temporary WAV. Saving builds a full MP3
 * encode with the same volume filter and hands it to the converter screen.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;
import com.lannoza.ringtonecutterandaudiojoiner.MyApp;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.helper.AdUnitIdFetcher;
import butterknife.internal.DebouncingOnClickListener;
import com.lannoza.ringtonecutterandaudiojoiner.model.Music;
import com.lannoza.ringtonecutterandaudiojoiner.widget.circlebar.CircleBar;
import com.lannoza.ringtonecutterandaudiojoiner.widget.circlebar.OnCircleBarRotatingListener;

import java.io.File;
import java.util.Locale;

public class AmplifyActivity extends BaseEditActivity {

  /**
   * Bar progress is the gain percentage above 10% divided by this; 790 is the bar's 7.9 gain span
   * expressed in percent.
   */
  private final double MAX_GAIN = 790.0;
  @BindView(R.id.circle_bar)
  CircleBar mCircleBar;
  @BindView(R.id.bt_silent)
  Button mSilent;
  @BindView(R.id.bt_normal)
  Button mNormal;
  @BindView(R.id.bt_max)
  Button mMax;
  @BindView(R.id.tv_gain_value)
  TextView mTxtGainValue;
  @BindView(R.id.preview)
  AudioPreview mAudioPreview;
  /**
   * Linear volume multiplier from 0.1 to 8.0; at exactly 1.0 the volume filter is left out of both
   * commands.
   */
  private float mGain;
  /**
   * Id of the preset button whose value mGain matches, or View.NO_ID when the gain lies between
   * presets.
   */
  private int mCurrentModeId = View.NO_ID;
  /**
   * Scratch WAV that the preview command writes to; it is set in onAudioPicked, and sendCommand
   * reads its path.
   */
  private File mTestFile;
  private View.OnClickListener mOnGainModeClicked = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.bt_silent:
          // Clicking the preset that is already active returns early, so no new preview command is
          // sent.
          if (mCurrentModeId == R.id.bt_silent) {
            return;
          }
          setSilentMode();
          break;
        case R.id.bt_normal:
          if (mCurrentModeId == R.id.bt_normal) {
            return;
          }
          setNormalMode();
          break;
        case R.id.bt_max:
          if (mCurrentModeId == R.id.bt_max) {
            return;
          }
          setMaxMode();
          break;
        default:
          return;
      }
      // Reached only after a preset actually changed, so the preview is rebuilt for the new gain.
      sendCommand();
    }
  };
  private Music mMusic;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_amplify);
    ButterKnife.bind(this);
    setTitle(R.string.amplify_title);

    // Without the extra, this instance starts the picker and closes; with it, the intent's data
    // string is taken as the file path.
    if (getIntent().getBooleanExtra("ARG_RETURN_DATA", false)) {
      getAudioInfo(getIntent().getDataString());
    } else {
      pickAudioFile();
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mAudioPreview.onDestroy();
  }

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

  private void getAudioInfo(String mainPath) {
    FMCUtils.getFileInfo(this, new FMCUtils.FileInfoListener() {
      @Override
      public void onError() {
        showErrorMsgDialogAndFinish(getResources().getQuantityString(
            R.plurals.plurals_failed_read_inputs, 1));
      }

      @Override
      public void onFinished(ClipItem... clipItems) {
        // Only one path is passed to getFileInfo, so only the first item is read.
        ClipItem clipItem = clipItems[0];

        // A file with no audio stream gets the same read-failure message as a parse error.
        if (!clipItem.hasAudio()) {
          showErrorMsgDialogAndFinish(getResources().getQuantityString(
              R.plurals.plurals_failed_read_inputs, 1));

          return;
        }

        mMusic = Music.createFrom(AmplifyActivity.this, clipItem);
        onAudioPicked();
      }
    }, mainPath);

  }

  private void pickAudioFile() {
    startActivity(MediaPickActivity
        .getMediaPickIntent(this, 1, 0, AmplifyActivity.class, null,
            AdUnitIdFetcher.getBannerAdUnitId()));
  }

  private void init() {
    // (100 - 10) / 790 is about 0.1139, the dial position that maps back to 0.1139 * 7.9 + 0.1 =
    // 1.0.
    float defaultPro = (float) ((100.0 - 10.0) / MAX_GAIN);
    mCircleBar.setProgressValue(defaultPro);
    mGain = 1.0f;
    setViewsWithPercent(100 * mGain);
    // 100 * 1.0 is exactly 100, so setMode selects Normal, which sets the same progress and gain
    // again.
    setMode(100 * mGain);
  }

  private void initListeners() {
    mSilent.setOnClickListener(mOnGainModeClicked);
    mNormal.setOnClickListener(mOnGainModeClicked);
    mMax.setOnClickListener(mOnGainModeClicked);

    // A change to the preview range and the end of player initialization both rebuild the preview
    // command; the callback's isSuccess flag is not checked.
    mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
      @Override
      public void onRangeChanged(float start, float end) {
        sendCommand();
      }
    });
    mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
      @Override
      public void onInitialized(boolean isSuccess) {
        sendCommand();
      }
    });

    findViewById(R.id.btn_amplify).setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // A gain of exactly 1.0 would export the audio unchanged, so a toast is shown instead of
        // the save dialog.
        if (mGain == 1.0f) {
          Toast toast = Toast.makeText(getApplicationContext(), R.string.no_change_in_volume_msg,
              Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        } else {
          showSaveDialog();
        }
      }
    });

    findViewById(R.id.audio_equalize).setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        startActivity(new Intent(AmplifyActivity.this, EqualizerActivity.class)
            .setData(Uri.parse(mMusic.getPath())));
      }
    });
  }

  private void onAudioPicked() {
    // Created before initListeners and setMainUri because the preview's initialization callback
    // calls sendCommand, which reads this file's path.
    mTestFile = new File(MyApp.getTempDir(this), "amplify_test.wav");

    initListeners();
    mAudioPreview.setMainUri(Uri.parse(mMusic.getPath()), (int) mMusic.getDuration());
    setupCircleBar();
    // init runs last, so the starting gain and the Normal preset are applied after the dial's
    // images, angles and listener are set.
    init();
  }

  /**
   * Clears the active preset and greys all three buttons; setMode uses it when the gain matches no
   * preset.
   */
  private void resetModes() {
    mCurrentModeId = View.NO_ID;
    mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
    mSilent.setTextColor(ContextCompat
        .getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
    mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
    mNormal.setTextColor(ContextCompat.getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
    mMax.setBackgroundResource(R.drawable.ic_btn_normal);
    mMax.setTextColor(ContextCompat.getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
  }

  private void sendCommand() {

    if (mCurrentModeId == R.id.bt_normal) {

      // Normal volume needs no preview processing
      mAudioPreview.removeCommand();
    } else {
      // Any state other than Normal, including a gain between presets, renders the selected range
      // at mGain into mTestFile.
      mAudioPreview
          .setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
    }
  }

  private void setMaxMode() {
    mCurrentModeId = R.id.bt_max;
    // 800% is gain 8.0, matching dial progress 1, the top of the 0.1 to 8.0 range.
    String gainPercentage = String.format(Locale.ENGLISH, "%.1f%%", 800.0);
    mGain = 8.0f;
    mTxtGainValue.setText(gainPercentage);
    mCircleBar.setProgressValue(1);
    mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
    mSilent.setTextColor(ContextCompat
        .getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
    mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
    mNormal.setTextColor(ContextCompat.getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
    mMax.setBackgroundResource(R.drawable.ic_btn_active);
    mMax.setTextColor(Color.WHITE);
  }

  /**
   * Only exact matches light a preset; for example, progress 0.5 gives 405.0, which clears all
   * three buttons.
   */
  private void setMode(float gainPercentage) {
    if (gainPercentage == 10) {
      setSilentMode();
    } else if (gainPercentage == 100) {
      setNormalMode();
    } else if (gainPercentage == 800) {
      setMaxMode();
    } else {
      resetModes();
    }

  }

  private void setNormalMode() {
    mCurrentModeId = R.id.bt_normal;
    String gainPercentage = String.format(Locale.ENGLISH, "%.1f%%", 100.0f);
    mTxtGainValue.setText(gainPercentage);
    mCircleBar.setProgressValue((float) ((100.0 - 10.0) / MAX_GAIN));
    mGain = 1.0f;
    mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
    mSilent.setTextColor(ContextCompat
        .getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
    mNormal.setBackgroundResource(R.drawable.ic_btn_active);
    mNormal.setTextColor(Color.WHITE);
    mMax.setBackgroundResource(R.drawable.ic_btn_normal);
    mMax.setTextColor(ContextCompat.getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
  }

  private void setSilentMode() {
    mCurrentModeId = R.id.bt_silent;
    String gainPercentage = String.format(Locale.ENGLISH, "%.1f%%", 10.0f);
    mTxtGainValue.setText(gainPercentage);
    // Progress 0 maps to the lowest gain, 0.1, which is shown as 10.0%.
    mCircleBar.setProgressValue(0);
    mGain = 0.1f;
    mSilent.setBackgroundResource(R.drawable.ic_btn_active);
    mSilent.setTextColor(Color.WHITE);
    mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
    mNormal.setTextColor(ContextCompat.getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
    mMax.setBackgroundResource(R.drawable.ic_btn_normal);
    mMax.setTextColor(ContextCompat.getColor(AmplifyActivity.this, R.color.gain_modes_text_color));
  }

  private void setViewsWithPercent(float percentage) {
    // Locale.ENGLISH keeps a dot as the decimal separator, for example 405.0%.
    String percentageString = String.format(Locale.ENGLISH, "%.1f%%", percentage);
    mTxtGainValue.setText(percentageString);
  }

  private void setupCircleBar() {
    mCircleBar.setProgressRingNormalResId(R.drawable.ic_volume_ring_normal);
    mCircleBar.setProgressRingActiveResId(R.drawable.ic_volume_ring_active);
    mCircleBar.setProgressBackgroundResId(R.drawable.ic_volume_bg);
    mCircleBar.setSelectedNormalIndResId(R.drawable.ic_volume_selected);
    mCircleBar.setSelectedPressedIndResId(R.drawable.ic_volume_selected);
    mCircleBar.setStartAngle(130);
    mCircleBar.setMaxSweepAngle(290);
    // selected updates the label and the presets while the dial moves, onStart drops the preview
    // command, and only onRelease sends a new one.
    mCircleBar.setOnCircleBarRotatingListener(new OnCircleBarRotatingListener() {
      @Override
      public void selected(float progress) {
        // Progress 0..1 maps to a gain of 0.1..8.0
        mGain = progress * 7.9f + 0.1f;
        setViewsWithPercent(100 * mGain);
        setMode(100 * mGain);
      }

      @Override
      public void onStart(float progress) {
        // The preview drops its processed version while the dial is moving; onRelease installs the
        // new one.
        mAudioPreview.removeCommand();
      }

      @Override
      public void onRelease(float progress) {
        // Same mapping as in selected; progress 0.5 gives 0.5 * 7.9 + 0.1 = 4.05, shown as 405.0%,
        // and then the preview is rebuilt.
        mGain = progress * 7.9f + 0.1f;
        setViewsWithPercent(100 * mGain);
        setMode(100 * mGain);
        sendCommand();
      }
    });
  }

  private void showErrorMsgDialogAndFinish(String message) {
    // Nothing is shown if the activity is already finishing.
    if (!isFinishing()) {
      new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // NOP
            }
          })
          .setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              // Any dismissal, whether by OK or by back, closes the activity.
              finish();
            }
          })
          .create()
          .show();
    }
  }

  private void showSaveDialog() {
    // Nothing happens until getAudioInfo has loaded the file into mMusic.
    if (mMusic == null) {
      return;
    }
    String musicName = mMusic.getName();
    // Names longer than 15 characters are cut to their first 15; an empty name becomes AUD.
    if (musicName.length() > 15) {
      musicName = musicName.substring(0, 15);
    }
    if (musicName.isEmpty()) {
      musicName = "AUD";
    }

    final String savePath = "RingtoneCutterandJoiner/Audio Amplify";

    // The same folder string goes to the dialog and, through startAmplify, to the converter.
    ExportFileDialog.show(getFragmentManager(), savePath, "amplify", musicName,
        "mp3", 0, new ExportFileDialog.ExportCallBack() {
          @Override
          public void onFileInfoSet(final OutFile outFile) {
            startAmplify(outFile, savePath);
          }
        });
  }

  private void startAmplify(final OutFile outFile, String savePath) {
    // Queues one FFmpeg job that writes to outFile.path, passing the source duration cast to int;
    // convert then opens the converter and closes this screen.
    MultiConvertActivity.ProcessBuilder builder = MultiConvertActivity.ProcessBuilder.obtain();
    builder.addCompatFfmpegProcess(buildCommand(outFile), outFile.path,
        (int) mMusic.getDuration(), savePath);
    convert(builder);
  }

  /**
   * The full export drops video, encodes stereo 44.1 kHz MP3 at the getValidBitrate rate, and tags
   * the file with the dialog's title, artist and album.
   */
  private Command buildCommand(OutFile outFile) {
    Command.Builder builder = new Command.Builder();
    builder.startCommand();
    builder.addCommand("-i", mMusic.getPath());
    builder.addOption("-vn");
    builder.addCommand("-acodec", "libmp3lame");
    builder.addCommand("-ar", "44100");

    // Bitrate
    builder.addCommand("-b:a", getValidBitrate() + "k");

    builder.addCommand("-ac", "2");

    if (mGain != 1.0f) {
      builder.addCommand("-filter:a", "volume=" + mGain);
    }

    builder.addMetaData(outFile.title, outFile.artist, outFile.album);
    builder.finishCommand(outFile.path, true);
    return builder.build();
  }

  /**
   * Takes the leading number of the bitrate text and never returns less than 128; "192 kb/s" gives
   * 192, "96 kb/s" gives 128, and text that will not parse also gives 128.
   */
  private int getValidBitrate() {
    // Default bit rate 128.
    int bitrateVal = 128;
    try {
      String bitrate = mMusic.getAudioBitrate();
      bitrateVal = Integer.parseInt(bitrate.trim().split(" ")[0]);
    } catch (NumberFormatException ignored) {
    }
    return bitrateVal > 128 ? bitrateVal : 128;
  }

  protected Command getTestCommand() {
    // The seek positions are in milliseconds; dividing by 1000 gives the seconds that atrim
    // expects.
    float startTime = (mAudioPreview.getStartSeek() / 1000.0f);
    float endTime = (mAudioPreview.getEndSeek() / 1000.0f);
    String volume = "";

    if (mGain != 1.0f) {
      volume = ",volume=" + mGain;
    }

    Command.Builder builder = new Command.Builder();
    builder.startCommand();
    builder.addCommand("-i", mMusic.getPath());
    builder.addOption("-vn");
    // atrim cuts the selected range with an extra 0.5 s at the end, and the volume filter is
    // chained after it; seeks of 2000 and 5000 at gain 4.05 give atrim=2.0:5.5,volume=4.05.
    builder.addCommand("-filter:a", "atrim=" + startTime + ":" + (endTime + 0.5) + volume);
    builder.finishCommand(mTestFile.getAbsolutePath(), true);
    return builder.build();
  }
}
