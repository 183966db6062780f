/*
 * Wraps VideoView so its prepared, completion and info events, and calls to start, pause and
 * stopPlayback, reach a VideoViewCallback and refresh the attached MediaController. The
 * constructor installs its own listeners through super. The overridden setOnPreparedListener only
 * stores the caller's listener, so the internal one stays in place and captures the MediaPlayer
 * first. That player is what onStart and onPause receive, so they get null before preparation or
 * after stopPlayback.
 */
package com.galvolix.videoplayer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that reports playback events to a {@link VideoViewCallback} and drives the player's
 * own {@link MediaController}. That controller lies in the layout, so it is never handed to
 * VideoView's popup controller.
 */
public class EnhancedVideoView extends VideoView {

    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(MediaPlayer mediaPlayer);

        void onStart(MediaPlayer mediaPlayer);

        void onBufferingStart(MediaPlayer mediaPlayer);

        void onBufferingEnd(MediaPlayer mediaPlayer);

        void onCompletion(MediaPlayer mediaPlayer);
    }

    private VideoViewCallback mVideoViewCallback;
    private MediaController mMediaController;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    // The prepared player, handed to the callback; null before preparing and after stopPlayback.
    private MediaPlayer mMediaPlayer;

    public EnhancedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is needed here because this class's own setOnPreparedListener only stores the
        // listener and would never install this one.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mMediaPlayer = mediaPlayer;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mediaPlayer);
                }
                // After preparing, the duration is known, so this refresh lets the controller
                // enable and fill its seek bar.
                updateController();
            }
        });
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The controller shows the ended state before the callback runs.
                updateController();
                if (mVideoViewCallback != null) {
                    mVideoViewCallback.onCompletion(mediaPlayer);
                }
            }
        });
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                if (mVideoViewCallback == null) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mVideoViewCallback.onBufferingStart(mediaPlayer);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mVideoViewCallback.onBufferingEnd(mediaPlayer);
                }
                // false reports the info as not handled, for buffering events as well as the rest.
                return false;
            }
        });
    }

    public void setVideoViewCallback(VideoViewCallback callback) {
        mVideoViewCallback = callback;
    }

    public void setMediaController(MediaController controller) {
        mMediaController = controller;
        // Gives the controller its back reference, and it refreshes at once.
        controller.setVideoView(this);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // Called from the listener set in the constructor, after this view has kept the player.
        mOnPreparedListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (mVideoViewCallback != null) {
            // mMediaPlayer is still null if start comes before the video is prepared.
            mVideoViewCallback.onStart(mMediaPlayer);
        }
        updateController();
    }

    @Override
    public void pause() {
        super.pause();
        if (mVideoViewCallback != null) {
            mVideoViewCallback.onPause(mMediaPlayer);
        }
        updateController();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        // Cleared after super releases the player, so later onStart or onPause calls get null
        // rather than that released instance.
        mMediaPlayer = null;
        updateController();
    }

    private void updateController() {
        if (mMediaController != null) {
            mMediaController.update();
        }
    }
}
