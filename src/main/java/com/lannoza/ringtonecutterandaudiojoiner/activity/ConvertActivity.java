/*
 * Lets the user pick one output audio format from three radio groups and converts every readable
 * audio input to it. onCreate binds the views and calls handleIntent, which probes the paths
 * passed in the "data" extra through FMCUtils. On success it keeps the clips that carry audio,
 * builds default settings for each format, attaches the listeners and preselects MP3. The settings
 * button round-trips the current format's settings through AVConfigActivity (request 100). The
 * convert button builds one ffmpeg command per track with a unique output path. mCheckedId is the
 * shared key into both CODECS and mSettings.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiovideoconfig.AVConfigActivity;
import com.galvolix.audiovideoconfig.MediaConfigHelper;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.ipaulpro.afilechooser.utils.AndroidUtil;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import butterknife.internal.DebouncingOnClickListener;
import com.lannoza.ringtonecutterandaudiojoiner.model.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertActivity extends BaseEditActivity {
    /**
     * Maps each format radio button id, across all three groups, to a name. The name is the output
     * file extension in getOutFileList and the format passed to getDefaultAudioSettings in
     * initCodecsSettings.
     */
    private static final Map CODECS = new HashMap() {{
        put(R.id.mp3, "mp3");
        put(R.id.aac, "aac");
        put(R.id.m4a, "m4a");
        put(R.id.ogg, "ogg");
        put(R.id.wav, "wav");
        put(R.id.amr, "amr");
        put(R.id.aud3gp, "3gp");
        put(R.id.flac, "flac");
    }};

    /**
     * Starts at -1. It becomes R.id.mp3 when handleIntent's success path checks that button, which
     * happens after the listeners are attached, so buildCommandFor never looks up -1.
     */
    private int mCheckedId = -1;
    /**
     * Re-entrancy guard: clearCheck on a group that had a selection fires that group's listener
     * with -1, which skips its body but resets this flag to false.
     */
    private boolean mCheckedConsumed = false;

    /**
     * Music tracks in input order; stays null until the file probe finishes.
     */
    private List mAudioList;
    /**
     * Settings map per radio button id; an entry is replaced when AVConfigActivity returns edited
     * settings.
     */
    private SparseArray mSettings;

    @BindView(R.id.aud_group_1)
    RadioGroup mAudGroup1;
    @BindView(R.id.aud_group_2)
    RadioGroup mAudGroup2;
    @BindView(R.id.aud_group_3)
    RadioGroup mAudGroup3;

    /**
     * Builds "-i <input> -vn <audio options> <out>" from the settings of the currently checked
     * format; -vn drops any video stream so only audio is encoded.
     */
    private Command buildCommandFor(Music music, String out) {
        Map settings = (Map) mSettings.get(mCheckedId);
        String codec = (String) settings.get("ARG_AUDIO_CODEC");
        String bitrateMode = (String) settings.get("ARG_BITRATE_MODE");
        String bitrate = (String) settings.get("ARG_BITRATE");
        String quality = (String) settings.get("ARG_AUDIO_QUALITY");
        String bitDepth = (String) settings.get("ARG_AUDIO_BIT_DEPTH");
        String sampleRate = (String) settings.get("ARG_AUDIO_SAMPLE_RATE");
        String channel = (String) settings.get("ARG_AUDIO_CHANNEL");
        String isLossless = (String) settings.get("ARG_AUDIO_IS_LOOSLESS");

        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", music.getPath());
        builder.addOption("-vn");

        // The whole settings map, not the locals read above, decides the encoder options appended
        // here.
        builder.addAll(MediaConfigHelper.getFFmpegAudioOptionsFromSettings(settings));

        builder.finishCommand(out, true);
        return builder.build();
    }

    /**
     * getOutFileList walks mAudioList in the same order, so outPaths.get(i) is the output path for
     * item i. Duration is narrowed to int for the process.
     */
    private void convertNow() {
        List outPaths = getOutFileList("RingtoneCutterandJoiner/Audio Convert");
        MultiConvertActivity.ProcessBuilder builder = MultiConvertActivity.ProcessBuilder.obtain();
        int n = mAudioList.size();
        for (int i = 0; i < n; ++i) {
            Music music = (Music) mAudioList.get(i);
            String outPath = (String) outPaths.get(i);
            // The same subdirectory string used for the output paths is passed with each process.
            builder.addCompatFfmpegProcess(buildCommandFor(music, outPath), outPath, (int) music.getDuration(), "RingtoneCutterandJoiner/Audio Convert");
        }
        convert(builder);
    }

    /**
     * Output files go in subDir under the first external media dir when scoped storage is in use,
     * otherwise under ExportFileDialog.EXTERNAL_DIR. This method does not create the directory.
     */
    private List getOutFileList(String subDir) {
        File dir = new File(
                AndroidUtil.useScopeStorage() ? getExternalMediaDirs()[0] : ExportFileDialog.EXTERNAL_DIR,
                subDir);

        // Every output in one batch shares the checked format's extension.
        String ext = (String) CODECS.get(mCheckedId);
        List outPaths = new ArrayList();
        for (Music item : (List<Music>) mAudioList) {
            String name = item.getName();
            if (name.isEmpty()) {
                // An empty name falls back to the current time in milliseconds. A clash between
                // two such names is resolved by the counter loop below.
                name = String.valueOf(System.currentTimeMillis());
            }

            int counter = 0;
            // Tries name.ext, then name_1.ext, name_2.ext and so on until a path is found that
            // neither exists on disk nor was already picked in this batch. For example, two inputs
            // named "song" with song.mp3 already on disk get song_1.mp3 and song_2.mp3.
            for (; ; counter++) {
                File target = new File(dir, name + (counter > 0 ? ("_" + counter) : "") + "." + ext);
                if (!target.exists()) {
                    String path = target.getPath();
                    if (!outPaths.contains(path)) {
                        outPaths.add(path);
                        break;
                    }
                }
            }
        }
        return outPaths;
    }

    private void handleIntent() {
        // A missing or empty list fails at once, using a quantity of 1 for the plural message.
        List<String> inputs = getIntent().getStringArrayListExtra("data");
        if (inputs == null || inputs.isEmpty()) {
            showErrorAlertAndFinish(getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1));
            return;
        }

        // Results come back through the listener: onError for a failed probe, onFinished with one
        // ClipItem per readable input.
        FMCUtils.getFileInfo(this, new FMCUtils.FileInfoListener() {
            @Override
            public void onError() {
                showErrorAlertAndFinish(
                        getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, inputs.size())
                );
            }

            @Override
            public void onFinished( ClipItem ... clips) {
                mAudioList = new ArrayList();
                for (ClipItem clip : clips) {
                    // Clips without audio, and clips Music.createFrom rejects by returning null,
                    // are dropped silently; only an all-dropped result is an error.
                    if (clip.hasAudio()) {
                        Music music = Music.createFrom(ConvertActivity.this, clip);
                        if (music != null) {
                            mAudioList.add(music);
                        }
                    }
                }

                if (mAudioList.isEmpty()) {
                    showErrorAlertAndFinish(
                            getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, inputs.size())
                    );
                    return;
                }

                // Order matters: settings must exist before any listener can use mCheckedId. The
                // check must come after setUpListeners so that the group 1 listener records
                // R.id.mp3 in mCheckedId.
                initCodecsSettings();
                setUpListeners();
                mAudGroup1.check(R.id.mp3);
            }
        }, inputs.toArray(new String[inputs.size()]));
    }

    private void initCodecsSettings() {
        mSettings = new SparseArray();
        // One default settings map per entry in CODECS, keyed by the button id, so every
        // selectable format has settings before the first click.
        for (Object entry : CODECS.entrySet()) {
            mSettings.put(
                    (int) ((Map.Entry) entry).getKey(),
                    MediaConfigHelper.getDefaultAudioSettings(
                            (String) ((Map.Entry) entry).getValue(),
                            null
                    )
            );
        }
    }

    private void setUpListeners() {
        mAudGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Ignores the -1 callbacks from clearCheck and any nested callback raised while
                // this one clears the others.
                if (i != -1 && !mCheckedConsumed) {
                    mCheckedConsumed = true;
                    mAudGroup2.clearCheck();
                    // Set again because the first clearCheck's nested callback may have reset the
                    // flag to false.
                    mCheckedConsumed = true;
                    mAudGroup3.clearCheck();
                    mCheckedId = i;
                }
                // Reset on every path so the next real user selection is handled.
                mCheckedConsumed = false;
            }
        });
        mAudGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i != -1 && !mCheckedConsumed) {
                    mCheckedConsumed = true;
                    mAudGroup1.clearCheck();
                    mCheckedConsumed = true;
                    mAudGroup3.clearCheck();
                    mCheckedId = i;
                }
                mCheckedConsumed = false;
            }
        });

        mAudGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i != -1 && !mCheckedConsumed) {
                    mCheckedConsumed = true;
                    mAudGroup1.clearCheck();
                    mCheckedConsumed = true;
                    mAudGroup2.clearCheck();
                    mCheckedId = i;
                }
                mCheckedConsumed = false;
            }
        });

        findViewById(R.id.change_audio_settings_btn).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Passes the current format's settings and request code 100, which
                // onActivityResult matches.
                AVConfigActivity.config(
                        ConvertActivity.this,
                        2,
                        (Map) mSettings.get(mCheckedId),
                        false, 100
                );
            }
        });

        findViewById(R.id.btn_convert).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                convertNow();
            }
        });
    }

    private void showErrorAlertAndFinish(String error) {
        // Skips the dialog when the activity is already finishing, so a second error does not
        // stack another alert.
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edited settings come back as a JSON string in the result's data string.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null && data.getDataString() != null) {
            Map settings = MediaConfigHelper.getSettingsFromJson(data.getDataString());
            // A null or empty parse keeps the previous settings; otherwise the result replaces the
            // entry for the format checked now. The edit lasts only while this activity lives.
            if (settings != null && !settings.isEmpty()) {
                mSettings.put(mCheckedId, settings);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);
        // Binding must precede handleIntent, whose success path uses the radio group fields.
        ButterKnife.bind(this);
        handleIntent();
    }
}
