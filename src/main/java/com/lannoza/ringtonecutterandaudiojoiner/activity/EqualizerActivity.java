/*
 * Runs an equalizer screen for one audio file. It reads the file's info, lets the user set a
 * preamp level and per-band gains from presets or by hand, and turns those controls into an FFmpeg
 * audio filter chain. Every control change rebuilds a trimmed preview command that AudioPreview
 * renders to a temporary WAV file. Saving wraps the same filter in a full MP3 encode and hands it
 * to convert. mMusic stays null until the async file-info call succeeds, and both the preview and
 * save paths check it before doing anything.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.audioeffects.effects.helper.EqualizerPresets;
import com.galvolix.audioeffects.effects.widget.EqualizeVerticalSeekBar;
import com.galvolix.audioeffects.effects.widget.EqualizerBar;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;
import com.lannoza.ringtonecutterandaudiojoiner.MyApp;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import butterknife.internal.DebouncingOnClickListener;
import com.lannoza.ringtonecutterandaudiojoiner.model.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class EqualizerActivity extends BaseEditActivity {
    @BindView(R.id.equalizer_bands)
    LinearLayout mEqualizerBands;
    @BindView(R.id.preamp_seek)
    EqualizeVerticalSeekBar mPreampSeek;

    @BindView(R.id.preamp_value)
    TextView mPreampTxt;

    @BindView(R.id.spinner_equalizer_presets)
    AppCompatSpinner mSpinnerPresets;

    @BindView(R.id.preview)
    AudioPreview mAudioPreview;

    /**
     * Output path for the preview render, assigned in onAudioPicked and passed to AudioPreview
     * with every preview command.
     */
    private File mTestFile;

    /**
     * Becomes true once the user moves the preamp or a band by hand. While it is true, choosing
     * "New" keeps the current slider positions instead of loading the zeros stored for "New".
     */
    private boolean mNewPreset;
    /**
     * Holds the preset titles from EqualizerPresets with "New" appended last, so index size() - 1
     * always selects "New".
     */
    private ArrayList mPresets;
    /**
     * Maps each preset title to a Float array. Index 0 is the preamp in dB and index i + 1 is the
     * value for the i-th band bar in mEqualizerBands.
     */
    private HashMap mBands;
    /**
     * Half of this value is the frequency limit for bands used in the filter. It stays 8000 until
     * the file's sample rate is read.
     */
    private float mMaxFrequency = 8000;
    /**
     * Stays null until file info has loaded with an audio stream. sendCommand and showSaveDialog
     * return early while it is null.
     */
    private Music mMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        ButterKnife.bind(this);
        setTitle(R.string.equalize_title);
        // Listeners are attached before initBands, and mPresets is filled in initBands, which must
        // run before the onPresetSelected call below.
        initListeners();
        initBands();
        // The first preset is applied before any audio is known. sendCommand returns early here,
        // so only the sliders and label are set.
        onPresetSelected((String) mPresets.get(0));
        // Reads the file at the intent's data path asynchronously, and onAudioPicked runs from the
        // callback.
        getAudioInfo(getIntent().getDataString());
    }

    private void initListeners() {
        mSpinnerPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // Applies the preset by its title, which is looked up in mBands.
                EqualizerActivity.this.onPresetSelected((String) EqualizerActivity.this.mSpinnerPresets.getSelectedItem());
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float leftPos, float rightPos) {
                // A new preview range means a new atrim window, so the preview command is rebuilt.
                EqualizerActivity.this.sendCommand();
            }
        });

        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean ret) {
                EqualizerActivity.this.sendCommand();
            }
        });

        mPreampSeek.setOnVerticalSeekBarChangeListener(new EqualizeVerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(EqualizeVerticalSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(EqualizeVerticalSeekBar seekBar) {

            }

            public void onProgressChanged(EqualizeVerticalSeekBar seekBar, int i, boolean fromUser) {
                // The preview is refreshed before the fromUser check, so changes made by
                // onPresetSelected through setProgress also reach the preview.
                EqualizerActivity.this.sendCommand();
                if (!fromUser) {
                    return;
                }

                // The flag is set before switching the spinner to "New", so the resulting
                // onPresetSelected("New") keeps the hand-set values instead of zeroing them.
                mNewPreset = true;
                mSpinnerPresets.setSelection(mPresets.size() - 1);
                // The label changes here only for user drags, because onPresetSelected sets it
                // itself when a preset loads.
                mPreampTxt.setText(String.format(Locale.US, "%.1f dB", EqualizerPresets.progressTodB(i)));
            }
        });

        findViewById(R.id.btn_amplify).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                showSaveDialog();
            }
        });
    }

    private void initBands() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and "New" is
        // appended below.
        mPresets = new ArrayList<>(Arrays.asList(EqualizerPresets.getPresetTitles()));

        mBands = new HashMap();
        Iterator it = mPresets.iterator();
        while (it.hasNext()) {
            String title = (String) it.next();
            mBands.put(title, EqualizerPresets.getBandValuesFor(title));
        }

        mPresets.add("New");

        // "New" starts as eleven zeros: a 0 dB preamp at index 0 followed by one zero per band
        // slot.
        this.mBands.put("New", new Float[]{Float.valueOf(0.0f),
                Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f),
                Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f),
                Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f),
                Float.valueOf(0.0f)});

        // Clears existing children so that child index i lines up with band i and with value index
        // i + 1 in the preset arrays.
        mEqualizerBands.removeAllViews();
        Float[] bands = EqualizerPresets.getBands();
        for (Float f : bands) {
            // Each bar stores its centre frequency, which getEqualizeFilter reads back with
            // getBand.
            EqualizerBar eqbar = new EqualizerBar(this, f);
            eqbar.setListener(mOnEqualizerBarChangeListener);
            eqbar.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mEqualizerBands.addView(eqbar);
            eqbar.setLayoutParams(lp);
        }

        // Preamp progress runs from 0 to 400. EqualizerPresets converts between progress and dB in
        // both directions.
        mPreampSeek.setMax(400);
        // -1 keeps the spinner's default selection.
        initPresetsSpinner(-1);
    }

    private void initPresetsSpinner(int i) {
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, R.layout.white_spinner_header_item, this.mPresets);
        arrayAdapter.setDropDownViewResource(R.layout.grey_spinner_dropdown_item);
        this.mSpinnerPresets.setAdapter(arrayAdapter);
        if (i >= 0) {
            // animate=false switches the selection without a visible scroll.
            this.mSpinnerPresets.setSelection(i, false);
        }
    }

    private EqualizerBar.OnEqualizerBarChangeListener mOnEqualizerBarChangeListener = new EqualizerBar.OnEqualizerBarChangeListener() {
        @Override
        public void onProgressChanged(EqualizerBar bar, float band, boolean fromUser) {
            // As with the preamp, the preview refreshes for every change, and only user drags
            // switch the spinner to "New".
            EqualizerActivity.this.sendCommand();
            if (!fromUser) {
                return;
            }

            EqualizerActivity.this.mNewPreset = true;
            EqualizerActivity.this.mSpinnerPresets.setSelection(EqualizerActivity.this.mPresets.size() - 1);
        }
    };

    private void getAudioInfo(String path) {
        FMCUtils.getFileInfo(this, new FMCUtils.FileInfoListener() {
            @Override
            public void onError() {
                // The dialog finishes the activity when dismissed, so the screen closes after a
                // failed read.
                showErrorMsgDialogAndFinish(getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1));
            }

            @Override
            public void onFinished(ClipItem... clipItems) {
                // Only the first clip is used, because the screen edits one file.
                ClipItem item = clipItems[0];
                if (item.hasAudio()) {
                    mMusic = Music.createFrom(EqualizerActivity.this, item);
                    onAudioPicked();
                } else {
                    showErrorMsgDialogAndFinish(getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1));
                }
            }
        }, path);
    }

    private void onAudioPicked() {
        // Sets the band frequency limit from the real sample rate. For example, a 44100 rate
        // allows bands below 22050.
        mMaxFrequency = getAudioSampleRate();
        mTestFile = new File(MyApp.getTempDir(this), "equalize_test.wav");
        // Reselects the first preset now that mMusic is set.
        mSpinnerPresets.setSelection(0, false);
        // The preview needs the file path and duration, and the duration is narrowed to int.
        mAudioPreview.setMainUri(Uri.parse(this.mMusic.getPath()), (int) this.mMusic.getDuration());
    }

    private float getAudioSampleRate() {
        // The first space-separated token of the sample rate text is parsed. If it is not a
        // number, the rate falls back to 8000.
        try {
            mMaxFrequency = Integer.parseInt(mMusic.getAudioSampleRate().split(" ")[0].trim());
        } catch (NumberFormatException e) {
            mMaxFrequency = 8000;
        }
        return mMaxFrequency;
    }

    private Command getTestCommand() {
        // The seek positions are divided by 1000 for atrim, so 1500 becomes 1.5.
        float start = mAudioPreview.getStartSeek() / 1000.0F;
        float end = mAudioPreview.getEndSeek() / 1000.0F;
        String eqFilter = getEqualizeFilter();
        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", mMusic.getPath());
        builder.addOption("-vn");
        // The clip is trimmed first and then equalized. For example, start 1.5 and end 6.0 give
        // "atrim=1.5:6.0," followed by the volume and equalizer terms.
        builder.addCommand("-filter:a", "atrim=" + start + ":" + end + "," + eqFilter);
        builder.finishCommand(mTestFile.getAbsolutePath(), true);
        return builder.build();
    }

    private String getEqualizeFilter() {
        // The volume term is always present, so the returned filter is never empty.
        String filter = "volume=" + EqualizerPresets.progressTodB(mPreampSeek.getProgress()) + "dB";
        String eq = "";
        float maxFrequency = mMaxFrequency;
        for (int i = 0; i < mEqualizerBands.getChildCount(); i++) {
            EqualizerBar bar = (EqualizerBar) mEqualizerBands.getChildAt(i);
            float freq = bar.getBand();
            float value = bar.getBandValueIndB();
            // stop at the first band at or above half the sample rate
            if (freq < maxFrequency / 2) {
                // Because the loop stops at the first excluded band, only entries after index 0
                // need a leading comma.
                if (i != 0) {
                    eq = eq + ",";
                }

                // For example, a band at 60 with gain 3.0 adds
                // "equalizer=60.0:width_type=o:width=1:g=3.0", which is a one-octave peaking band.
                eq = eq + "equalizer=" + String.format(Locale.US, "%.1f", freq) + ":width_type=o:width=1:g=" + value;
            } else {
                break;
            }
        }
        // The comma is added only when at least one band passed the limit. Otherwise the result is
        // just the volume term, such as "volume=2.0dB".
        if (!TextUtils.isEmpty(eq)) {
            filter = filter + ",";
        }

        return filter + eq;
    }

    private void sendCommand() {
        // Until file info loads, the preview gets no command, because getTestCommand needs
        // mMusic's path.
        if (mMusic != null) {
            mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
        }
    }

    private void onPresetSelected(String presetName) {
        // "New" after a hand edit only refreshes the preview with the current sliders. "New"
        // chosen fresh falls through and loads its zeros.
        if (TextUtils.equals(presetName, "New") && mNewPreset) {
            sendCommand();
            return;
        }

        // Each stored array must have at least one more entry than there are band bars, because
        // band i reads values[i + 1].
        Float[] values = (Float[]) mBands.get(presetName);
        mPreampSeek.setProgress(EqualizerPresets.dBToProgress(values[0]));
        mPreampTxt.setText(String.format(Locale.US, "%.1f dB", values[0]));
        for (int i = 0; i < mEqualizerBands.getChildCount(); i++) {
            ((EqualizerBar) mEqualizerBands.getChildAt(i)).setValue(values[i + 1]);
        }

        // setProgress and setValue report fromUser as false, so loading never sets the flag, and
        // it is cleared here after the load.
        mNewPreset = false;
        sendCommand();
    }

    private void showSaveDialog() {
        if (mMusic == null) {
            return;
        }
        String savePath = "RingtoneCutterandJoiner/Audio Equalizer";
        String fileName = mMusic.getName();
        // The default file name is the first 15 characters of the track name, or "AUD" if the name
        // is empty.
        if (fileName.length() > 15) {
            fileName = fileName.substring(0, 15);
        }

        if (fileName.isEmpty()) {
            fileName = "AUD";
        }

        ExportFileDialog.show(getFragmentManager(), savePath, "equalize", fileName, "mp3", 0, new ExportFileDialog.ExportCallBack() {
            @Override
            public void onFileInfoSet(OutFile file) {
                // The chosen output file and the folder label go into the conversion job.
                startEqualize(file, savePath);
            }
        });
    }

    private void startEqualize(OutFile file, String savePath) {
        MultiConvertActivity.ProcessBuilder builder = MultiConvertActivity.ProcessBuilder.obtain();
        // The track duration is passed along with the output path and folder label.
        builder.addCompatFfmpegProcess(buildCommand(file), file.path, (int) mMusic.getDuration(), savePath);
        convert(builder);
    }

    private Command buildCommand(OutFile out) {
        Command.Builder builder = new Command.Builder();
        builder.startCommand();

        builder.addCommand("-i", mMusic.getPath());
        builder.addOption("-vn");

        String eqFilter = getEqualizeFilter();
        // Since getEqualizeFilter always starts with the volume term, this branch always adds the
        // filter.
        if (!TextUtils.isEmpty(eqFilter)) {
            builder.addCommand("-filter:a", eqFilter);
        }

        // Encodes to MP3 with libmp3lame in two channels at the bitrate from getValidBitrate.
        builder.addCommand("-acodec", "libmp3lame");
        builder.addCommand("-b:a", (getValidBitrate() + "k"));
        builder.addCommand("-ac", "2");
        builder.addMetaData(out.title, out.artist, out.album);
        builder.finishCommand(out.path, true);
        return builder.build();
    }

    private int getValidBitrate() {
        int bitrate = 128;
        String bitrateValue = mMusic.getAudioBitrate();
        try {
            // The first token is parsed. A leading 320 gives 320k, 96 is raised to 128, and a
            // non-numeric token returns the default 128.
            String[] split = bitrateValue.trim().split(" ");
            bitrate = Integer.parseInt(split[0]);
            if (bitrate <= 128) {
                bitrate = 128;
            }

            return bitrate;
        } catch (NumberFormatException e) {
            return bitrate;
        }
    }

    private void showErrorMsgDialogAndFinish(String errorMsg) {
        // No dialog is shown when the activity is already finishing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this).
                    setMessage(errorMsg).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).
                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The OK handler is empty, so dismissal by OK, back or outside touch
                            // always closes the screen.
                            EqualizerActivity.this.finish();
                        }
                    }).
                    create().
                    show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview's pause, resume and destroy follow the activity lifecycle.
        mAudioPreview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioPreview.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }
}
