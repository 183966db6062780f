/*
 * Lets the user pick a time range of a video file named in the launching intent, and returns that
 * range as the activity result. The video is loaded from the intent's path, and once it is
 * prepared or fails to load, the durations are read and clamped, the initial selection is computed
 * and the controls are enabled. From then on the range bar, four 300 ms nudge buttons and the play
 * bar all feed mStartPosition and mEndPosition, while a handler task polls playback every 100 ms.
 * The cut button lengthens a too-short selection and returns the path, start and length.
 */
package com.galvolix.videotrimmer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galvolix.videotrimmer.utils.Resizer;
import com.galvolix.videotrimmer.view.RangeSeekBar;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

public class VidTrimmerOld extends VidTrimToolBarActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    FrameLayout mVideoViewContainer, mMinLeftSeeking, mMinRightSeeking, mMaxLeftSeeking, mMaxRightSeeking;
    VideoView mVideoView;
    RangeSeekBar mRangeSeekBar;
    SeekBar mPlaySeekBar;
    SeekBar mDeactiveRegion;
    TextView mStartCutTime, mCutDuration, mEndCutTime;
    ImageView mIcPlay, mVidThumb;
    LinearLayout mBtnCut;
    private String mVideoPath;
    private Bundle mDataExtras;
    /**
     * Selection bounds in milliseconds of the video; view updates and the result read them, and
     * mEndPosition is pulled down whenever the selection exceeds mMaxDuration.
     */
    private int mStartPosition = 0, mEndPosition = 0;
    /**
     * mVideoPosition is the playback position restored on resume.
     */
    private int mMaxDuration, mVideoPosition;
    private int mTotalDuration;
    private int mMinDuration;
    private Handler mHandler;
    /**
     * mVideoViewInitiated makes onVideoViewInitiated do its setup once, whether the prepared or
     * the error listener reaches it first; mVideoPrepared ignores repeat prepare callbacks.
     */
    private boolean mVideoViewInitiated = false, mVideoPrepared;

    /**
     * Turns milliseconds into mm:ss text, adding hours only when there are any; for example
     * 3725000 is 3725 s, so 1 hour, 2 minutes and 5 seconds give "1:02:05", while 65000 gives
     * "01:05".
     */
    private String formatTime(int timeInMs) {
        int seconds = timeInMs / 1000;
        int realSecond = seconds % 60;
        int minu = seconds / 60;
        int minute = minu % 60;
        int hour = minu / 60;
        Formatter formatter = new Formatter();
        return hour > 0 ? formatter.format(Locale.US, "%d:%02d:%02d", hour, minute, realSecond).toString() :
                formatter.format(Locale.US, "%02d:%02d", minute, realSecond).toString();
    }

    /**
     * A missing bundle, key or null path shows a toast and finishes the activity; title and button
     * text are applied only when not empty, and a valid path starts loading the video.
     */
    private void handleIntent() {
        mDataExtras = getIntent().getExtras();
        if (mDataExtras == null || !mDataExtras.containsKey("ARG_VIDEO_PATH") ||
                (mVideoPath = mDataExtras.getString("ARG_VIDEO_PATH")) == null) {

            Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String title = mDataExtras.getString("ARG_TRIM_TITLE");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        String saveTextStr = mDataExtras.getString("ARG_BTN_TRIM_TEXT");
        if (!TextUtils.isEmpty(saveTextStr)) {
            TextView tv = (TextView) findViewById(R.id.vtrim_convert_textView);
            tv.setText(saveTextStr);
        }
        onFilePicked();
    }

    /**
     * Hands the file to the video view; the rest of the setup waits for its prepared or error
     * callback.
     */
    private void onFilePicked() {
        mVidThumb.setVisibility(View.INVISIBLE);
        mRangeSeekBar.setShowLabelsAbove(true);
        mRangeSeekBar.setEnabled(true);
        mPlaySeekBar.setEnabled(true);
        mVideoView.setVideoURI(Uri.fromFile(new File(mVideoPath)));
    }

    private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, RangeSeekBar.Thumb thumb, Integer minValue, Integer maxValue) {
            onRangeChanged(thumb);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSeekStart(RangeSeekBar bar, RangeSeekBar.Thumb thumb, Integer minValue, Integer maxValue) {
            // Playback and position polling stop while a thumb is dragged, so they cannot move the
            // play bar during the drag.
            pauseVideo();
            if (mVideoView != null)
                mIcPlay.setVisibility(View.INVISIBLE);
            mRangeSeekBar.setShowLabelsAbove(true);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSeekStop(RangeSeekBar bar, RangeSeekBar.Thumb thumb, Integer minValue, Integer maxValue) {
            if (mVideoView != null) {
                mIcPlay.setVisibility(View.VISIBLE);
            }
            mRangeSeekBar.setShowLabelsAbove(true);
            // Uses the capped selection. The play bar is set to the start or end of the selection,
            // depending on which thumb was dragged.
            mPlaySeekBar.setMax(mEndPosition - mStartPosition);
            if (thumb == RangeSeekBar.Thumb.MAX) {
                if (mVideoView != null) mVideoView.seekTo(mEndPosition);
                mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
            } else {
                if (mVideoView != null) mVideoView.seekTo(minValue);
                mPlaySeekBar.setProgress(0);
            }
            showSelectedDuration();
        }
    };

    /**
     * Each nudge button moves one range thumb by 300 ms and then runs the same update as a drag;
     * an unknown view id leaves thumb null, which onRangeChanged treats like MAX.
     */
    private View.OnClickListener mOnSeekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            RangeSeekBar.Thumb thumb = null;
            final int vid = v.getId();
            if (vid == R.id.vtrim_min_left_seeking) {
                mRangeSeekBar.setSelectedMinValue(((Integer) mRangeSeekBar.getSelectedMinValue()) - 300);
                thumb = RangeSeekBar.Thumb.MIN;
            } else if (vid == R.id.vtrim_min_right_seeking) {
                mRangeSeekBar.setSelectedMinValue(((Integer) mRangeSeekBar.getSelectedMinValue()) + 300);
                thumb = RangeSeekBar.Thumb.MIN;
            } else if (vid == R.id.vtrim_max_left_seeking) {
                mRangeSeekBar.setSelectedMaxValue(((Integer) mRangeSeekBar.getSelectedMaxValue()) - 300);
                thumb = RangeSeekBar.Thumb.MAX;
            } else if (vid == R.id.vtrim_max_right_seeking) {
                mRangeSeekBar.setSelectedMaxValue(((Integer) mRangeSeekBar.getSelectedMaxValue()) + 300);
                thumb = RangeSeekBar.Thumb.MAX;
            }
            onRangeChanged(thumb);
        }
    };

    /**
     * Copies the range bar values into the selection, caps its length at mMaxDuration without
     * moving the bar's max thumb, resizes the play bar to the selection and seeks to the moved
     * edge; for example min 2000, max 20000 and a 10000 maximum give mEndPosition 12000 and a play
     * bar max of 10000.
     */
    private void onRangeChanged(RangeSeekBar.Thumb thumb) {
        //handle changes of range seek bar
        mStartPosition = Integer.parseInt(String.valueOf(mRangeSeekBar.getSelectedMinValue()));
        mEndPosition = Integer.parseInt(String.valueOf(mRangeSeekBar.getSelectedMaxValue()));
        if (mEndPosition - mStartPosition > mMaxDuration) {
            mEndPosition = mStartPosition + mMaxDuration;
        }

        mPlaySeekBar.setMax(mEndPosition - mStartPosition);
        if (thumb == RangeSeekBar.Thumb.MIN) {
            if (mVideoView != null) mVideoView.seekTo(mStartPosition);
            mPlaySeekBar.setProgress(0);
        } else {
            if (mVideoView != null) mVideoView.seekTo(mEndPosition);
            mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
        }

        showSelectedDuration();
    }

    private void onSaveClicked() {
        pauseVideo();
        // A selection covering the whole video becomes 0 to mMaxDuration, which is the total
        // length unless a smaller maximum was given.
        if (mStartPosition <= 0 && mEndPosition >= mTotalDuration) {//No need to edit
            mStartPosition = 0;
            mEndPosition = mMaxDuration;
        }

        final long clipDuration = mEndPosition - mStartPosition;
        // A selection shorter than mMinDuration is lengthened by the shortfall, past the end when
        // there is room, otherwise before the start if that fits, and left as it is if neither
        // fits; for example 4400–5000 with a 1000 minimum in a 10000 ms video becomes 4400–5400.
        if (clipDuration < mMinDuration) {
            if ((mTotalDuration - mEndPosition) >= (mMinDuration - clipDuration)) {
                mEndPosition += (mMinDuration - clipDuration);
            } else if (mStartPosition >= (mMinDuration - clipDuration)) {
                mStartPosition -= (mMinDuration - clipDuration);
            }
        }
        returnResultAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class installs the toolbar here, so titles set later in handleIntent reach it.
        setContentView(R.layout.activity_vt_video_trimmer_old);

        // The result stays cancelled unless the cut button later replaces it.
        setResult(RESULT_CANCELED);

        mVideoViewContainer = (FrameLayout) findViewById(R.id.video_view_container);

        mVideoView = (VideoView) findViewById(R.id.surface_view);

        mBtnCut = (LinearLayout) findViewById(R.id.btn_cut);

        mRangeSeekBar = (RangeSeekBar) findViewById(R.id.range_seek_bar);
        mPlaySeekBar = (SeekBar) findViewById(R.id.seek_bar_play);
        mDeactiveRegion = (SeekBar) findViewById(R.id.deactive_region);

        mStartCutTime = (TextView) findViewById(R.id.start_cut);
        mCutDuration = (TextView) findViewById(R.id.cut_duration);
        mEndCutTime = (TextView) findViewById(R.id.end_cut);

        mIcPlay = (ImageView) findViewById(R.id.play_icon);
        mVidThumb = (ImageView) findViewById(R.id.thumb);

        mMinLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_min_left_seeking);
        mMinRightSeeking = (FrameLayout) findViewById(R.id.vtrim_min_right_seeking);
        mMaxLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_max_left_seeking);
        mMaxRightSeeking = (FrameLayout) findViewById(R.id.vtrim_max_right_seeking);

        Resizer.init(this);
        Resizer.ResizeAll(findViewById(R.id.content));

        mVideoPosition = 200;
        mVideoView.setMediaController(null);
        mRangeSeekBar.setNotifyWhileDragging(true);

        mBtnCut.setOnClickListener(this);
        mVideoViewContainer.setOnClickListener(this);

        mRangeSeekBar.setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener);
        mPlaySeekBar.setOnSeekBarChangeListener(this);

        mMinLeftSeeking.setOnClickListener(mOnSeekClickListener);
        mMinRightSeeking.setOnClickListener(mOnSeekClickListener);
        mMaxLeftSeeking.setOnClickListener(mOnSeekClickListener);
        mMaxRightSeeking.setOnClickListener(mOnSeekClickListener);

        mHandler = new Handler();

        showSelectedDuration();

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A later prepare callback is ignored once the video has been prepared.
                if (mVideoPrepared && mVideoView != null)
                    return;
                mVideoPrepared = true;
                mVideoViewContainer.setVisibility(View.VISIBLE);
                onVideoViewInitiated();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Clearing mVideoView marks playback as unavailable: the methods below check it,
                // the play icon is hidden and tapping the video no longer responds, while trimming
                // can still go on if the intent gave a total duration.
                mVideoView = null;
                pauseVideo();
                mIcPlay.setVisibility(View.GONE);
                mVideoViewContainer.setOnClickListener(null);
                onVideoViewInitiated();
                return true;
            }
        });
        mRangeSeekBar.setEnabled(false);
        mPlaySeekBar.setEnabled(false);

        mMinLeftSeeking.setEnabled(false);
        mMinRightSeeking.setEnabled(false);
        mMaxLeftSeeking.setEnabled(false);
        mMaxRightSeeking.setEnabled(false);
        mVideoViewContainer.setEnabled(false);
        // Runs last, after all listeners exist, because it may start loading the video or finish
        // the activity.
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pauseVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoPosition = mVideoView.getCurrentPosition();
        }
        pauseVideo();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without a path or a playable video the play bar is held at zero.
        if (mVideoPath == null || mVideoView == null) {
            mPlaySeekBar.setProgress(0);
            return;
        }

        // Only user drags seek, to the progress offset by the selection start; setProgress calls
        // from the poller and from range updates arrive with fromUser false and must not seek.
        if (fromUser) {
            mVideoView.seekTo(seekBar.getProgress() + mStartPosition);
            showSelectedDuration();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoPosition < 200)
            mVideoPosition = 200;
        if (mVideoView != null)
            mVideoView.seekTo(mVideoPosition);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling so the task does not overwrite the progress the user is dragging; on
        // release polling resumes only if the video is playing.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mVideoView != null && mVideoView.isPlaying())
            updateProgressBar();
    }

    public void updateProgressBar() {
        mHandler.post(mUpdateTimeTask);
    }

    /**
     * Also cancels any pending poll; with no video view the play icon is hidden instead of shown.
     */
    private void pauseVideo() {
        if (mVideoView != null) {
            mVideoView.pause();
            mIcPlay.setVisibility(View.VISIBLE);
        } else {
            mIcPlay.setVisibility(View.GONE);
        }
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Returns the path as a URI parsed from the raw string, the selection start, and its length in
     * milliseconds, then closes.
     */
    private void returnResultAndFinish() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EXTRA_TRIM_URI", Uri.parse(mVideoPath));
        returnIntent.putExtra("EXTRA_TRIM_START_POSITION", mStartPosition);
        returnIntent.putExtra("EXTRA_TRIM_TIME", mEndPosition - mStartPosition);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Before mEndPosition it shows the offset into the selection, for example start 5000 and
     * position 7300 give progress 2300, and reposts itself; at or past the end it fills the bar
     * and pauses, which stops the polling.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long pos = mVideoView.getCurrentPosition();
            if (pos >= mEndPosition) {
                mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
                showSelectedDuration();
                pauseVideo();
            } else {
                mPlaySeekBar.setProgress((int) (pos - mStartPosition));
                showSelectedDuration();
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Reached from the prepared or the error listener, so all setup that needs the durations lives
     * here.
     */
    private void onVideoViewInitiated() {
        if (mVideoViewInitiated)
            return;
        mVideoViewInitiated = true;
        // A positive total from the intent wins; otherwise the player's duration is used, and with
        // neither the activity finishes.
        mTotalDuration = mDataExtras.getInt("ARG_VIDEO_TOTAL_DURATION");
        if (mTotalDuration <= 0 && mVideoView != null)
            mTotalDuration = mVideoView.getDuration();

        if (mVideoView == null && mTotalDuration <= 0) {
            finish();
            return;
        }

        mMinDuration = mDataExtras.getInt("ARG_VIDEO_MIN_DURATION");
        mMaxDuration = mDataExtras.getInt("ARG_VIDEO_MAX_DURATION");
        // A maximum below one second or beyond the video means no limit, so it becomes the total;
        // an invalid minimum becomes 1000 ms.
        if (mMaxDuration < 1000 || mMaxDuration > mTotalDuration) {
            mMaxDuration = mTotalDuration;
        }
        if (mMinDuration < 0 || mMinDuration > mMaxDuration) {
            mMinDuration = 1000;
        }

        setSeekBarPosition();

        mRangeSeekBar.setRangeValues(0, mTotalDuration);
        mRangeSeekBar.setSelectedMinValue(mStartPosition);
        mRangeSeekBar.setSelectedMaxValue(mEndPosition);

        mPlaySeekBar.setMax(mEndPosition - mStartPosition);
        mPlaySeekBar.setProgress(0);

        showSelectedDuration();

        mRangeSeekBar.setEnabled(true);
        mPlaySeekBar.setEnabled(true);
        mMinLeftSeeking.setEnabled(true);
        mMinRightSeeking.setEnabled(true);
        mMaxLeftSeeking.setEnabled(true);
        mMaxRightSeeking.setEnabled(true);
        mVideoViewContainer.setEnabled(true);

        // Shows the selection start when it lies past 200 ms; otherwise seeks to the stored
        // position and resets it to 200.
        if (mVideoView != null) {
            if (mStartPosition > 200) {
                mVideoView.seekTo(mStartPosition);
                mVideoPosition = mStartPosition;
            } else {
                mVideoView.seekTo(mVideoPosition);
                mVideoPosition = 200;
            }
        }
    }

    /**
     * Computes the initial selection from ARG_START_POS and ARG_END_POS: out-of-range or reversed
     * bounds fall back to 0 and the total, then the length is fitted between the minimum and
     * maximum by moving the end, or by restarting at 0 when the video end is in the way.
     */
    private void setSeekBarPosition() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // A minimum longer than the video drops to 0 here, after onVideoViewInitiated may already
        // have set it to 1000.
        if (mMinDuration < 0 || mMinDuration > mTotalDuration) {
            mMinDuration = 0;
        }

        if (mMaxDuration < mMinDuration || mMaxDuration > mTotalDuration) {
            mMaxDuration = mTotalDuration;
        }

        int startPos = extras.getInt("ARG_START_POS", -1);
        int endPos = extras.getInt("ARG_END_POS", -1);

        if (startPos < 0 || startPos > mTotalDuration) {
            startPos = 0;
        }
        if (endPos < 0 || endPos > mTotalDuration) {
            endPos = mTotalDuration;
        }
        if (endPos < startPos) {
            endPos = mTotalDuration;
        }
        final int duration = endPos - startPos;
        // For example start 48000 with no end in a 60000 ms video and a 10000 maximum gives 12000
        // ms, so the end becomes 58000.
        if (duration > mMaxDuration) {
            if (startPos + mMaxDuration <= mTotalDuration) {
                endPos = startPos + mMaxDuration;
            } else {
                startPos = 0;
                endPos = mMaxDuration;
            }
        } else if (duration < mMinDuration) {
            if ((startPos + mMinDuration) <= mTotalDuration) {
                endPos = startPos + mMinDuration;
            } else {
                startPos = 0;
                endPos = mMinDuration;
            }
        }
        mStartPosition = startPos;
        mEndPosition = endPos;

        Log.i("TimeRanges::", mStartPosition + ", " + mEndPosition);
    }

    /**
     * The start label shows the play bar progress, the position within the selection capped at
     * mMaxDuration, and the end label shows the selection length; both read "00:00" without a
     * path. The length cap is also applied again to mEndPosition.
     */
    private void showSelectedDuration() {
        int startPos = mPlaySeekBar.getProgress();
        if (startPos > mMaxDuration)
            startPos = mMaxDuration;
        if (mEndPosition - mStartPosition > mMaxDuration) {
            mEndPosition = mStartPosition + mMaxDuration;
        }
        mStartCutTime.setText(formatTime(mVideoPath == null ? 0 : startPos));
        mEndCutTime.setText(formatTime(mVideoPath == null ? 0 : mEndPosition - mStartPosition));
    }

    /**
     * Restarts from the selection start when the current position is at or before the start or at
     * or past the end, then plays and starts polling.
     */
    private void startVideo() {
        if (mVideoView == null) {
            pauseVideo();
            return;
        }
        mVidThumb.setVisibility(View.INVISIBLE);
        long currentPosition = mVideoView.getCurrentPosition();
        if (currentPosition >= mEndPosition || currentPosition <= mStartPosition) {
            mPlaySeekBar.setProgress(0);

            mVideoView.seekTo(mStartPosition);

        }

        mIcPlay.setVisibility(View.INVISIBLE);
        mVideoView.start();
        updateProgressBar();
    }

    /**
     * Tapping the video toggles play and pause, with a toast when playback is unavailable; the cut
     * button ends the activity with the result.
     */
    @Override
    public void onClick(View v) {

        final int vid = v.getId();
        if (vid == R.id.video_view_container) {
            if (mVideoView == null) {
                Toast.makeText(getApplicationContext(), R.string.vtrim_cannot_play_video, Toast.LENGTH_SHORT).show();
            } else if (mVideoView.isPlaying()) {
                pauseVideo();
            } else {
                startVideo();
            }
        } else if (vid == R.id.btn_cut) {
            onSaveClicked();
        }
    }
}
