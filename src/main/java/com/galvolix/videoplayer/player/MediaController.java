package com.galvolix.videoplayer.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvolix.videoplayer.R;

import java.util.Locale;

/**
 * Play/pause button, seek bar and elapsed/total time of the {@link EnhancedVideoView} it is set
 * on. It lies in the player's layout, where it is added as a view.
 */
public class MediaController extends FrameLayout {

    public interface OnSeekChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    private final ImageButton mPauseButton;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private EnhancedVideoView mVideoView;
    private OnSeekChangeListener mOnSeekChangeListener;
    private boolean mDragging;

    // Moves the seek bar and elapsed time along while the video plays and no drag is going on.
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (!mDragging && mVideoView != null && mVideoView.isPlaying()) {
                postDelayed(mShowProgress, 500);
            }
        }
    };

    public MediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.vp_media_controller, this, true);
        mPauseButton = findViewById(R.id.vp_pause);
        mSeekBar = findViewById(R.id.vp_seek_bar);
        mCurrentTime = findViewById(R.id.vp_time_current);
        mEndTime = findViewById(R.id.vp_time_total);

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView == null) {
                    return;
                }
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar's range is the duration in milliseconds.
                if (fromUser && mVideoView != null) {
                    mVideoView.seekTo(progress);
                    mCurrentTime.setText(stringForTime(progress));
                }
                if (mOnSeekChangeListener != null) {
                    mOnSeekChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                removeCallbacks(mShowProgress);
                if (mOnSeekChangeListener != null) {
                    mOnSeekChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                update();
                if (mOnSeekChangeListener != null) {
                    mOnSeekChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    /**
     * Unlike android.widget.MediaController this one is no popup, so the anchor places nothing.
     */
    public void setAnchorView(View view) {
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mOnSeekChangeListener = listener;
    }

    void setVideoView(EnhancedVideoView videoView) {
        mVideoView = videoView;
        update();
    }

    /**
     * Shows the play state and position of the video; called whenever it starts, pauses, stops or
     * is prepared.
     */
    void update() {
        boolean playing = mVideoView != null && mVideoView.isPlaying();
        mPauseButton.setImageResource(playing ? R.drawable.vp_ic_pause : R.drawable.vp_ic_play);
        removeCallbacks(mShowProgress);
        mShowProgress.run();
    }

    private void setProgress() {
        int duration = mVideoView == null ? -1 : mVideoView.getDuration();
        // Until the video is prepared its duration is unknown and the seek bar takes no touches.
        mSeekBar.setEnabled(duration > 0);
        if (duration > 0) {
            int position = mVideoView.getCurrentPosition();
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
            mCurrentTime.setText(stringForTime(position));
            mEndTime.setText(stringForTime(duration));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mShowProgress);
    }

    private static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
