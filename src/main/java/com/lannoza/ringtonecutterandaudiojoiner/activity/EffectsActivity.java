/*
 * Lets the user build an ordered stack of audio effect layers for one picked audio file, preview
 * the stack live, and export the result as an MP3. The activity loads the file's media info in the
 * background and passes it to an audio preview widget. A LayersAdapter holds at most one layer per
 * effect type; the user can reorder, toggle, edit or delete layers. Every change to the stack, the
 * enable switch or the preview range goes through sendCommand, which turns the enabled layers into
 * an FFmpeg audio filter chain rendered into a temporary WAV for the preview. Layers are created
 * and edited in a separate effect editor started with request code 101, which returns the layer as
 * JSON. Export builds a similar chain over the whole file or the trim range and hands it, with an
 * estimated output length, to the conversion flow.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.audioeffects.effects.activity.AudioEffects;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.util.Swappable;
import com.lannoza.ringtonecutterandaudiojoiner.MyApp;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.helper.AdUnitIdFetcher;
import com.lannoza.ringtonecutterandaudiojoiner.helper.Logger;
import com.lannoza.ringtonecutterandaudiojoiner.helper.Utils;
import com.lannoza.ringtonecutterandaudiojoiner.model.Music;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.AmplifyLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.BassLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.ChorusLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.DelayLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.EarwaxLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.EchoLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.EqualizeLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.FadeLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.FlangerLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.Layer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.PitchLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.SpeedLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.TrebleLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.TrimLayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order of layers in the adapter is the order in which their filters are chained, so dragging
 * a row changes the processed sound.
 */
public class EffectsActivity extends BaseEditActivity {
  /**
   * Static, so all instances share it; prepareTempFiles sets it again on every creation. It holds
   * trimmed copies and is cleared on create and destroy only while no conversion service is
   * running.
   */
  private static File TRIM_SAVE_DIR;
  @BindView(R.id.switch_enable_effect) SwitchCompat mSwToggleEnableEffects;
  @BindView(R.id.lv_effects) DynamicListView mListViewEffects;
  @BindView(R.id.preview) AudioPreview mAudioPreview;
  private LayersAdapter mAdapter;
  private Music mMusic;
  /**
   * Scratch WAV that the preview renders the filter chain into; prepareTempFiles deletes it on
   * creation so a stale render is never played.
   */
  private File mTestFile;

  /**
   * Re-evaluates the preview after the switch changes, so an unchecked switch removes the filter
   * command and the preview plays the unprocessed audio.
   */
  @OnClick(R.id.switch_enable_effect) void toggleEnableFilters() {
    mSwToggleEnableEffects.toggle();
    sendCommand();
  }

  /**
   * Export needs at least one enabled layer, and an enabled trim layer alone counts.
   */
  @OnClick(R.id.xbtn_apply) void apply() {
    if (mAdapter.getNumEnabledLayers() > 0) {
      showSaveDialog();
    } else {
      Utils.showToast(getApplicationContext(), R.string.no_effects_apply, true);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_effects);
    ButterKnife.bind(this);
    setTitle(R.string.effects_title);

    // Must run before any preview command, because sendCommand and getTestCommand write into
    // mTestFile.
    prepareTempFiles();
    View view = LayoutInflater.from(this).inflate(R.layout.effects_footer, null);
    TextView txtAdd = (TextView) view.findViewById(R.id.txt_add);
    txtAdd.setText(R.string.add_audio_effects);
    // The footer row opens the effect editor with no editor preselected (-1). Clicks are ignored
    // until the audio info has loaded and mMusic is set.
    view.findViewById(R.id.add_new_file).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (mMusic == null) return;
        // Add new effect
        startActivityForResult(buildAddFilterIntent(-1), 101);
      }
    });
    mListViewEffects.setFooterDividersEnabled(false);
    mListViewEffects.enableDragAndDrop();
    // A drag that changes the order changes the filter chain, so the preview command is rebuilt.
    mListViewEffects.setOnItemMovedListener(new OnItemMovedListener() {
      @Override public void onItemMoved(int originalPosition, int newPosition) {
        sendCommand();
      }
    });
    mListViewEffects.disableSwipeToDismiss();
    // Added as a non-selectable footer so it stays below the draggable layer rows and never takes
    // part in dragging.
    mListViewEffects.addFooterView(view, null, false);
    mAdapter = new LayersAdapter(this, new ArrayList<Layer>());
    mAdapter.setLayerCallback(new LayerCallback() {
      @Override public void onStateChanged(Layer layer, boolean isOn) {
        Logger.i("LayCallback:StateChange", layer.getTitle() + ", " + isOn);
        sendCommand();
      }

      @Override public void onDelete(final Layer layer) {
        if (layer == null) return;

        // Deletion is confirmed first, and the dialog is only shown while the activity is not
        // finishing.
        final AlertDialog deleteConfirmDialog = new AlertDialog.Builder(EffectsActivity.this).setMessage(getString(R.string.delete_effect_msg, layer.getDisplayName(EffectsActivity.this)))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int id) {
                deleteLayer(layer);
              }
            })
            .setNegativeButton(R.string.audeffect_save_preset_cancel, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            }).create();
        if (!isFinishing()) deleteConfirmDialog.show();
      }

      @Override public void onEdit(Layer layer) {
        if (layer == null) return;
        // Maps each layer type to the editor index that buildAddFilterIntent passes to launch. A
        // type that is not listed keeps -1, and the editor then opens with nothing preselected.
        int layerIndex = -1;
        switch (layer.getType()) {
          case TRIM: {
            layerIndex = 1;
            break;
          }
          case ECHO: {
            layerIndex = 2;
            break;
          }
          case AMPLIFY: {
            layerIndex = 3;
            break;
          }
          case SPEED: {
            layerIndex = 4;
            break;
          }
          case DELAY: {
            layerIndex = 5;
            break;
          }
          case FADE: {
            layerIndex = 6;
            break;
          }
          case PITCH: {
            layerIndex = 7;
            break;
          }
          case BASS: {
            layerIndex = 8;
            break;
          }
          case TREBLE: {
            layerIndex = 9;
            break;
          }
          case EARWAX: {
            layerIndex = 10;
            break;
          }
          case CHORUS: {
            layerIndex = 11;
            break;
          }
          case FLANGER: {
            layerIndex = 12;
            break;
          }
          case EQUALIZE: {
            layerIndex = 13;
            break;
          }
        }
        startActivityForResult(buildAddFilterIntent(layerIndex), 101);
      }

      @Override public boolean onLongClick(int position) {
        // Dragging needs at least two rows; returning false leaves the long click unhandled.
        if (mAdapter.getCount() < 2) return false;
        mListViewEffects.startDragging(position);
        return true;
      }
    });
    mListViewEffects.setAdapter(mAdapter);
    // Moving the preview range changes the atrim bounds that getTestCommand places at the head of
    // the chain.
    mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
      @Override public void onRangeChanged(float left, float right) {
        sendCommand();
      }
    });
    // With the flag set, the activity was started with a file URI in its data and loads it.
    // Without the flag, the media picker is opened with this activity's class and this instance
    // finishes at once.
    if (getIntent().getBooleanExtra("ARG_RETURN_DATA", false)) {
      getAudioInfo(getIntent().getDataString());
    } else {
      pickAudioFile();
      finish();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    mAudioPreview.onDestroy();
    // Trimmed copies are kept while the conversion service runs.
    if (!MultiConvertService.isRunning()) FileUtils.clearDir(TRIM_SAVE_DIR);
  }

  @Override protected void onResume() {
    super.onResume();
    mAudioPreview.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
    mAudioPreview.onPause();
  }

  private void pickAudioFile() {
    startActivity(MediaPickActivity.getMediaPickIntent(this, 1, R.drawable.ic_audio_placeholder, EffectsActivity.class, null, AdUnitIdFetcher.getBannerAdUnitId()));
  }

  /**
   * Reads media info in the background, and only the first ClipItem is used. A file that cannot be
   * wrapped as Music, or that has no audio stream, ends in an error dialog that closes the
   * activity.
   */
  private void getAudioInfo(String uri) {
    FMCUtils.getFileInfo(this, new FMCUtils.FileInfoListener() {
      @Override public void onFinished(ClipItem... infoList) {
        mMusic = Music.createFrom(EffectsActivity.this, infoList[0]);
        if (mMusic == null || !infoList[0].hasAudio()) {
          showErrorMessage(getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1));
        } else {
          // The callback is registered before setMainUri so that the first filter command is sent
          // once the player is ready.
          mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override public void onInitialized(boolean ready) {
              sendCommand();
            }
          });
          mAudioPreview.setMainUri(Uri.fromFile(new File(mMusic.getPath())), (int) mMusic.getDuration());
        }
      }

      @Override public void onError() {
        showErrorMessage(getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1));
      }
    }, uri);
  }

  private void showErrorMessage(String theMessage) {
    final AlertDialog errDialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(theMessage)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .create();
    // Any dismissal, by OK or by back, closes the activity, since it has nothing to work on
    // without a readable file.
    errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    if (!isFinishing()) errDialog.show();
  }

  private void prepareTempFiles() {
    File tempDir = MyApp.getTempDir(this);
    mTestFile = new File(tempDir, "test_effect.wav");
    TRIM_SAVE_DIR = new File(tempDir, "trim/");
    if (!MultiConvertService.isRunning()) FileUtils.clearDir(TRIM_SAVE_DIR);
    FileUtils.deleteFile(mTestFile.getPath());
  }

  /**
   * Builds the default export name: the music name cut to 15 characters, or "AUD" if empty,
   * followed by a dash and the current milliseconds. For example, "BirthdayRingtoneLong" becomes
   * "BirthdayRington-" plus the millisecond count.
   */
  private void showSaveDialog() {
    String tstamp = "-" + System.currentTimeMillis();
    String fileDefaultName = mMusic.getName();
    int tsIndex = fileDefaultName.lastIndexOf(tstamp);
    if (tsIndex >= 0) fileDefaultName = fileDefaultName.substring(0, tsIndex);
    if (fileDefaultName.length() > 15) fileDefaultName = fileDefaultName.substring(0, 15);
    if (fileDefaultName.isEmpty()) fileDefaultName = "AUD";
    fileDefaultName += tstamp;
    // The extension is mp3, which matches the libmp3lame encoder that getFilterCommand sets. The
    // chosen output file info goes to startConvert.
    ExportFileDialog.show(getFragmentManager(), "RingtoneCutterandJoiner/Audio Effects", "effects", fileDefaultName, "mp3", 0, new ExportFileDialog.ExportCallBack() {
      @Override public void onFileInfoSet(OutFile outFile) {
        startConvert(outFile, "RingtoneCutterandJoiner/Audio Effects");
      }
    });
  }

  /**
   * Single refresh point for the preview. Effects are applied only when the switch is on and some
   * layer is enabled; otherwise the command is removed and the raw audio plays.
   */
  private void sendCommand() {
    if (mSwToggleEnableEffects.isChecked() && mAdapter.getNumEnabledLayers() > 0) {
      mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
    } else {
      mAudioPreview.removeCommand();
    }
  }

  /**
   * Builds the preview command. The TRIM layer is skipped because the preview's own seek range,
   * read in milliseconds and converted to seconds, supplies the atrim bounds.
   */
  private Command getTestCommand() {
    float startTimeInSec = mAudioPreview.getStartSeek() / 1000.0F;
    float endTimeInSec = mAudioPreview.getEndSeek() / 1000.0F;
    Command.Builder builder = new Command.Builder();
    builder.startCommand();
    builder.addCommand("-i", FileUtils.getPath(this, mAudioPreview.getMainUri()));
    builder.addOption("-vn");
    StringBuilder builderFilter = new StringBuilder();
    int length = mAdapter.getCount();
    for (int i = 0; i < length; i++) {
      Layer layer = mAdapter.getItem(i);
      if (layer == null || !layer.isEnabled() || layer.getType() == Layer.LayerType.TRIM) continue;

      String temp = getFilterFor(layer, startTimeInSec, endTimeInSec);
      if (!TextUtils.isEmpty(temp)) {
        builderFilter.append(temp);
        // A comma follows each non-empty filter except at the last index. If the last layers are
        // disabled or produce nothing, a trailing comma remains and is stripped below; for
        // example, ECHO followed by a disabled AMPLIFY gives "aecho=...," and then "aecho=...".
        if (i != length - 1) {
          builderFilter.append(",");
        }
      }
    }

    if (builderFilter.toString().endsWith(",")) {
      builderFilter = new StringBuilder(builderFilter.substring(0, builderFilter.lastIndexOf(",")));
    }
    String temp = "atrim=" + startTimeInSec + ":" + endTimeInSec;
    if (!TextUtils.isEmpty(builderFilter.toString())) {
      builderFilter.insert(0, ",");
    }
    // atrim always leads, for example "atrim=2.0:10.0,aecho=1.0:1.0:500.0:0.3". The chain is
    // therefore never empty here and -filter:a is always added.
    builderFilter.insert(0, temp);
    if (!TextUtils.isEmpty(builderFilter.toString())) {
      builder.addCommand("-filter:a", builderFilter.toString());
    }
    builder.finishCommand(mTestFile.getAbsolutePath(), true);
    return builder.build();
  }

  /**
   * Packs the state of every layer into the editor intent. The path of the file currently loaded
   * in the preview is preferred; the original music path is used when that path cannot be resolved
   * or does not exist.
   */
  private Intent buildAddFilterIntent(int selectIndex) {
    String mainUriPath = FileUtils.getPath(this, mAudioPreview.getMainUri());
    if (mainUriPath == null || !new File(mainUriPath).exists()) mainUriPath = mMusic.getPath();
    AudioEffects.IntentBuilder builder = AudioEffects.IntentBuilder.with(this, mainUriPath, mAudioPreview.getMainUriTotalDuration());
    List<Layer> layers = mAdapter.getAllLayers();
    for (Layer layer : layers) {
      switch (layer.getType()) {
        case TRIM: {
          TrimLayer layerTrim = (TrimLayer) layer;
          builder.trim((int) layerTrim.getStartPosInMs(), (int) layerTrim.getEndPosInMs(), mMusic.getPath(), TRIM_SAVE_DIR.getAbsolutePath());
          break;
        }
        case ECHO: {
          EchoLayer layerEcho = (EchoLayer) layer;
          builder.echo(layerEcho.isEnabled(), layerEcho.getDelayInSeconds(), layerEcho.getDecay());
          break;
        }
        case AMPLIFY: {
          AmplifyLayer layerAmplify = (AmplifyLayer) layer;
          builder.amplify(layerAmplify.isEnabled(), layerAmplify.getAmplify());
          break;
        }
        case SPEED: {
          SpeedLayer layerSpeed = (SpeedLayer) layer;
          builder.speed(layerSpeed.isEnabled(), layerSpeed.getSpeed());
          break;
        }
        case DELAY: {
          DelayLayer layerDelay = (DelayLayer) layer;
          builder.delay(layerDelay.isEnabled(), layerDelay.getChannelsCount(), layerDelay.getDelaysInSeconds());
          break;
        }
        case FADE: {
          FadeLayer layerFade = (FadeLayer) layer;
          builder.fade(layerFade.isEnabled(), layerFade.isFadeIn(), (int) layerFade.getFadeInDurationInSeconds(), layerFade.isFadeOut(), (int) layerFade.getFadeOutDurationInSeconds());
          break;
        }
        case PITCH: {
          PitchLayer layerPitch = (PitchLayer) layer;
          builder.pitch(layerPitch.isEnabled(), layerPitch.getPitchFrequency(), layerPitch.getMainFrequency());
          break;
        }
        case BASS: {
          BassLayer layerBass = (BassLayer) layer;
          builder.bass(layerBass.isEnabled(), layerBass.getBassGain());
          break;
        }
        case TREBLE: {
          TrebleLayer layerTreble = (TrebleLayer) layer;
          builder.treble(layerTreble.isEnabled(), layerTreble.getTrebleGain());
          break;
        }
        case EARWAX: {
          EarwaxLayer layerEarwax = (EarwaxLayer) layer;
          builder.earwax(layerEarwax.isEnabled());
          break;
        }
        case CHORUS: {
          ChorusLayer layerChorus = (ChorusLayer) layer;
          builder.chorus(layerChorus.isEnabled(), layerChorus.getDelayInMs(), layerChorus.getRate(), layerChorus.getDepth(), layerChorus.getDecay());
          break;
        }
        case FLANGER: {
          FlangerLayer layerFlanger = (FlangerLayer) layer;
          builder.flanger(layerFlanger.isEnabled(), layerFlanger.getDelayInMs(), layerFlanger.getDepth(),
              layerFlanger.getFeedback(), layerFlanger.getMix(), layerFlanger.getRate(), layerFlanger.getPhase());
          break;
        }
        case EQUALIZE: {
          EqualizeLayer layerEqualize = (EqualizeLayer) layer;
          String presetName = layerEqualize.getPreset();
          float preamp = layerEqualize.getPreamp();
          Map<Float, Float> bands = layerEqualize.getBands();
          List<Float> keys = new ArrayList<>(bands.keySet());
          Collections.sort(keys);
          float[] bandGains = new float[keys.size()];
          int index = 0;
          for (Float key : keys) {
            bandGains[index++] = bands.get(key);
          }
          // Only the first space-separated token of the sample rate text is parsed as hertz, so
          // "44100 Hz" gives 44100.
          builder.equalize(layerEqualize.isEnabled(), Float.parseFloat(mMusic.getAudioSampleRate().split(" ")[0].trim()), presetName, preamp, bandGains);
          break;
        }
      }
    }
    // Types without a layer still get defaults taken from the file: the delay gets 2 channels for
    // "stereo" and 1 otherwise, pitch gets -1 with the sample rate in kHz, and trim gets -1
    // bounds.
    if (mAdapter.getLayerByType(Layer.LayerType.DELAY) == null)
      builder.delay(true, TextUtils.equals(mMusic.getAudioChannel(), "stereo") ? 2 : 1);
    if (mAdapter.getLayerByType(Layer.LayerType.EQUALIZE) == null)
      builder.equalize(true, Float.parseFloat(mMusic.getAudioSampleRate().split(" ")[0].trim()), null, 0, null);
    if (mAdapter.getLayerByType(Layer.LayerType.PITCH) == null)
      builder.pitch(true, -1, Float.parseFloat(mMusic.getAudioSampleRate().split(" ")[0].trim()) / 1000);
    if (mAdapter.getLayerByType(Layer.LayerType.TRIM) == null)
      builder.trim(-1, -1, mMusic.getPath(), TRIM_SAVE_DIR.getAbsolutePath());
    // A value of -1 leaves the editor without a preselected effect; values 1 to 13 come from the
    // mapping in onEdit.
    if (selectIndex != -1)
      builder.launch(selectIndex);
    return builder.create();
  }

  /**
   * Builds the export command and estimates the output length in milliseconds; both are queued
   * together through the conversion process builder.
   */
  private void startConvert(OutFile outFile, String destFolder) {
    Command command = getFilterCommand(outFile);
    String outputPath = outFile.path;
    // Expected output duration, adjusted for effects that change the length
    long fileDuration = mMusic.getDuration();
    // When a trim layer exists, its range replaces the full duration as the base, whether or not
    // the layer is enabled.
    TrimLayer trimLayer = (TrimLayer) mAdapter.getLayerByType(Layer.LayerType.TRIM);
    if (trimLayer != null) fileDuration = trimLayer.getDurationInMs();
    List<Layer> layers = mAdapter.getAllLayers();
    // Adjustments apply in list order, so a speed layer scales the delays added by layers before
    // it but not by layers after it. For 60000 ms, speed 200 then a 500 ms echo gives 30000 + 500
    // = 30500; the reverse order gives 60500 × 0.5 = 30250.
    for (Layer layer : layers) {
      if (layer == null || !layer.isEnabled()) continue;
      if (layer.getType() == Layer.LayerType.DELAY) {
        int maxDelayInMs = 0;
        DelayLayer delayLayer = (DelayLayer) layer;
        // Only the longest channel delay lengthens the output.
        for (int i = 0; i < delayLayer.getChannelsCount(); i++) {
          int delay = (int) delayLayer.getDelayForChannelInMs(i);
          if (delay > maxDelayInMs) maxDelayInMs = delay;
        }
        fileDuration += maxDelayInMs;
      } else if (layer.getType() == Layer.LayerType.SPEED) {
        SpeedLayer speedLayer = (SpeedLayer) layer;
        // Speed is a percentage, so 200 halves the length and 50 doubles it. The compound
        // assignment casts the float product back to long.
        fileDuration *= (1.0f / (speedLayer.getSpeed() / 100.0f));
      } else if (layer.getType() == Layer.LayerType.ECHO) {
        EchoLayer echoLayer = (EchoLayer) layer;
        fileDuration += echoLayer.getDelayInMs();
      } else if (layer.getType() == Layer.LayerType.CHORUS) {
        ChorusLayer chorusLayer = (ChorusLayer) layer;
        fileDuration += chorusLayer.getDelayInMs();
      } else if (layer.getType() == Layer.LayerType.FLANGER) {
        FlangerLayer flangerLayer = (FlangerLayer) layer;
        fileDuration += flangerLayer.getDelayInMs();
      }
    }
    MultiConvertActivity.ProcessBuilder builder = MultiConvertActivity.ProcessBuilder.obtain();
    builder.addCompatFfmpegProcess(command, outputPath, (int) fileDuration, destFolder);
    convert(builder);
  }

  /**
   * Builds the export command. atrim is applied only when the preview is playing the original
   * file. When it plays a trimmed copy, that copy is the input and is already cut, so the range
   * runs over the whole copy.
   */
  private Command getFilterCommand(OutFile outFile) {
    Command.Builder builder = new Command.Builder();
    builder.startCommand();
    String mainUriPath = FileUtils.getPath(this, mAudioPreview.getMainUri());
    if (mainUriPath == null || !new File(mainUriPath).exists()) mainUriPath = mMusic.getPath();
    builder.addCommand("-i", mainUriPath);
    builder.addOption("-vn");
    int trimSampleStart = 0;
    // With no trim, the range runs from 0 to the full duration of the preview's file, truncated to
    // whole seconds.
    int trimSampleEnd = (int) (mAudioPreview.getMainUriTotalDuration() / 1000.0f);
    StringBuilder builderFilter = new StringBuilder();
    String trimFilter = "";
    TrimLayer trimLayer = (TrimLayer) mAdapter.getLayerByType(Layer.LayerType.TRIM);
    if (trimLayer != null && new File(mainUriPath).equals(new File(mMusic.getPath()))) {
      // Trim bounds are truncated to whole seconds, so 2500 ms becomes 2. getFilterFor then adds
      // 0.5 s to the end bound.
      trimSampleStart = (int) (trimLayer.getStartPosInMs() / 1000.0f);
      trimSampleEnd = (int) (trimLayer.getEndPosInMs() / 1000.0f);
      trimFilter = getFilterFor(trimLayer, trimSampleStart, trimSampleEnd);
    }
    int length = mAdapter.getCount();
    for (int i = 0; i < length; i++) {
      Layer layer = mAdapter.getItem(i);
      if (layer == null || !layer.isEnabled() || layer.getType() == Layer.LayerType.TRIM) continue;

      String temp = getFilterFor(layer, trimSampleStart, trimSampleEnd);
      if (!TextUtils.isEmpty(temp)) {
        builderFilter.append(temp);
        if (i != length - 1) {
          builderFilter.append(",");
        }
      }
    }
    if (builderFilter.toString().endsWith(",")) {
      builderFilter = new StringBuilder(builderFilter.substring(0, builderFilter.lastIndexOf(",")));
    }
    // The trim filter is placed first, ahead of every other effect in the chain.
    if (!TextUtils.isEmpty(trimFilter)) {
      if (!TextUtils.isEmpty(builderFilter.toString())) {
        builderFilter.insert(0, ",");
      }
      builderFilter.insert(0, trimFilter);
    }

    String filterO = builderFilter.toString();
    if (!TextUtils.isEmpty(filterO)) {
      builder.addCommand("-filter:a", filterO);
    }
    builder.addCommand("-acodec", "libmp3lame");
    // Bitrate
    builder.addCommand("-b:a", getValidBitrate() + "k");
    builder.addMetaData(outFile.title, outFile.artist, outFile.album);
    builder.finishCommand(outFile.path, true);
    return builder.build();
  }

  /**
   * Parses the first token of the source bitrate as kbps, with a floor of 128. "192 kb/s" gives
   * 192, "96 kb/s" gives 128, and text that is not a number gives 128.
   */
  private int getValidBitrate() {
    String bitrate = mMusic.getAudioBitrate();
    try {
      int rate = Integer.parseInt(bitrate.trim().split(" ")[0]);
      if (rate > 128) return rate;
    } catch (NumberFormatException e) {
    }
    return 128;
  }

  /**
   * Turns one layer into an FFmpeg filter string, using the time range only for FADE and TRIM. It
   * returns "" for null or an unlisted type, and null when a fade has neither part active; callers
   * skip both through TextUtils.isEmpty.
   */
  private String getFilterFor(Layer layer, float timeStartInSeconds, float timeEndInSeconds) {
    String filter = "";
    if (layer == null) return filter;

    switch (layer.getType()) {
      case ECHO: {
        EchoLayer layerEcho = (EchoLayer) layer;
        // The delay is stored in seconds and emitted in milliseconds, so 0.5 becomes 500.0.
        filter = "aecho=1.0:1.0:" + (layerEcho.getDelayInSeconds() * 1000.0f) + ":" + layerEcho.getDecay();
        break;
      }
      case BASS: {
        BassLayer layerBass = (BassLayer) layer;
        filter = "bass=frequency=" + layerBass.getBassFrequency() + ":width_type=" + layerBass.getWidthType() + ":gain=" + layerBass.getBassGain();
        break;
      }
      case TREBLE: {
        TrebleLayer layerTreble = (TrebleLayer) layer;
        filter = "treble=frequency=" + layerTreble.getTrebleFrequency() + ":width_type=" + layerTreble.getWidthType() + ":gain=" + layerTreble.getTrebleGain();
        break;
      }
      case EARWAX: {
        // The input is resampled to 44100 Hz first because FFmpeg's earwax filter accepts only
        // 44.1 kHz input.
        filter = "aresample=44100,earwax";
        break;
      }
      case CHORUS: {
        ChorusLayer layerChorus = (ChorusLayer) layer;
        filter = "chorus=1.0:1.0:" + layerChorus.getDelayInMs() + ":" + layerChorus.getDecay() + ":" + layerChorus.getRate() + ":" + layerChorus.getDepth();
        break;
      }
      case FLANGER: {
        FlangerLayer layerFlanger = (FlangerLayer) layer;
        filter = "flanger=" + (int) layerFlanger.getDelayInMs() + ":" + layerFlanger.getDepth() + ":" +
            layerFlanger.getFeedback() + ":" + layerFlanger.getMix() + ":" + layerFlanger.getRate() + ":sinusoidal:" +
            layerFlanger.getPhase() + ":linear";
        break;
      }
      case FADE: {
        FadeLayer layerFade = (FadeLayer) layer;
        // Negative bounds fall back to the start and to the full music length.
        if (timeStartInSeconds < 0) timeStartInSeconds = 0;
        if (timeEndInSeconds < 0) timeEndInSeconds = (float) mMusic.getDuration() / 1000.0f;
        boolean isFadeIn = layerFade.isFadeIn();
        boolean isFadeOut = layerFade.isFadeOut();
        int fadeIn = (int) layerFade.getFadeInDurationInSeconds();
        int fadeOut = (int) layerFade.getFadeOutDurationInSeconds();
        String audFadeIn = null;
        String audFadeOut = null;
        if (isFadeIn && fadeIn > 0)
          audFadeIn = "afade=t=in:st=" + timeStartInSeconds + ":d=" + fadeIn;
        if (isFadeOut && fadeOut > 0) {
          // The fade-out ends exactly at the range end, so a range of 0–30 s with a 5 s fade-out
          // starts fading at 25.0.
          float fadeOutInSeconds = (timeEndInSeconds - fadeOut);
          audFadeOut = "afade=t=out:st=" + fadeOutInSeconds + ":d=" + fadeOut;
          filter = audFadeIn != null ? audFadeIn + "," + audFadeOut : audFadeOut;
        } else {
          filter = audFadeIn;
        }
        break;
      }
      case AMPLIFY: {
        AmplifyLayer layerAmplify = (AmplifyLayer) layer;
        filter = "volume=" + layerAmplify.getAmplify() + "dB";
        break;
      }
      case SPEED: {
        SpeedLayer layerSpeed = (SpeedLayer) layer;
        // Converts the percentage to a tempo factor, so 150 gives "atempo=1.5".
        float speedConverted = layerSpeed.getSpeed() / 100.0F;
        filter = "atempo=" + speedConverted;
        break;
      }
      case PITCH: {
        PitchLayer layerPitch = (PitchLayer) layer;
        // The pitch frequency is held in kHz, and asetrate takes Hz, so 48 gives
        // "asetrate=48000.0".
        float pitchConverted = layerPitch.getPitchFrequency() * 1000.0f;
        filter = "asetrate=" + pitchConverted;
        break;
      }
      case DELAY: {
        DelayLayer layerDelay = (DelayLayer) layer;
        StringBuilder sbDelay = new StringBuilder();
        // Emits one delay per channel, joined by "|", and raises zero or negative delays to 1 ms.
        // Channel delays of 0 and 250 give "adelay=1|250"; zero channels give "".
        for (int i = 0; i < layerDelay.getChannelsCount(); i++) {
          int delay = (int) layerDelay.getDelayForChannelInMs(i);
          if (delay <= 0) delay = 1;
          sbDelay.append(delay).append("|");
        }
        if (sbDelay.toString().endsWith("|")) {
          sbDelay = new StringBuilder(sbDelay.substring(0, sbDelay.length() - 1));
        }
        if (!TextUtils.isEmpty(sbDelay.toString())) {
          sbDelay.insert(0, "adelay=");
        }

        filter = sbDelay.toString();
        break;
      }
      case EQUALIZE: {
        EqualizeLayer layerEqualize = (EqualizeLayer) layer;
        String preamp = "volume=" + layerEqualize.getPreamp() + "dB";
        StringBuilder sbEQBands = new StringBuilder();
        float sampleRateOutInHz = getOutSampleRateInHz();
        Map<Float, Float> bands = layerEqualize.getBands();
        List<Float> keys = new ArrayList<>(bands.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
          float freq = keys.get(i);
          float gain = bands.get(freq);
          // Bands at or above half the output sample rate are dropped, so at 44100 Hz only bands
          // below 22050 are kept. Keys are ascending, so once one band is dropped every later band
          // is too, and the i != 0 comma check never leaves a leading comma. Locale.US keeps a dot
          // as the decimal mark.
          if (freq < sampleRateOutInHz / 2.0f) {
            if (i != 0) sbEQBands.append(",");
            sbEQBands.append("equalizer=").append(String.format(Locale.US, "%.1f", freq)).append(":width_type=o:width=").append(1).append(":g=").append(gain);
          }
        }
        if (!TextUtils.isEmpty(sbEQBands.toString())) {
          preamp += ",";
        }
        // The preamp volume is always present, for example
        // "volume=2.0dB,equalizer=60.0:width_type=o:width=1:g=3.0".
        preamp += sbEQBands;
        filter = preamp;
        break;
      }
      case TRIM: {
        // Adds half a second to the end bound of the trimmed range.
        filter = "atrim=" + timeStartInSeconds + ":" + (timeEndInSeconds + 0.5d);
        break;
      }
    }
    return filter;
  }

  /**
   * When a pitch layer exists, enabled or not, its rate in Hz is used, since asetrate changes the
   * output rate. Otherwise the file's own sample rate is parsed.
   */
  private float getOutSampleRateInHz() {
    PitchLayer layerPitch = (PitchLayer) mAdapter.getLayerByType(Layer.LayerType.PITCH);
    if (layerPitch == null) {
      return Float.parseFloat(mMusic.getAudioSampleRate().split(" ")[0].trim());
    } else {
      return layerPitch.getPitchFrequency() * 1000.0F;
    }
  }

  /**
   * The adapter removes by type. Deleting the trim layer also deletes its trimmed file and reloads
   * the original into the preview, and the command is resent once the player is ready. Other
   * deletions only refresh the command.
   */
  private void deleteLayer(Layer theLayer) {
    mAdapter.remove(theLayer);
    if (theLayer != null && theLayer instanceof TrimLayer) {
      TrimLayer tl = (TrimLayer) theLayer;
      FileUtils.deleteFile(tl.getTrimPath());
      mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
        @Override public void onInitialized(boolean success) {
          sendCommand();
        }
      });
      mAudioPreview.setMainUri(Uri.fromFile(new File(mMusic.getPath())), (int) mMusic.getDuration());
    } else {
      sendCommand();
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Other request codes, cancelled edits and results without data are ignored. A JSONException
    // leaves the list unchanged.
    if (requestCode == 101 && resultCode == RESULT_OK && intent != null) {
      // Effect added or edited in the effect editor, returned as JSON
      String result = intent.getDataString();
      Logger.i("EffectJSON", result);
      try {
        final JSONObject jobj = new JSONObject(result);
        final Layer layer = Layer.createFrom(jobj.getString("effect"), jobj);
        if (layer != null) {
          // remove drops any layer of the same type, which keeps one layer per type. The re-added
          // layer always goes to the end, so an edited layer moves to the end of the filter chain.
          mAdapter.remove(layer);
          mAdapter.add(layer);
          // If this layer is TrimmedFile, we must set this file to preview
          if (layer.getType() == Layer.LayerType.TRIM) {
            final TrimLayer tlayer = (TrimLayer) layer;
            String previewedTrimPath = tlayer.getTrimPath();
            // If trimmed file is exists, open it
            if (previewedTrimPath != null && new File(previewedTrimPath).exists()) {
              // The existing trimmed copy becomes the preview input, with the trim duration as its
              // length.
              mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
                @Override public void onInitialized(boolean success) {
                  sendCommand();
                }
              });
              mAudioPreview.setMainUri(Uri.fromFile(new File(previewedTrimPath)), (int) tlayer.getDurationInMs());
            } else {
              // Trimmed file is not exists
              String mainUriPath = FileUtils.getPath(this, mAudioPreview.getMainUri());
              // If main file equals with music file, we dont need to destroy the music file instance, only change the range seeker
              if (mainUriPath != null && new File(mMusic.getPath()).equals(new File(mainUriPath))) {
                mAudioPreview.seekTo(tlayer.getStartPosInMs(), tlayer.getEndPosInMs());
              } else {
                // After the original reloads, the command is resent first and the range is then
                // moved to the trim bounds.
                mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
                  @Override public void onInitialized(boolean success) {
                    sendCommand();
                    mAudioPreview.seekTo(tlayer.getStartPosInMs(), tlayer.getEndPosInMs());
                  }
                });
                // Again, set the music file
                mAudioPreview.setMainUri(Uri.fromFile(new File(mMusic.getPath())), (int) mMusic.getDuration());
              }
            }
          } else {
            sendCommand();
          }
        }
      } catch (JSONException e) {
      }
    }
  }

  /**
   * Backs the draggable list. It keeps layers in chain order and implements Swappable so the list
   * view can reorder them. The list is raw-typed, and items are cast to Layer when read.
   */
  private class LayersAdapter extends BaseAdapter implements Swappable {
    /**
     * Held only while a layer is added or removed.
     */
    private final Object mLock = new Object();
    private Context mContext;
    private List mLayers;
    private LayoutInflater mLayoutInflater;
    private LayerCallback mCallback;

    LayersAdapter(Context theContext, List theLayers) {
      mContext = theContext;
      mLayers = theLayers;
      mLayoutInflater = LayoutInflater.from(mContext);
    }

    void setLayerCallback(LayerCallback cb) {
      mCallback = cb;
    }

    /**
     * Removes every layer whose type matches the given layer's type, not only the same object. It
     * notifies the list only if something was removed.
     */
    void remove(Layer theLayer) {
      if (theLayer == null) return;
      boolean isRemoved = false;
      for (Iterator iterator = mLayers.iterator(); iterator.hasNext(); ) {
        Layer existingLayer = (Layer) iterator.next();
        if (existingLayer.getType() == theLayer.getType()) {
          synchronized (mLock) {
            iterator.remove();
            isRemoved = true;
          }
        }
      }
      if (isRemoved) notifyDataSetChanged();
    }

    public void add(Layer theLayer) {
      synchronized (mLock) {
        mLayers.add(theLayer);
      }
      notifyDataSetChanged();
    }

    @Override public int getCount() {
      return mLayers.size();
    }

    @Override public Layer getItem(int i) {
      // An index past the end returns null instead of throwing.
      return i < mLayers.size() ? (Layer) mLayers.get(i) : null;
    }

    @Override public long getItemId(int i) {
      // Ids come from the layer's hashCode, and positions past the end get -1.
      return getItem(i) == null ? -1 : getItem(i).hashCode();
    }

    @Override public boolean hasStableIds() {
      return true;
    }

    /**
     * Rows are recycled, so every listener and every visual state is set again for the current
     * position on each call.
     */
    @Override public View getView(final int position, View theConvertView, ViewGroup viewGroup) {
      View convertView = theConvertView;
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.layer_item, viewGroup, false);
      }
      TextView titleText = (TextView) convertView.findViewById(R.id.effect_title);
      FrameLayout btnToggleEnable = (FrameLayout) convertView.findViewById(R.id.toggle_enable_effect);
      ImageView ivLayerEnableCheck = (ImageView) convertView.findViewById(R.id.iv_effect_enable_check);
      FrameLayout btnDeleteLayer = (FrameLayout) convertView.findViewById(R.id.delete_effect);
      FrameLayout btnEditLayer = (FrameLayout) convertView.findViewById(R.id.edit_effect);
      final Layer layer = getItem(position);
      if (layer != null) {
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override public boolean onLongClick(View view) {
            return mCallback != null && mCallback.onLongClick(position);
          }
        });
        titleText.setText(layer.getDisplayName(mContext));
        // Trim layers get no enable toggle.
        if (layer instanceof TrimLayer) {
          btnToggleEnable.setVisibility(View.GONE);
        } else {
          btnToggleEnable.setVisibility(View.VISIBLE);
        }
        ivLayerEnableCheck.setImageResource(layer.isEnabled() ? R.drawable.ic_checked : R.drawable.ic_unchecked);
        convertView.setBackgroundResource(layer.isEnabled() ? R.drawable.layer_item_enable_bg : R.drawable.layer_item_disable_bg);

        btnToggleEnable.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            Layer layerClicked = getItem(position);
            if (layerClicked != null) {
              // The new state is the opposite of the state of the layer bound when the row was
              // drawn. notifyDataSetChanged redraws the check icon and background before the
              // callback rebuilds the preview.
              layerClicked.setEnabled(!layer.isEnabled());
              notifyDataSetChanged();
              if (mCallback != null) mCallback.onStateChanged(layerClicked, layerClicked.isEnabled());
            }
          }
        });
        btnDeleteLayer.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            Layer layerClicked = getItem(position);
            if (mCallback != null) mCallback.onDelete(layerClicked);
          }
        });
        btnEditLayer.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            Layer layerClicked = getItem(position);
            if (layerClicked != null) {
              if (mCallback != null) mCallback.onEdit(layerClicked);
            }
          }
        });
      }
      return convertView;
    }

    /**
     * Moves the item one step at a time so the other items keep their relative order. Moving 0 to
     * 2 swaps (0,1) and then (1,2), turning A,B,C into B,C,A.
     */
    @Override public void swapItems(int originalPosition, int newPosition) {
      if (originalPosition < newPosition) {
        for (int i = originalPosition; i < newPosition; ++i) {
          Collections.swap(mLayers, i, i + 1);
        }
      } else {
        for (int i = originalPosition; i > newPosition; --i) {
          Collections.swap(mLayers, i, i - 1);
        }
      }
      notifyDataSetChanged();
    }

    /**
     * Counts every enabled layer, including a trim layer.
     */
    int getNumEnabledLayers() {
      int n = 0;
      for (Layer layer: (List<Layer>) mLayers) {
        if (layer.isEnabled()) n++;
      }
      return n;
    }

    /**
     * Returns the first layer of the type, whether or not it is enabled, or null if none exists.
     */
    Layer getLayerByType(Layer.LayerType type) {
      List<Layer> layers = getAllLayers();
      for (Layer l: layers) {
        if (l.getType() == type) return l;
      }
      return null;
    }

    /**
     * Returns the backing list itself, so changes made through it affect the adapter directly.
     */
    List getAllLayers() {
      return mLayers;
    }
  }

  /**
   * Row actions forwarded from the adapter to the activity. onLongClick reports whether a drag was
   * started.
   */
  interface LayerCallback {
    void onStateChanged(Layer layer, boolean isOn);

    void onEdit(Layer layer);

    void onDelete(Layer layer);

    boolean onLongClick(int position);
  }
}
