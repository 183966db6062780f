/*
 * A horizontal preview widget plays a short section of an audio file and lets the user choose that
 * section with a two-thumb range seek bar, which is capped at 30 seconds when range seeking is
 * enabled. It can also play an ffmpeg-processed copy of the section. setMainUri resets all state
 * and posts preparation of a MediaPlayer for the main URI; the first prepare sets the duration and
 * the initial range once. Range changes cancel any running ffmpeg job and mark it to rerun. The
 * play button then starts a background ffmpeg thread whose PreviewShellCallback swaps the player
 * to the output file when the job finishes. Shared player, process and flag state is guarded by
 * one lock; setCurrentCommand, removeCommand and seekTo do nothing until the main URI has been
 * initiated.
 */
package com.galvolix.audioeffects.audiopreview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.audiopreview.rangeseekbar.AudioPreviewOnRangeSeekBarListener;
import com.galvolix.audioeffects.audiopreview.rangeseekbar.AudioPreviewRangeSeekBar;
import com.galvolix.audioeffects.effects.helper.EffectsLogger;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellCallback;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

public class AudioPreview extends LinearLayout {

    /**
     * Monitor for player, process and flag state; Java monitors are reentrant, so nested calls
     * such as play into initMediaPlayer into releaseMediaPlayer into pause can each take it again.
     */
    private final Object Lock = new Object();

    /**
     * Invoked once per main URI when the range UI is set up, with true if the main URI actually
     * prepared and false if setup was reached through the error path.
     */
    public interface MediaPlayerInitializeCallback {
        void onInitialized(boolean durationInitialized);
    }

    /**
     * Receives the two thumb values as percentages (0 to 100) of the total duration, not
     * milliseconds.
     */
    public interface RangeChangeCallback {
        void onRangeChanged(float startP, float endP);
    }

    private TextView mIntervalTxt, mEndTimeTxt, mStartTimeTxt;
    private MediaPlayer mMediaPlayer;
    private ImageView mPlayImage;
    private FrameLayout mPlayFrameBtn;
    private ProgressBar mLoadingProgress;
    private UntouchableSeekBar mPlaySeekBar;
    private AudioPreviewRangeSeekBar mRangeSeekBar;
    private Handler mUiHandler = new Handler();
    /**
     * mRestartPlay makes the next play seek back to the range start; mPlayWhenPrepared auto-starts
     * playback after a prepare; mStartFFmpegProcess means the command must rerun before the next
     * play because the range changed; mMediaPlayerInitiated makes range setup happen only once per
     * main URI.
     */
    private boolean mRestartPlay = true, mPlayWhenPrepared = false, mStartFFmpegProcess = false, mMediaPlayerInitiated = false;


    /**
     * Token of the current ffmpeg run (a nanoTime value), or -1 when none; callbacks carrying
     * another token are ignored, and the loading spinner is only hidden while this is -1.
     */
    private long mCurrentThrdId = -1;
    private Thread mFFmpegThrd;
    private boolean mPaused = false;
    private MediaPlayerInitializeCallback mPlayerInitializedListener;
    private RangeChangeCallback mRangeChangeCallback;
    /**
     * mMainUri is the source, mTmpUri the ffmpeg output, mPlayerUri whichever is loaded; they are
     * compared with ==, so reference identity decides which mode is active.
     */
    private Uri mMainUri, mTmpUri, mPlayerUri;
    private Command mCommandToUse;
    private Process mCurrentProcess;
    /**
     * Positions and duration are in milliseconds; state is -1 no player, 0 preparing, 1 prepared,
     * paused or completed, 2 playing, 3 error.
     */
    private int mStartPos, mEndPos, mTotalDuration, mMediaPlayerState = -1;

    /**
     * Reused by stringForTime, whose builder is cleared on every call, so results must be consumed
     * before the next call.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    /**
     * Polls the player every 100 ms while playing to move the play thumb and refresh the
     * elapsed-time text; pause and completion remove it from the handler.
     */
    private Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            int currentPos = mMediaPlayer.getCurrentPosition();

            // The output file is treated as starting at mStartPos, so the player position is
            // shifted onto the full-track seek bar: 4000 ms into the output with start 20000 shows
            // 24000. Output playback ends through onCompletion rather than here.
            if (mPlayerUri != mMainUri) {
                currentPos = currentPos + mStartPos;
                mPlaySeekBar.setVisibility(currentPos <= mStartPos || currentPos >= mEndPos ? View.INVISIBLE : View.VISIBLE);
                mPlaySeekBar.setProgress(currentPos);
                showElapsedTime();

                mUiHandler.postDelayed(this, 100);
            } else {
                // On the main URI playback is stopped by hand at the range end: with end 30000, a
                // position of 30040 is clamped to 30000, equals the end, and pauses with a restart
                // pending.
                currentPos = currentPos > mEndPos ? mEndPos : currentPos;
                mPlaySeekBar.setVisibility(currentPos <= mStartPos || currentPos >= mEndPos ? View.INVISIBLE : View.VISIBLE);
                mPlaySeekBar.setProgress(currentPos);
                showElapsedTime();
                if (currentPos == mEndPos) {
                    mRestartPlay = true;
                    pause();
                } else {
                    mUiHandler.postDelayed(this, 100);
                }
            }
        }
    };

    private AudioPreviewOnRangeSeekBarListener mOnRangeSeekChangeListener = new AudioPreviewOnRangeSeekBarListener() {
        @Override
        public void onSeek(AudioPreviewRangeSeekBar audioPreviewRangeSeekBar, int thumb, float value) {
            // The value is a percentage of the track: 25 with a duration of 120000 gives 30000 ms.
            // Any running ffmpeg job is cancelled because its output no longer matches the range,
            // and the rerun is left to the next play click.
            cancelRunningProcess();
            pause();
            value = (value / 100f) * (mTotalDuration);
            EffectsLogger.i("onSeek", thumb + ": " + value);

            int pos = (int) value;
            if (thumb == 0)
                mStartPos = pos;
            else mEndPos = pos;
            mPlaySeekBar.setVisibility(View.INVISIBLE);
            onSeekRange(pos);
            mRestartPlay = true;
            mStartFFmpegProcess = true;
        }

        @Override
        public void onSeekBoth(AudioPreviewRangeSeekBar audioPreviewRangeSeekBar, int startThumb, float startValue, float endValue) {
            cancelRunningProcess();
            pause();
            int startPos = (int) ((startValue / 100f) * (mTotalDuration));
            int endPos = (int) ((endValue / 100f) * (mTotalDuration));
            mStartPos = startPos;
            mEndPos = endPos;
            mPlaySeekBar.setVisibility(View.INVISIBLE);
            onSeekRange(mStartPos);
            mRestartPlay = true;
            mStartFFmpegProcess = true;
        }

        @Override
        public void onSeekStart(AudioPreviewRangeSeekBar audioPreviewRangeSeekBar, int thumb, float value) {
            pause();
        }

        @Override
        public void onSeekStop(AudioPreviewRangeSeekBar audioPreviewRangeSeekBar, int thumb, float value) {
            pause();
            if (mRangeChangeCallback != null)
                mRangeChangeCallback.onRangeChanged(audioPreviewRangeSeekBar.getThumbValue(0), audioPreviewRangeSeekBar.getThumbValue(1));
        }

        @Override
        public void onStopSeekBoth(AudioPreviewRangeSeekBar audioPreviewRangeSeekBar, float valStart, float valEnd) {
            pause();
            if (mRangeChangeCallback != null)
                mRangeChangeCallback.onRangeChanged(valStart, valEnd);
        }
    };

    private boolean mMainUriPrepared;

    private MediaPlayer.OnCompletionListener mOnCompleteMediaPlayer = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onCompleted();
        }
    };

    private boolean enableRangeSeek = true;

    private MediaPlayer.OnErrorListener mOnErrorMediaPlayer = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // If the main URI fails before any duration is known, the player's duration is kept
            // when it reports one, so the range UI can still be built.
            if ((mPlayerUri == mMainUri && mTotalDuration <= 0) && (mp.getDuration() > 0)) {
                mTotalDuration = mp.getDuration();
            }
            onErrorMediaPlayer();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnPreparedListener mOnPrepareMediaPlayer = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The duration is read from the player only on the first prepare of the main URI and
            // only when the caller passed none. The spinner stays visible while an ffmpeg run is
            // pending. Auto-play is skipped while the host is paused, but the request is cleared
            // either way.
            mMediaPlayerState = 1;
            if (mPlayerUri == mMainUri) {
                if (!mMainUriPrepared) {
                    if (mTotalDuration <= 0) {
                        mTotalDuration = mp.getDuration();
                    }
                    mMainUriPrepared = true;
                }
                onInitiatedMediaPlayer();
            }
            if (mCurrentThrdId == -1) {
                mLoadingProgress.setVisibility(INVISIBLE);
                mPlayFrameBtn.setVisibility(VISIBLE);
            }

            mPlaySeekBar.setProgress(mStartPos);
            showElapsedTime();
            if (mPlayWhenPrepared && !mPaused) {
                play();
            }
            mPlayWhenPrepared = false;
        }
    };

    public AudioPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AudioPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Resetting the token first means a callback arriving late from the destroyed process is
     * discarded by PreviewShellCallback.
     */
    private void cancelRunningProcess() {
        synchronized (Lock) {
            mCurrentThrdId = -1;
            if (mCurrentProcess != null)
                mCurrentProcess.destroy();
            if (mFFmpegThrd != null)
                mFFmpegThrd.interrupt();
            mFFmpegThrd = null;
            mCurrentProcess = null;
        }
    }

    public int getEndSeek() {
        return mEndPos;
    }

    public Uri getMainUri() {
        return mMainUri;
    }

    public int getMainUriTotalDuration() {
        return mTotalDuration;
    }

    public int getStartSeek() {
        return mStartPos;
    }

    /**
     * Reads the styled colours and the range-seek switch, inflates the layout, tints the parts and
     * wires the play button and range listener.
     */
    private void init(AttributeSet attrs) {

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AudioPreview);


        int intimeColor = a.getColor(R.styleable.AudioPreview_textColor, ContextCompat.getColor(getContext(), R.color.audpreview_text_color));
        int playThumbColor = a.getColor(R.styleable.AudioPreview_playThumbColor, ContextCompat.getColor(getContext(), R.color.audpreview_play_thumb_color));
        int playBtnsColor = a.getColor(R.styleable.AudioPreview_rangeThumbColor, ContextCompat.getColor(getContext(), R.color.audpreview_play_btns_color_tint));
        int spinnerTintColor = a.getColor(R.styleable.AudioPreview_spinnerTintColor, ContextCompat.getColor(getContext(), R.color.audpreview_converting_spinner_tint));
        int rangeThumbColor = a.getColor(R.styleable.AudioPreview_rangeThumbColor, ContextCompat.getColor(getContext(), R.color.audpreview_range_seek_thumb_color));
        int rangeBorderColor = a.getColor(R.styleable.AudioPreview_rangeBorderColor, ContextCompat.getColor(getContext(), R.color.audpreview_range_seek_box_line_color));
        int InTrackColor = a.getColor(R.styleable.AudioPreview_intrackColor, ContextCompat.getColor(getContext(), R.color.audpreview_preview_range_seek_in_track_color));
        int OutTrackColor = a.getColor(R.styleable.AudioPreview_outtrackColor, ContextCompat.getColor(getContext(), R.color.audpreview_preview_range_seek_out_track_color));
        enableRangeSeek = a.getBoolean(R.styleable.AudioPreview_enableRangeSeek, true);
        a.recycle();
        setOrientation(HORIZONTAL);

        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.audio_preview_view, this);


        mPlayImage = findViewById(R.id.audpreview_play_imageview);
        mPlayFrameBtn = findViewById(R.id.audpreview_play_frame_layout);
        mLoadingProgress = findViewById(R.id.audpreview_loading_progress_bar);
        mRangeSeekBar = findViewById(R.id.audpreview_range_seek_bar);
        mPlaySeekBar = findViewById(R.id.audpreview_play_seek_bar);
        mStartTimeTxt = findViewById(R.id.audpreview_start_time_textview);
        mIntervalTxt = findViewById(R.id.audpreview_interval_textview);
        mEndTimeTxt = findViewById(R.id.audpreview_end_time_textview);
        TextView mPreviewHintTxt = findViewById(R.id.audpreview_preview_hint);


        mRangeSeekBar.setBorderColor(rangeBorderColor);
        mRangeSeekBar.setInTrackColor(InTrackColor);
        mRangeSeekBar.setOutTrackColor(OutTrackColor);
        mRangeSeekBar.setThumbColor(rangeThumbColor);

        mIntervalTxt.setTextColor(intimeColor);
        mEndTimeTxt.setTextColor(intimeColor);
        mPreviewHintTxt.setTextColor(intimeColor);
        mStartTimeTxt.setTextColor(intimeColor);
        String previewStr = getContext().getString(R.string.audpreview_preview);
        // The hint is formatted with the preview word and the 30-second limit; the bold span
        // covers the first previewStr.length() characters, which lines up with the word only when
        // the hint text places it first.
        String previewHint = getContext().getString(R.string.audpreview_preview_hint, previewStr, 30);

        SpannableString spannableStringStyle = new SpannableString(previewHint);
        StyleSpan boldSS = new StyleSpan(android.graphics.Typeface.BOLD);
        spannableStringStyle.setSpan(boldSS, 0, previewStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPreviewHintTxt.setText(spannableStringStyle);

        // Tinting the indeterminate drawable is applied only from Lollipop upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mLoadingProgress.getIndeterminateDrawable().setColorFilter(spinnerTintColor, PorterDuff.Mode.SRC_IN);

        mPlayImage.setColorFilter(playBtnsColor);

        mPlaySeekBar.getThumb().setColorFilter(playThumbColor, PorterDuff.Mode.SRC_IN);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.US);


        // A click pauses if playing; otherwise it regenerates the ffmpeg output when the range
        // changed since the last run, else it plays whatever is loaded.
        mPlayFrameBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    pause();
                else if (mStartFFmpegProcess && mCommandToUse != null && mTmpUri != null && mTmpUri != mMainUri)
                    setCurrentCommand(mCommandToUse, FileUtils.getPath(getContext(), mTmpUri), true);
                else
                    play();
            }
        });

        mRangeSeekBar.addOnRangeSeekBarListener(mOnRangeSeekChangeListener);
        mPlaySeekBar.setVisibility(INVISIBLE);
        mPlaySeekBar.setProgress(0);
        mStartTimeTxt.setText(stringForTime(0));
        mEndTimeTxt.setText(stringForTime(0));
        mIntervalTxt.setText(String.format(Locale.US, "%s - %s", stringForTime(mStartPos), stringForTime(mEndPos)));

        if (enableRangeSeek) {
            mRangeSeekBar.setVisibility(VISIBLE);
        } else {
            mRangeSeekBar.setVisibility(INVISIBLE);
        }
    }

    /**
     * Releases any previous player first, marks state 0 before the synchronous prepare, and routes
     * setup failures to onErrorMediaPlayer, which leaves state 3.
     */
    private void initMediaPlayer(Uri mediaUri) {
        synchronized (Lock) {
            releaseMediaPlayer();

            if (mediaUri == null)
                return;
            try {
                mMediaPlayerState = 0;
                mPlayerUri = mediaUri;
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(mOnPrepareMediaPlayer);
                mMediaPlayer.setOnErrorListener(mOnErrorMediaPlayer);
                mMediaPlayer.setOnCompletionListener(mOnCompleteMediaPlayer);
                mMediaPlayer.setDataSource(getContext(), mediaUri);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setNextMediaPlayer(null);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.prepare();
            } catch (IOException | IllegalArgumentException | SecurityException ex) {
                onErrorMediaPlayer();
            }
        }
    }

    /**
     * State 1 rather than -1 keeps the prepared player, so the next play only seeks back to the
     * start instead of preparing again.
     */
    private void onCompleted() {
        synchronized (Lock) {
            mPlayImage.setImageResource(R.drawable.audpreview_ic_play);
            mUiHandler.removeCallbacks(mPlayRunnable);
            mPlaySeekBar.setVisibility(INVISIBLE);
            if (mMainUri == mPlayerUri)
                mIntervalTxt.setText(String.format(Locale.US, "%s - %s", stringForTime(mEndPos), stringForTime(mEndPos - mStartPos)));
            mRestartPlay = true;
            mMediaPlayerState = 1;
        }
    }

    /**
     * The main URI still runs the one-time range setup so the UI is usable without playback. State
     * 3 must be set after releaseMediaPlayer, which resets it to -1, so that play shows a message
     * instead of retrying.
     */
    private void onErrorMediaPlayer() {

        if (mMainUri == mPlayerUri) {
            onInitiatedMediaPlayer();
        }
        releaseMediaPlayer();
        mMediaPlayerState = 3;

        if (mCurrentThrdId == -1) {
            mLoadingProgress.setVisibility(INVISIBLE);
            mPlayFrameBtn.setVisibility(VISIBLE);
        }
        if (mPlayWhenPrepared) {
            Toast.makeText(getContext().getApplicationContext(), R.string.audeffect_unable_play_audio, Toast.LENGTH_SHORT).show();
            mPlayWhenPrepared = false;
        }
    }

    /**
     * Runs once per main URI. A duration of 95000 gives an end of 30000 and a second thumb at
     * about 31.58 percent; a duration of 20000 keeps the end at 20000 and puts the thumb at 100.
     */
    private void onInitiatedMediaPlayer() {

        synchronized (Lock) {
            if (mMediaPlayerInitiated) return;
            mMediaPlayerInitiated = true;
            mPlaySeekBar.setMax(mTotalDuration);
            mPlaySeekBar.setProgress(0);
            mStartTimeTxt.setText(stringForTime(0));
            mEndTimeTxt.setText(stringForTime(mTotalDuration));
            if (enableRangeSeek) {
                // the preview range covers at most 30 seconds
                int endRange = 30000;
                if (endRange > mTotalDuration) {
                    endRange = mTotalDuration;
                }

                mRangeSeekBar.setThumbValue(0, 0f);
                mRangeSeekBar.setThumbValue(1, (endRange / (float) (mTotalDuration)) * 100f);
                mRangeSeekBar.initMaxWidth();
                EffectsLogger.i("MaxWidth:", "" + (endRange / (float) (mTotalDuration)) * 100f);
                mStartPos = 0;
                mEndPos = endRange;
            } else {
                mStartPos = 0;
                mEndPos = mTotalDuration;
            }
            onSeekRange(mStartPos);

            if (mPlayerInitializedListener != null) {
                mPlayerInitializedListener.onInitialized(mMainUriPrepared);
            }
        }
    }

    private void onSeekRange(int pos) {
        // Shows the moved thumb's time and the current selection length, e.g. 00:20 - 00:30.
        String start = stringForTime(pos), interval = stringForTime(mEndPos - mStartPos);

        mIntervalTxt.setText(String.format(Locale.US, "%s - %s", start, interval));
    }

    /**
     * pause runs first so the polling runnable stops before the player is released; the play thumb
     * is reset to the range start.
     */
    private void releaseMediaPlayer() {
        synchronized (Lock) {
            pause();
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = null;
            mPlaySeekBar.setProgress(mStartPos);
            mPlaySeekBar.setVisibility(INVISIBLE);
            if (mCurrentThrdId == -1) {
                mLoadingProgress.setVisibility(INVISIBLE);
                mPlayFrameBtn.setVisibility(VISIBLE);
            }
            mMediaPlayerState = -1;
        }
    }

    /**
     * Does nothing without a main URI; a null output falls back to the main URI.
     */
    private void setPlayUri(Uri outputUri) {
        synchronized (Lock) {
            if (mMainUri == null) return;
            if (outputUri == null) outputUri = mMainUri;
            mLoadingProgress.setVisibility(INVISIBLE);
            mPlayImage.setVisibility(VISIBLE);
            initMediaPlayer(outputUri);
        }
    }

    private void showElapsedTime() {
        long time = 0;

        // The position is read only in states 1 and 2, where a prepared player exists; otherwise 0
        // is shown. The raw player position is used, without the output offset.
        if (mMediaPlayerState == 1 || mMediaPlayerState == 2) {
            time = mMediaPlayer.getCurrentPosition();
        }

        String elapsedTime = stringForTime((int) time), endTime = stringForTime(mEndPos - mStartPos);
        mIntervalTxt.setText(String.format(Locale.US, "%s - %s", elapsedTime, endTime));
    }

    /**
     * Starts a fresh run with a new token and deletes any earlier output so a stale file cannot be
     * played. The command runs on its own thread, and the callback is tagged with the token so
     * only this run can change the player.
     */
    private void startFFmpegProcess() {
        synchronized (Lock) {
            pause();
            cancelRunningProcess();
            mCurrentThrdId = System.nanoTime();
            final long thrdId = mCurrentThrdId;
            mLoadingProgress.setVisibility(VISIBLE);
            mPlayFrameBtn.setVisibility(INVISIBLE);
            final String dir = FileUtils.getFileDir(FileUtils.getPath(getContext(), mTmpUri));
            new File(dir).mkdirs();
            FileUtils.deleteFile(FileUtils.getPath(getContext(), mTmpUri));
            mFFmpegThrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    FMCUtils.execCommand(getContext(), mCommandToUse, new PreviewShellCallback(thrdId));
                }
            });
            mFFmpegThrd.start();
        }
    }

    /**
     * Integer division truncates: 3725000 ms is 3725 s, shown as 1:02:05, and 65000 ms is shown as
     * 01:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
    }

    public void onDestroy() {
        synchronized (Lock) {
            // Kills any ffmpeg job, then releases the player; mPaused stays true so no later
            // prepare can auto-play.
            cancelRunningProcess();
            stopPlayback();
            mPaused = true;
        }
    }

    public void onPause() {
        synchronized (Lock) {
            // mPaused blocks auto-play in onPrepared until onResume clears it.
            mPaused = true;
            pause();
        }
    }

    public void onResume() {
        synchronized (Lock) {
            mPaused = false;
        }
    }

    public void pause() {

        synchronized (Lock) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mMediaPlayerState = 1;
            }
            mPlayImage.setImageResource(R.drawable.audpreview_ic_play);
            mUiHandler.removeCallbacks(mPlayRunnable);
        }
    }

    public void play() {
        synchronized (Lock) {
            // No player: request auto-play and prepare the loaded URI again.
            if (mMediaPlayerState == -1) {
                mPlayWhenPrepared = true;
                mLoadingProgress.setVisibility(VISIBLE);
                mPlayFrameBtn.setVisibility(INVISIBLE);
                initMediaPlayer(mPlayerUri);
                return;
            }

            // Already preparing: only record that playback should start once prepared.
            if (mMediaPlayerState == 0) {
                mPlayWhenPrepared = true;
                mLoadingProgress.setVisibility(VISIBLE);
                mPlayFrameBtn.setVisibility(INVISIBLE);
                return;
            }

            if (mMediaPlayerState == 3) {
                Toast.makeText(getContext().getApplicationContext(), R.string.audeffect_unable_play_audio, Toast.LENGTH_SHORT).show();
                return;
            }

            // The main URI seeks to the range start; the output seeks to 0 because it is treated
            // as beginning at the range start.
            if (mRestartPlay) {
                mMediaPlayer.seekTo(mPlayerUri == mMainUri ? mStartPos : 0);
                mPlaySeekBar.setProgress(mStartPos);
            }

            mMediaPlayer.start();
            mMediaPlayerState = 2;
            mUiHandler.post(mPlayRunnable);
            mPlayImage.setImageResource(R.drawable.audpreview_ic_pause);
            mPlaySeekBar.setVisibility(VISIBLE);
            mRestartPlay = false;
        }
    }

    /**
     * Drops the command and output, cancels any run, and switches playback back to the main URI if
     * the output was loaded.
     */
    public void removeCommand() {

        synchronized (Lock) {
            if (!mMediaPlayerInitiated) return;
            cancelRunningProcess();
            pause();
            mCommandToUse = null;
            mTmpUri = null;
            if (mPlayerUri != mMainUri) {
                mRestartPlay = true;
                setPlayUri(mMainUri);
            }
        }
    }

    public void seekTo(long startMs, long endMs) {
        synchronized (Lock) {
            if (!mMediaPlayerInitiated || mTotalDuration <= 0)
                return;

            // Negative or reversed ranges are rejected; the end is clamped to the duration, and a
            // start past the end resets to 0.
            if (startMs < 0 || endMs < startMs)
                return;

            if (endMs > mTotalDuration) {
                endMs = mTotalDuration;
            }

            if (startMs > mTotalDuration) startMs = 0;

            float a = ((float) startMs / (float) mTotalDuration) * 100f;
            // The second thumb lies at most 30 s after the first: with a total of 200000, start
            // 50000 and end 120000, the thumbs go to 25 and 40 percent.
            float b = ((float) (endMs - startMs > 30000 ? startMs + 30000 : endMs) / (float) mTotalDuration) * 100f;
            mRangeSeekBar.seekThumb(0, a);
            mRangeSeekBar.seekThumb(1, b);

        }
    }

    /**
     * With play set, ffmpeg starts at once; otherwise the run is deferred until the play button is
     * pressed. A null path clears the output, so neither path starts a run.
     */
    public void setCurrentCommand(Command command, String tmpUri, boolean play) {
        synchronized (Lock) {
            if (!mMediaPlayerInitiated) return;
            cancelRunningProcess();
            pause();
            mLoadingProgress.setVisibility(INVISIBLE);
            mPlayFrameBtn.setVisibility(VISIBLE);
            mPlaySeekBar.setProgress(mStartPos);
            mPlaySeekBar.setVisibility(INVISIBLE);
            mCommandToUse = command;
            if (tmpUri != null)
                mTmpUri = Uri.fromFile(new File(tmpUri));
            else
                mTmpUri = null;
            if (play && mCommandToUse != null && mTmpUri != null)
                startFFmpegProcess();
            else if (mCommandToUse != null && mTmpUri != null)
                mStartFFmpegProcess = true;

            // If the output is loaded, the main URI is prepared again without auto-play, since
            // that output belongs to the replaced command.
            if (mPlayerUri != mMainUri) {
                mPlayWhenPrepared = false;
                mRestartPlay = true;
                setPlayUri(mMainUri);
            }
        }
    }

    /**
     * Resets all range, player and command state for a new source; a totalDuration of 0 or less
     * means unknown, so the seek bar uses 100 until the player reports the duration.
     */
    public void setMainUri(Uri uri, int totalDuration) {
        synchronized (Lock) {
            releaseMediaPlayer();
            mMainUri = uri;
            cancelRunningProcess();
            mPlayWhenPrepared = false;
            mMediaPlayerInitiated = false;
            mMainUriPrepared = false;
            mStartFFmpegProcess = false;
            mStartPos = 0;
            mEndPos = totalDuration;
            mTotalDuration = totalDuration;
            mRestartPlay = true;
            if (totalDuration > 0) {
                mPlaySeekBar.setMax(totalDuration);
            } else mPlaySeekBar.setMax(100);

            mPlaySeekBar.setProgress(0);

            mPlayerUri = null;

            mTmpUri = null;
            mCommandToUse = null;
            mCurrentProcess = null;

            mStartTimeTxt.setText(stringForTime(0));
            mEndTimeTxt.setText(stringForTime(mPlaySeekBar.getMax()));
            // Preparation is posted so it runs after the current message rather than inside this
            // call.
            AudioPreview.this.post(new Runnable() {
                @Override
                public void run() {
                    setPlayUri(mMainUri);
                }
            });
        }
    }

    public void setOnMediaPlayerInitiated(MediaPlayerInitializeCallback listener) {
        mPlayerInitializedListener = listener;
    }

    public void setOnRangeSeekChangeListner(RangeChangeCallback listener) {
        mRangeChangeCallback = listener;
    }

    public void stopPlayback() {
        releaseMediaPlayer();
    }

    /**
     * Carries the token of the run it was created for, so results from cancelled runs can be
     * recognised.
     */
    private class PreviewShellCallback extends ShellCallback {
        long mId;

        PreviewShellCallback(long id) {
            mId = id;
        }

        @Override
        public void onStartProcess(Process process) {
            // The process is stored only for the current run, so cancelRunningProcess can destroy
            // it.
            if (mId == mCurrentThrdId)
                mCurrentProcess = process;
        }

        @Override
        public void processComplete(int exitValue) {
            // A result for an outdated token is dropped. Exit 0 plays the output; any other exit
            // deletes the partial output and falls back to the main URI. Auto-play is requested
            // either way.
            if (mId != mCurrentThrdId)
                return;
            mCurrentThrdId = -1;
            mPlayWhenPrepared = true;
            mStartFFmpegProcess = false;
            Uri uri;
            if (exitValue == 0) {
                uri = mTmpUri;
            } else {
                if (mMainUri != mTmpUri) {
                    FileUtils.deleteFile(FileUtils.getPath(getContext(), mTmpUri));
                }
                uri = mMainUri;
            }

            // The player switch is posted to the UI handler so view updates and MediaPlayer setup
            // happen on that handler's thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingProgress.setVisibility(INVISIBLE);
                    mPlayFrameBtn.setVisibility(VISIBLE);
                    mRestartPlay = true;
                    setPlayUri(uri);
                }
            });
        }

        @Override
        public void shellOut(String msg) {
            // ffmpeg console output goes to the log only.
            EffectsLogger.i("audioPreviewFfmpeg::", "" + msg);
        }

    }
}
