package com.galvolix.audiocutter.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.audiocutter.AudTrimUtils;
import com.galvolix.audiocutter.MathUtils;
import com.galvolix.audiocutter.R$drawable;
import com.galvolix.audiocutter.R$id;
import com.galvolix.audiocutter.R$layout;
import com.galvolix.audiocutter.R$string;
import com.galvolix.audiocutter.R$style;
import com.galvolix.audiocutter.WaveformView;
import com.galvolix.audiocutter.dialog.AudTrimTimeSetDialog;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellCallback;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Locale;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The cutter screen. The file is loaded as WAV through AudioConverter and drawn as a waveform; the
 * user sets the start and end of the selection, by dragging its markers or by time, plays it and
 * saves it, cut with ffmpeg from the original file. The result is RESULT_OK with the saved file's
 * Uri as data, the int extra "EXTRA_FILE_KIND" and the long extras "EXTRA_START_POS" and
 * "EXTRA_DURATION" (ms). Back gives RESULT_CANCELED.
 */
public class AudioTrimActivity extends AppCompatActivity {

    /**
     * Kinds in the order of the type spinner; AfterCutActivity reads 2 as a notification.
     */
    private static final int KIND_MUSIC = 0, KIND_ALARM = 1, KIND_NOTIFICATION = 2, KIND_RINGTONE = 3;
    private static final String[] KIND_DIRS = {Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES};
    // One rewind or forward step moves the chosen marker by a second.
    private static final int STEP_MS = 1000;
    // The waveform's width in screen widths at each zoom level.
    private static final int[] ZOOM_LEVELS = {1, 2, 4, 8};

    private String mFilePath;
    private String mSaveDir;
    private String mWavPath;
    private int mDuration;
    private int mStart, mEnd;
    // The marker that the rewind and forward steps move: the start until the end is chosen.
    private boolean mEditStart = true;
    private int mZoom;
    private MediaPlayer mPlayer;

    private WaveformView mWaveform;
    private View mStartMarker, mEndMarker;
    private TextView mStartText, mEndText, mInfo;
    private ImageButton mPlay;

    /**
     * what 120 is AudioConverter's answer (obj = the WAV path); RESULT_OK is AudTrimTimeSetDialog's
     * (arg1 = seconds, arg2 = 0 for the start, 1 for the end). A converter message left untouched
     * means it was cancelled or failed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 120) {
                onLoaded((String) msg.obj);
            } else if (msg.what == RESULT_OK) {
                setPosition(msg.arg2 == 0, msg.arg1 * 1000);
            } else {
                finish();
            }
        }
    };

    /**
     * The flag has no effect: both callers pass true and the screen always returns its result.
     * The banner id is not used, since the screen has no banner.
     */
    public static Intent getStartIntent(Context context, String path, String bannerAdUnitId, boolean flag) {
        return new Intent(context, AudioTrimActivity.class).putExtra("ARG_FILE_PATH", path);
    }

    /**
     * Opens with the range startMs to endMs (an end of 0 means the end of the file) and saves the
     * cut into saveDir without asking a name.
     */
    public static Intent getStartIntent(Context context, String path, String saveDir, int startMs, int endMs, boolean flag) {
        return getStartIntent(context, path, null, flag).putExtra("ARG_SAVE_DIR", saveDir)
                .putExtra("ARG_START_OFFSET", startMs).putExtra("ARG_END_OFFSET", endMs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.aud_cut_editor);
        final Intent intent = getIntent();
        mFilePath = intent.getStringExtra("ARG_FILE_PATH");
        mSaveDir = intent.getStringExtra("ARG_SAVE_DIR");
        mStart = intent.getIntExtra("ARG_START_OFFSET", 0);
        mEnd = intent.getIntExtra("ARG_END_OFFSET", 0);

        mWaveform = findViewById(R$id.waveform);
        mStartMarker = findViewById(R$id.startmarker);
        mEndMarker = findViewById(R$id.endmarker);
        mStartText = findViewById(R$id.audcut_starttext);
        mEndText = findViewById(R$id.audcut_endtext);
        mInfo = findViewById(R$id.audcut_info);
        mPlay = findViewById(R$id.audcut_play);

        mStartMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditStart = true;
                updateDisplay();
            }
        });
        mEndMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditStart = false;
                updateDisplay();
            }
        });
        final View.OnTouchListener markerDrag = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Else the strip would scroll instead of the marker moving.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    setPosition(v == mStartMarker, mWaveform.xToMs(v.getX() + event.getX()));
                }
                // The marker still takes a tap as its click.
                return false;
            }
        };
        mStartMarker.setOnTouchListener(markerDrag);
        mEndMarker.setOnTouchListener(markerDrag);
        mWaveform.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placeMarkers();
            }
        });
        findViewById(R$id.audcut_zoomin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(mZoom + 1);
            }
        });
        findViewById(R$id.audcut_zoomout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(mZoom - 1);
            }
        });
        findViewById(R$id.audcut_starttext_content).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                AudTrimTimeSetDialog.show(getSupportFragmentManager(), mStart / 1000,
                        getString(R$string.audcut_start_time), Message.obtain(mHandler, 0, 0, 0));
            }
        });
        findViewById(R$id.audcut_endtext_content).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                AudTrimTimeSetDialog.show(getSupportFragmentManager(), mEnd / 1000,
                        getString(R$string.audcut_end_time), Message.obtain(mHandler, 0, 0, 1));
            }
        });
        findViewById(R$id.audcut_rew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPosition(mEditStart, (mEditStart ? mStart : mEnd) - STEP_MS);
            }
        });
        findViewById(R$id.audcut_ffwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPosition(mEditStart, (mEditStart ? mStart : mEnd) + STEP_MS);
            }
        });
        mPlay.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                if (mPlayer != null) {
                    stopPlayer();
                } else {
                    startPlayer();
                }
            }
        });
        findViewById(R$id.audcut_btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStart = 0;
                mEnd = mDuration;
                updateDisplay();
            }
        });
        findViewById(R$id.audcut_btn_save).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                onSave();
            }
        });

        AudioConverter.show(getSupportFragmentManager(), mFilePath, Message.obtain(mHandler));
    }

    private void onLoaded(String wavPath) {
        mWavPath = wavPath;
        mWaveform.load(wavPath);
        FMCUtils.getFileInfo(this, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem... clipItems) {
                mDuration = (int) clipItems[0].durationInMilli;
                if (mDuration <= 0) {
                    onError();
                    return;
                }
                // An end of 0 or past the file selects up to the end of the file.
                if (mEnd <= 0 || mEnd > mDuration) {
                    mEnd = mDuration;
                }
                mStart = MathUtils.constrain(mStart, 0, mDuration);
                updateDisplay();
            }

            @Override
            public void onError() {
                Toast.makeText(getApplicationContext(), R$string.audcut_read_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }, wavPath);
    }

    private void setPosition(boolean start, int ms) {
        mEditStart = start;
        ms = MathUtils.constrain(ms, 0, mDuration);
        if (start) {
            mStart = ms;
        } else {
            mEnd = ms;
        }
        updateDisplay();
    }

    private void updateDisplay() {
        mStartText.setText(AudTrimUtils.stringForTime(mStart / 1000));
        mEndText.setText(AudTrimUtils.stringForTime(mEnd / 1000));
        mInfo.setText(getString(R$string.audcut_time_seconds, (mEnd - mStart) / 1000f));
        mStartMarker.setSelected(mEditStart);
        mEndMarker.setSelected(!mEditStart);
        mWaveform.setSelection(mStart, mEnd, mDuration);
        placeMarkers();
    }

    /**
     * Centres each marker on its time along the waveform.
     */
    private void placeMarkers() {
        mStartMarker.setTranslationX(mWaveform.msToX(mStart) - mStartMarker.getWidth() / 2f);
        mEndMarker.setTranslationX(mWaveform.msToX(mEnd) - mEndMarker.getWidth() / 2f);
    }

    /**
     * Widens the waveform to the strip's width times the zoom level; the strip scrolls sideways.
     */
    private void setZoom(int zoom) {
        mZoom = MathUtils.constrain(zoom, 0, ZOOM_LEVELS.length - 1);
        mWaveform.getLayoutParams().width = ((View) mWaveform.getParent().getParent()).getWidth() * ZOOM_LEVELS[mZoom];
        mWaveform.requestLayout();
    }

    /**
     * Plays the WAV copy from the start and stops at the end of the selection.
     */
    private void startPlayer() {
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mWavPath);
            mPlayer.prepare();
            mPlayer.seekTo(mStart);
            mPlayer.start();
        } catch (Exception e) {
            stopPlayer();
            Toast.makeText(getApplicationContext(), R$string.audcut_play_error, Toast.LENGTH_SHORT).show();
            return;
        }
        mPlay.setImageResource(R$drawable.aud_cut_ic_pause);
        mPlay.setContentDescription(getString(R$string.audcut_stop));
        mHandler.post(mPlayWatcher);
    }

    private final Runnable mPlayWatcher = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null) {
                return;
            }
            if (!mPlayer.isPlaying() || mPlayer.getCurrentPosition() >= mEnd) {
                stopPlayer();
                return;
            }
            mWaveform.setPlayPosition(mPlayer.getCurrentPosition());
            mHandler.postDelayed(this, 50);
        }
    };

    private void stopPlayer() {
        mHandler.removeCallbacks(mPlayWatcher);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mWaveform.setPlayPosition(-1);
        mPlay.setImageResource(R$drawable.aud_cut_ic_play);
        mPlay.setContentDescription(getString(R$string.audcut_play));
    }

    private void onSave() {
        stopPlayer();
        if (mEnd <= mStart) {
            showError(R$string.audcut_too_small_error);
            return;
        }
        if (mSaveDir != null) {
            // Named after the source and the range; cutting the same range again overwrites it.
            cut(new File(mSaveDir, FileUtils.getNameWithoutExtension(mFilePath) + "_" + mStart + "_" + mEnd
                    + FileUtils.getExtension(mFilePath)), KIND_MUSIC);
            return;
        }
        final View view = getLayoutInflater().inflate(R$layout.aud_cut_file_save, null);
        final EditText name = view.findViewById(R$id.audcut_filename);
        final Spinner type = view.findViewById(R$id.audcut_ringtone_type);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R$string.audcut_type_music), getString(R$string.audcut_type_alarm),
                        getString(R$string.audcut_type_notification), getString(R$string.audcut_type_ringtone)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(adapter);
        type.setSelection(KIND_RINGTONE);
        name.setText(FileUtils.getNameWithoutExtension(mFilePath));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R$string.audcut_file_save_title)
                .setView(view)
                .create();
        view.findViewById(R$id.audcut_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R$id.audcut_save).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                final String fileName = name.getText().toString().trim();
                final int kind = type.getSelectedItemPosition();
                final File out = new File(Environment.getExternalStoragePublicDirectory(KIND_DIRS[kind]),
                        fileName + FileUtils.getExtension(mFilePath));
                // The dialog stays open, so the user can enter another name.
                if (fileName.isEmpty() || out.exists()) {
                    showError(R$string.audcut_no_unique_filename);
                    return;
                }
                dialog.dismiss();
                cut(out, kind);
            }
        });
        dialog.show();
    }

    /**
     * Cuts the selection from the original file into out, keeping its format, off the UI thread.
     */
    private void cut(final File out, final int kind) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R$string.audcut_progress_dialog_saving));
        progress.setCancelable(false);
        progress.show();
        out.getParentFile().mkdirs();
        final long start = mStart, duration = mEnd - mStart;
        final Command command = new Command.Builder().startCommand()
                .addCommand("-ss", String.format(Locale.US, "%.3f", start / 1000f))
                .addCommand("-i", mFilePath)
                .addCommand("-t", String.format(Locale.US, "%.3f", duration / 1000f))
                .addOption("-vn")
                .finishCommand(out.getPath(), true)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int exitValue = FMCUtils.execCommand(AudioTrimActivity.this, command, new ShellCallback());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Destroyed meanwhile (recreated for other than turning), the screen has no window left.
                        if (isDestroyed()) {
                            return;
                        }
                        progress.dismiss();
                        if (exitValue != 0 || !out.exists()) {
                            FileUtils.deleteFile(out.getPath());
                            showError(R$string.audcut_write_error);
                            return;
                        }
                        final Uri uri = mSaveDir != null ? Uri.fromFile(out) : getSavedUri(out, kind);
                        setResult(RESULT_OK, new Intent().setData(uri).putExtra("EXTRA_FILE_KIND", kind)
                                .putExtra("EXTRA_START_POS", start).putExtra("EXTRA_DURATION", duration));
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Lists the saved file in the MediaStore, flagged with its kind, so that it can be set as the
     * default ringtone or notification sound. The MediaStore Uri is given when it leads back to the
     * file, else the file's own Uri.
     */
    private Uri getSavedUri(File out, int kind) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, FileUtils.getNameWithoutExtension(out.getPath()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMimeType(out));
        values.put(MediaStore.Audio.Media.IS_MUSIC, kind == KIND_MUSIC);
        values.put(MediaStore.Audio.Media.IS_ALARM, kind == KIND_ALARM);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, kind == KIND_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, kind == KIND_RINGTONE);
        try {
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(out.getPath()), values);
            if (out.getAbsolutePath().equals(FileUtils.getPath(this, uri))) {
                return uri;
            }
        } catch (RuntimeException ignored) {
        }
        return Uri.fromFile(out);
    }

    private void showError(int messageId) {
        new AlertDialog.Builder(this, R$style.AudCutAlertTheme)
                .setTitle(R$string.audcut_alert_title_failure)
                .setMessage(messageId)
                .setPositiveButton(R$string.audcut_alert_ok_button, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // AudioConverter leaves its back stack entry behind, so back would first pop that.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayer();
        mHandler.removeCallbacksAndMessages(null);
        AudioConverter.clearCache(this);
    }
}
