/*
 * Runs a screen that lets the user pick a time range of a video file named in the launching
 * intent, previews it with a playhead, and returns the chosen start and length as the activity
 * result. onCreate builds and wires the views, then loads the video; the first player prepare (or
 * a player error) triggers onVideoViewInitiated, which sets the duration limits and places the
 * range thumbs. Thumb callbacks turn percentages into millisecond positions in mStartPosition and
 * mEndPosition, capped at mMaxDuration, and those fields drive playback, the playhead and the
 * result. While playing, MessageHandler polls every 10 ms and pauses playback at the range end.
 * Save widens a too-short range before finishing; a menu item hands the range to VidTrimmerOld and
 * relays its result.
 */
package com.galvolix.videotrimmer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videotrimmer.interfaces.OnProgressVideoListener;
import com.galvolix.videotrimmer.interfaces.OnRangeSeekBarListener;
import com.galvolix.videotrimmer.utils.BackgroundExecutor;
import com.galvolix.videotrimmer.utils.UiThreadExecutor;
import com.galvolix.videotrimmer.view.MySeekBar;
import com.galvolix.videotrimmer.view.RangeSeekBarView;
import com.galvolix.videotrimmer.view.Thumb;
import com.galvolix.videotrimmer.view.TimeLineView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Activity whose state is the video length and the selected range in milliseconds, kept in step
 * with a range seek bar that works in percent of mTotalDuration.
 */
public class VidTrimmer extends VidTrimToolBarActivity {

  /**
   * Lower bound in ms for an accepted maximum duration, and the fallback minimum duration.
   */
  private static final int MIN_TIME_FRAME = 1000;
  /**
   * Message code for the polling tick; queued by playVideo and removed by pauseVideo and the error
   * listener.
   */
  private static final int SHOW_PROGRESS = 2;
  private final MessageHandler mMessageHandler = new MessageHandler(this);
  /**
   * Both limits are set in onVideoViewInitiated: the maximum falls back to the full length when it
   * is under MIN_TIME_FRAME or over the length, and the minimum falls back to MIN_TIME_FRAME when
   * it is negative or over the maximum.
   */
  private int mMaxDuration;
  private int mMinDuration;
  RelativeLayout mCutControls;
  MySeekBar mHolderTopView;
  RangeSeekBarView mRangeSeekBarView;
  RelativeLayout mLinearVideo;
  VideoView mVideoView;
  ImageView mPlayView;
  TextView mTimeRanges;
  TextView mTimeMin;
  TextView mTimeMax;
  TextView mPlayTime;
  TimeLineView mTimeLineView;
  LinearLayout mBtnCut;
  FrameLayout mMinLeftSeeking;
  FrameLayout mMinRightSeeking;
  FrameLayout mMaxLeftSeeking;
  FrameLayout mMaxRightSeeking;
  /**
   * Launch extras, read again later by onVideoViewInitiated, setSeekBarPosition and the old-design
   * menu action.
   */
  private Bundle mDataExtras;

  private String mVideoPath;
  /**
   * Stays 0 until onVideoViewInitiated; notifyProgressUpdate and setProgressBarPosition do nothing
   * while it is 0.
   */
  private int mTotalDuration = 0;
  private int mStartPosition = 0;
  private int mEndPosition = 0;
  /**
   * Saved in onPause and sought back to in onResume.
   */
  private int mVideoViewPosition = 0;
  /**
   * When true, the next playVideo seeks to mStartPosition first; set after reaching the range end,
   * on completion, and when the end thumb moves.
   */
  private boolean mResetSeekBar = true;

  /**
   * Progress listeners; a user drag of the playhead notifies only the last entry, a polling tick
   * notifies every entry.
   */
  private List mListeners;
  private AlertDialog mErrorDialog;
  /**
   * Set on the first prepare; until then playhead drags are ignored.
   */
  private boolean mPrepared;

  // Moves the start or end thumb by 300 ms in either direction
  private View.OnClickListener mOnSeekClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int thumbIndex = -1;
      // If the clicked view matches none of the four ids, thumbIndex -1 and percentage 0 reach
      // seekThumb unchanged.
      float percentage = 0;

      if (v.getId() == R.id.vtrim_min_left_seeking) {
        thumbIndex = 0;
        // Example: start 5000 ms of a 20000 ms video gives 4700 and a percentage of 23.5.
        final long val = mStartPosition - 300;
        percentage = (val * 100f) / mTotalDuration;
      } else if (v.getId() == R.id.vtrim_min_right_seeking) {
        thumbIndex = 0;
        final long val = mStartPosition + 300;
        percentage = (val * 100f) / mTotalDuration;
      } else if (v.getId() == R.id.vtrim_max_left_seeking) {
        thumbIndex = 1;
        final long val = mEndPosition - 300;
        percentage = (val * 100f) / mTotalDuration;
      } else if (v.getId() == R.id.vtrim_max_right_seeking) {
        thumbIndex = 1;
        final long val = mEndPosition + 300;
        percentage = (val * 100f) / mTotalDuration;
      }

      mRangeSeekBarView.seekThumb(thumbIndex, percentage);
    }
  };

  /**
   * Makes onVideoViewInitiated run once, whether reached from prepare or from the error listener;
   * also gates the old-design menu item.
   */
  private boolean mVideoViewInitiated = false;

  /**
   * Called from onDestroy to drop queued executor work and the timeline view's pending work.
   */
  private void cancelBackgroundTasks() {
    BackgroundExecutor.cancelAll("", true);
    UiThreadExecutor.cancelAll("");
    mTimeLineView.cancel();
  }

  /**
   * mVideoPath can be null even though the key exists, when the stored value is null or not a
   * String.
   */
  private void filePicked() {
    if (mVideoPath == null) {
      return;
    }

    setVideoPath(mVideoPath);
  }

  /**
   * ARG_VIDEO_PATH is required; without it the screen shows a toast and finishes with the
   * RESULT_CANCELED set in onCreate. The title and button-text extras are optional and applied
   * only when non-empty.
   */
  private void handleIntent() {
    mDataExtras = getIntent().getExtras();
    if (mDataExtras == null || !mDataExtras.containsKey(
        "ARG_VIDEO_PATH")) {
      Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data,
          Toast.LENGTH_SHORT)
          .show();
      finish();
      return;
    }
    mVideoPath = mDataExtras.getString("ARG_VIDEO_PATH");
    final String title = mDataExtras.getString("ARG_TRIM_TITLE");
    if (!TextUtils.isEmpty(title)) {
      setTitle(title);
    }
    final String convertText = mDataExtras.getString(
        "ARG_BTN_TRIM_TEXT");
    if (!TextUtils.isEmpty(convertText)) {
      final TextView textView = findViewById(R.id.vtrim_convert_textView);
      textView.setText(convertText);
    }

    filePicked();
  }

  private void initViews() {
    mHolderTopView = findViewById(R.id.vtrim_handlerTop);
    mRangeSeekBarView = findViewById(R.id.vtrim_timeLineBar);
    mLinearVideo = findViewById(R.id.vtrim_layout_surface_view);
    mCutControls = findViewById(R.id.vtrim_controls);
    mVideoView = findViewById(R.id.vtrim_video_loader);
    mPlayView = findViewById(R.id.vtrim_icon_video_play);
    mTimeRanges = findViewById(R.id.vtrim_time_ranges);
    mTimeMin = findViewById(R.id.vtrim_time_range_min);
    mTimeMax = findViewById(R.id.vtrim_time_range_max);
    mPlayTime = findViewById(R.id.vtrim_play_time);
    mTimeLineView = findViewById(R.id.vtrim_timeLineView);
    mBtnCut = findViewById(R.id.vtrim_btn_cut);
    mMinLeftSeeking = findViewById(R.id.vtrim_min_left_seeking);
    mMinRightSeeking = findViewById(R.id.vtrim_min_right_seeking);
    mMaxLeftSeeking = findViewById(R.id.vtrim_max_left_seeking);
    mMaxRightSeeking = findViewById(R.id.vtrim_max_right_seeking);
    // setSeekBarPosition makes them visible once the range is known.
    mRangeSeekBarView.setVisibility(View.INVISIBLE); // Initially make the view invisible
    mHolderTopView.setVisibility(View.INVISIBLE); // Initially make the view invisible
  }

  /**
   * Sends the player's current position, the total length and an integer percentage (3000 of 12000
   * ms gives 25) to the listeners.
   */
  private void notifyProgressUpdate(boolean all) {
    if (mTotalDuration == 0 || mVideoView == null) return;

    // Read once so every listener in the loop gets the same position.
    final int currentPosition = mVideoView.getCurrentPosition();
    if (all) {
      for (OnProgressVideoListener item : (List<OnProgressVideoListener>) mListeners) {
        item.updateProgress(currentPosition, mTotalDuration,
            ((currentPosition * 100) / mTotalDuration));
      }
    } else {
      ((OnProgressVideoListener)
          mListeners.get(mListeners.size() - 1)).updateProgress(currentPosition,
          mTotalDuration,
          ((currentPosition * 100) / mTotalDuration));
    }
  }

  private void onCancelClicked() {
    if (mVideoView != null) {
      mVideoView.stopPlayback();
    }
  }

  private void onClickVideoPlayPause() {
    if (mVideoView == null) return;
    if (mVideoView.isPlaying()) {
      pauseVideo();
    } else {
      playVideo();
    }
  }

  /**
   * Only user drags act; setProgress calls from setProgressBarPosition arrive with fromUser false
   * and are ignored. A drag is clamped into the range: with start 2000 and end 8000, a drag to
   * 9000 puts the bar and player at 8000 and sets mResetSeekBar, so the next play restarts at
   * 2000.
   */
  private void onPlayerIndicatorSeekChanged(int progress, boolean fromUser) {
    if (!mPrepared) return;

    int newPosition = progress;

    if (fromUser) {
      if (newPosition <= mStartPosition) {
        setProgressBarPosition(mStartPosition);
        newPosition = (int) (mStartPosition);
        mResetSeekBar = false;
      } else if (newPosition >= mEndPosition) {
        setProgressBarPosition(mEndPosition);
        newPosition = (int) (mEndPosition);
        mResetSeekBar = true; //When stop maybe, begin the video trim
      } else {
        mResetSeekBar = false;
      }

      if (mVideoView != null) {
        mVideoView.seekTo(newPosition);
      }

      //This listener will perform video progress listener update!
      notifyProgressUpdate(false);
    }
  }

  /**
   * A range that spans the whole video is turned into 0 to mMaxDuration, which is at most the full
   * length; the short-range widening below then runs before the result is returned.
   */
  private void onSaveClicked() {
    pauseVideo();
    if (mStartPosition <= 0 && mEndPosition >= mTotalDuration) {
      mStartPosition = 0;
      mEndPosition = mMaxDuration;
    }

    final long totalDurationMs = mTotalDuration;
    final long startPositionMs = mStartPosition;
    long endPositionMs = mEndPosition;
    final int currentDuration = (int) (endPositionMs - startPositionMs);
    //At least minimum duration seconds
    if (currentDuration < mMinDuration) {
      // Widens a range shorter than mMinDuration. Example with min 3000, start 10000 and end
      // 11000: the gap is 2000, so end becomes 13000 if at least 2000 ms remain after it;
      // otherwise start becomes 8000 if it is at least 2000; otherwise the range is left short.
      if ((totalDurationMs - endPositionMs) >= (mMinDuration - currentDuration)) {
        mEndPosition += (mMinDuration - currentDuration);
      } else if (startPositionMs >= (mMinDuration - currentDuration)) {
        mStartPosition -= (mMinDuration - currentDuration);
      }
    }

    // A null bundle selects the success branch, which returns the path, start and length.
    returnResultAndFinish(null);
  }

  /**
   * Both thumbs move together; percentages become ms. Example: total 60000, leftP 10 and rightP 50
   * give 6000 and 30000; with mMaxDuration 15000 the end is pulled back to 21000.
   */
  private void onSeekBothThumbs(int index, float leftP, float rightP) {
    pauseVideo();
    Log.i("Scale::", leftP + ", " + rightP + ", " + mTotalDuration);

    mStartPosition = (int) ((mTotalDuration) * (leftP / 100f));
    mEndPosition = (int) ((mTotalDuration) * (rightP / 100f));
    final long currentDuration = (mEndPosition - mStartPosition);
    //At most maximum duration
    if (currentDuration > mMaxDuration) {
      mEndPosition = (int) (mStartPosition + mMaxDuration);
    }

    // The playhead is moved only while a player exists, since it is hidden after a player error.
    if (mVideoView != null) {
      mVideoView.seekTo((int) mStartPosition);
      setProgressBarPosition((int) mStartPosition);
      mResetSeekBar = false;
    }

    mTimeRanges.setText(String.format(Locale.US, "%s - %s",
        stringForTime(mStartPosition), stringForTime(mEndPosition)));
    mTimeMin.setText(String.format(Locale.US, "%s", stringForTime(mStartPosition)));
    mTimeMax.setText(String.format(Locale.US, "%s", stringForTime(mEndPosition)));
  }

  /**
   * Index 0 is the start thumb and 1 the end thumb; the other thumb's value is read back from the
   * view. The cap moves the dragged side: total 60000, end thumb at 50 and start value 10 give
   * 6000 to 30000, and with a 15000 maximum the start becomes 15000.
   */
  private void onSeekThumbs(int index, float value) {
    pauseVideo();
    switch (index) {
      case 0:
        mStartPosition = (int) ((mTotalDuration) * (value / 100f));
        mEndPosition =
            (int) ((mTotalDuration) * (((Thumb) mRangeSeekBarView.getThumbs().get(1)).getVal() / 100f));
        final long currentDuration = (mEndPosition - mStartPosition);
        //At most maximum duration
        if (currentDuration > mMaxDuration) {
          mStartPosition = mEndPosition - mMaxDuration;
        }

        if (mVideoView != null) {
          mVideoView.seekTo((int) mStartPosition);
        }

        // The playhead sits at the new start and playback continues from there without a reset.
        setProgressBarPosition((int) mStartPosition);
        mResetSeekBar = false;
        break;
      case 1:
        mEndPosition = (int) ((mTotalDuration) * (value / 100f));
        mStartPosition =
            (int) ((mTotalDuration) * (((Thumb) mRangeSeekBarView.getThumbs().get(0)).getVal() / 100f));
        final long currentDuration2 = (mEndPosition - mStartPosition);
        //At most maximum duration
        if (currentDuration2 > mMaxDuration) {
          mEndPosition = mStartPosition + mMaxDuration;
        }

        if (mVideoView != null) {
          mVideoView.seekTo((int) mEndPosition);
        }

        // The playhead shows the end frame, and mResetSeekBar makes the next play jump back to the
        // start.
        setProgressBarPosition((int) mEndPosition);
        mResetSeekBar = true;
        break;
    }

    Log.i("Times::", mStartPosition + ", " + mEndPosition + ", " + (0.006750000000000001
        * mTotalDuration));

    mTimeRanges.setText(String.format(Locale.US, "%s - %s",
        stringForTime(mStartPosition), stringForTime(mEndPosition)));
    mTimeMin.setText(String.format(Locale.US, "%s", stringForTime(mStartPosition)));
    mTimeMax.setText(String.format(Locale.US, "%s", stringForTime(mEndPosition)));
  }

  private void onStopSeekThumbs() {
    pauseVideo();
  }

  private void onVideoCompleted() {
    mPlayView.setVisibility(View.VISIBLE);
    mResetSeekBar = true;
  }

  /**
   * The guard returns early only if already prepared and the player still exists;
   * onVideoViewInitiated has its own run-once flag.
   */
  private void onVideoPrepared(MediaPlayer mp) {
    if (mPrepared && mVideoView != null) return;

    mPrepared = true;

    mPlayView.setVisibility(View.VISIBLE);
    onVideoViewInitiated();
  }

  /**
   * Reached from the first prepare or from the error listener after mVideoView has been set to
   * null. The duration comes from the ARG_VIDEO_TOTAL_DURATION extra, or from the player when the
   * extra is not positive; with no player and no extra the screen finishes.
   */
  private void onVideoViewInitiated() {
    if (mVideoViewInitiated) return;
    mVideoViewInitiated = true;

    mTotalDuration =
        mDataExtras.getInt("ARG_VIDEO_TOTAL_DURATION");
    if (mTotalDuration <= 0 && mVideoView != null) {
      mTotalDuration = mVideoView.getDuration();
    }
    if (mVideoView == null && mTotalDuration <= 0) {
      finish();
      return;
    } else {
      mHolderTopView.setMax((int) mTotalDuration);

      mMinDuration =
          mDataExtras.getInt("ARG_VIDEO_MIN_DURATION");
      mMaxDuration =
          mDataExtras.getInt("ARG_VIDEO_MAX_DURATION");
      // Example: a maximum extra of 0, or 90000 for a 60000 ms video, becomes 60000.
      if (mMaxDuration < MIN_TIME_FRAME || mMaxDuration > mTotalDuration) {
        mMaxDuration = (int) mTotalDuration;
      }
      // Example: a minimum of -5, or one above the maximum, becomes 1000.
      if (mMinDuration < 0 || mMinDuration > mMaxDuration) {
        mMinDuration = MIN_TIME_FRAME; // one second
      }

      setSeekBarPosition();

      // Seeks to the range start when it is past 200 ms, otherwise to 200 ms, and records that as
      // the resume position.
      if (mVideoView != null && mStartPosition > 200) {
        mVideoView.seekTo((int) mStartPosition);
        mVideoViewPosition = (int) mStartPosition;
      } else if (mVideoView != null) {
        mVideoView.seekTo(200);
        mVideoViewPosition = 200;
      }

      mTimeRanges.setText(String.format(Locale.US, "%s - %s",
          stringForTime(mStartPosition), stringForTime(mEndPosition)));
      mTimeMin.setText(String.format(Locale.US, "%s", stringForTime(mStartPosition)));
      mTimeMax.setText(String.format(Locale.US, "%s", stringForTime(mEndPosition)));

      // Turns on the controls that onCreate disabled.
      mLinearVideo.setEnabled(true);

      mMinLeftSeeking.setEnabled(true);
      mMinRightSeeking.setEnabled(true);
      mMaxLeftSeeking.setEnabled(true);
      mMaxRightSeeking.setEnabled(true);
      mCutControls.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Acts only while playing; removing SHOW_PROGRESS stops the polling so no further progress
   * updates arrive.
   */
  private void pauseVideo() {
    if (mVideoView != null && mVideoView.isPlaying()) {
      mPlayView.setVisibility(View.VISIBLE);
      mMessageHandler.removeMessages(SHOW_PROGRESS);
      mVideoView.pause();
    }
  }

  /**
   * The tick is queued before start(), but it is handled on a later pass of the main loop, so the
   * player is already playing when the handler checks isPlaying.
   */
  private void playVideo() {
    if (mVideoView == null) return;

    mPlayView.setVisibility(View.GONE);
    if (mResetSeekBar) {
      mResetSeekBar = false;
      mVideoView.seekTo((int) mStartPosition);
    }

    mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
    mVideoView.start();
  }

  /**
   * Both branches report RESULT_OK; a non-null bundle is the old screen's extras, copied through
   * unchanged. EXTRA_TRIM_TIME is the range length in ms.
   */
  private void returnResultAndFinish(Bundle errorBundle) {
    Intent returnIntent = new Intent();
    if (errorBundle == null) {
      final Uri resultUri = Uri.parse(mVideoPath);
      returnIntent.putExtra("EXTRA_TRIM_URI", resultUri);
      returnIntent.putExtra("EXTRA_TRIM_START_POSITION",
          mStartPosition);
      returnIntent.putExtra("EXTRA_TRIM_TIME",
          mEndPosition - mStartPosition);
    } else {
      returnIntent.putExtras(errorBundle);
    }

    setResult(RESULT_OK, returnIntent);
    finish();
  }

  /**
   * The playhead moves only when the position lies within the range, while the label shows elapsed
   * time inside the range and the range length. Example: start 10000, end 25000, position 12500
   * give "00:02 - 00:15"; positions before the start show 00:00.
   */
  private void setProgressBarPosition(int position) {
    final int trimmedStartMs = (int) (position - mStartPosition);
    final int trimmedDuration = (int) (mEndPosition - mStartPosition);
    int clampedTrimmedStartMs =
        trimmedStartMs < 0 ? 0 : trimmedStartMs;
    if (mTotalDuration > 0) {
      if (position >= mStartPosition && position <= mEndPosition) {
        mHolderTopView.setProgress(position);
      }
      mPlayTime.setText(String.format(Locale.US, "%s - %s",
          stringForTime(clampedTrimmedStartMs),
          stringForTime(trimmedDuration)));
    }
  }

  /**
   * Reads an initial range from ARG_START_POS and ARG_END_POS (default -1), the same keys the
   * old-design action sends. Out-of-bounds values fall back to 0 and the full length, and the
   * range is then fitted to the limits. Examples with total 60000 and max 15000: start 10000 with
   * no end gives 10000 to 25000; with min 12000, start 50000 and end 55000 give 0 to 12000,
   * because 50000 plus 12000 passes the end.
   */
  private void setSeekBarPosition() {
    int startPos =
        mDataExtras.getInt("ARG_START_POS", -1);
    int endPos = mDataExtras.getInt("ARG_END_POS", -1);
    if (startPos < 0 || startPos > mTotalDuration)
      startPos = 0;
    if (endPos < 0 || endPos > mTotalDuration)
      endPos = (int) mTotalDuration;
    // An end before the start is replaced by the full length rather than swapped.
    if (endPos < startPos)
      endPos = (int) mTotalDuration;
    final long currentDuration = (endPos - startPos);
    //Keep the range between the minimum and maximum durations
    if (currentDuration > mMaxDuration) {
      if (startPos + mMaxDuration > mTotalDuration) {
        startPos = 0;
      }
      endPos = startPos + mMaxDuration;
    } else if (currentDuration < mMinDuration) {
      if (startPos + mMinDuration > mTotalDuration) {
        startPos = 0;
      }
      endPos = startPos + mMinDuration;
    }

    mStartPosition = startPos;
    mEndPosition = endPos;

    setProgressBarPosition(startPos);
    if (mVideoView != null) {
      mVideoView.seekTo((int) mStartPosition);
    }

    // The thumbs span exactly mMaxDuration when initMaxWidth is called, and are then moved to the
    // real range.
    mRangeSeekBarView.setThumbValue(0, 0f);
    mRangeSeekBarView.setThumbValue(1,
        (mMaxDuration * 100f) / mTotalDuration);
    mRangeSeekBarView.initMaxWidth();
    mRangeSeekBarView.setThumbValue(0, (mStartPosition * 100f) / mTotalDuration);
    mRangeSeekBarView.setThumbValue(1,
        (mEndPosition * 100f) / mTotalDuration);

    mRangeSeekBarView.setVisibility(View.VISIBLE);
    // The playhead is shown only when a player exists.
    if (mVideoView != null) mHolderTopView.setVisibility(View.VISIBLE);
    // The old-design item depends on mVideoViewInitiated and mMaxDuration, which are now set.
    supportInvalidateOptionsMenu(); // update the menu items
  }

  /**
   * Called from onCreate before handleIntent, so the prepare, error and completion listeners are
   * in place before setVideoPath loads the file.
   */
  private void setUpListeners() {
    mListeners = new ArrayList<>();
    // The single progress listener forwards each position to updateVideoProgress.
    mListeners.add(new OnProgressVideoListener() {
      @Override
      public void updateProgress(int time, int max,
          float scale) {
        updateVideoProgress(time);
      }
    });

    mBtnCut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSaveClicked();
      }
    });

    final GestureDetector gestureDetector = new GestureDetector(
        VidTrimmer.this,
        new GestureDetector.SimpleOnGestureListener() {
          @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            onClickVideoPlayPause();
            return true;
          }
        });
    // On a player error the VideoView reference is dropped, which turns off every null-guarded
    // playback path; the playhead is hidden and disabled, taps stop toggling play, and
    // onVideoViewInitiated still sets up the range from the duration extra. Returning true marks
    // the error as handled.
    mVideoView.setOnErrorListener(
        new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            if (mVideoView != null) mVideoView.setVisibility(View.INVISIBLE);
            mVideoView = null;
            mMessageHandler.removeMessages(SHOW_PROGRESS);
            mHolderTopView.setVisibility(View.INVISIBLE);
            // Disabled here so the seek-stop callbacks below keep it hidden.
            mHolderTopView.setEnabled(false);
            mPlayView.setVisibility(View.INVISIBLE);
            mLinearVideo.setOnClickListener(null);
            onVideoViewInitiated();
            return true;
          }
        });
    mLinearVideo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickVideoPlayPause();
      }
    });
    mRangeSeekBarView.addOnRangeSeekBarListener(
        new OnRangeSeekBarListener() {
          @Override
          public void onSeek(RangeSeekBarView rangeSeekBarView, int index,
              float value) {
            onSeekThumbs(index, value);
          }

          @Override
          public void onSeekStart(RangeSeekBarView rangeSeekBarView,
              int index, float value) {
            // The playhead is hidden during a thumb drag and shown again on stop only if still
            // enabled.
            pauseVideo();
            mHolderTopView.setVisibility(View.INVISIBLE);
          }

          @Override
          public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index,
              float value) {
            onStopSeekThumbs();
            if (mHolderTopView.isEnabled()) {
              mHolderTopView.setVisibility(View.VISIBLE);
            }
          }

          @Override
          public void onSeekBoth(RangeSeekBarView rangeSeekBarView, int index,
              float leftP, float rightP) {
            onSeekBothThumbs(index, leftP, rightP);
          }

          @Override
          public void onStopSeekBoth(RangeSeekBarView rangeSeekBarView,
              float leftP, float rightP) {
            if (mHolderTopView.isEnabled()) {
              mHolderTopView.setVisibility(View.VISIBLE);
            }
            pauseVideo();
          }
        });

    // Only progress changes are used; the start and stop of tracking are ignored.
    mHolderTopView.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            onPlayerIndicatorSeekChanged(progress, fromUser);
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // ignore
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // ignore
          }
        });
    mVideoView.setOnPreparedListener(
        new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            onVideoPrepared(mp);
          }
        });
    mVideoView.setOnCompletionListener(
        new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            onVideoCompleted();
          }
        });
    // The four step buttons share one listener, which tells them apart by view id.
    mMinLeftSeeking.setOnClickListener(mOnSeekClickListener);
    mMinRightSeeking.setOnClickListener(mOnSeekClickListener);
    mMaxLeftSeeking.setOnClickListener(mOnSeekClickListener);
    mMaxRightSeeking.setOnClickListener(mOnSeekClickListener);
  }

  /**
   * Insets the timeline by the range thumb's bitmap width on each side, and the playhead by that
   * width minus half its own thumb's minimum width. Example: a 40 px range thumb and a 30 px
   * playhead thumb give timeline margins of 40 and playhead margins of 25.
   */
  private void setUpMargins() {
    Thumb thumbTimeLine = (Thumb) mRangeSeekBarView.getThumbs().get(0);
    int widthSeekTimeLine = thumbTimeLine.getWidthBitmap();

    int widthSeekBar =
        mHolderTopView.getThumb().getMinimumWidth() / 2;

    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) mHolderTopView.getLayoutParams();
    layoutParams.setMargins(widthSeekTimeLine - widthSeekBar, 0,
        widthSeekTimeLine - widthSeekBar, 0);
    mHolderTopView.setLayoutParams(layoutParams);

    RelativeLayout.LayoutParams layoutParams2 =
        (RelativeLayout.LayoutParams) mTimeLineView.getLayoutParams();
    layoutParams2.setMargins(widthSeekTimeLine, 0, widthSeekTimeLine, 0);
    mTimeLineView.setLayoutParams(layoutParams2);
  }

  /**
   * The player gets a file Uri built from the path, while the timeline gets the path parsed as a
   * Uri.
   */
  private void setVideoPath(final String path) {

    mVideoView.setVideoURI(Uri.fromFile(new File(path)));
    if (mVideoView != null) {
      mVideoView.requestFocus();
    }
    mTimeLineView.setVideo(Uri.parse(path));
  }

  /**
   * Drops fractional seconds and shows hours only when non-zero: 75500 ms gives "01:15", 3725000
   * ms gives "1:02:05".
   */
  private String stringForTime(int timeMs) {
    int totalSeconds = timeMs / 1000;
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;

    Formatter mFormatter = new Formatter();
    if (hours > 0) {
      return mFormatter.format(Locale.US, "%d:%02d:%02d", hours, minutes,
          seconds).toString();
    } else {
      return mFormatter.format(Locale.US, "%02d:%02d", minutes,
          seconds).toString();
    }
  }

  /**
   * Called on each tick and after playhead drags; at or past the range end it pauses and flags a
   * reset so the next play starts at the range start.
   */
  private void updateVideoProgress(int time) {
    if (mVideoView == null) {
      return;
    }

    if (time >= mEndPosition) {
      pauseVideo();
      mResetSeekBar = true;
      return;
    }

    if (mHolderTopView != null) {
      //This shows video progress linked with seekbar progress updater
      setProgressBarPosition(time);
    }
  }

  /**
   * Request 1001 is the old-design screen: a result with extras is passed on as this screen's
   * result, anything else just finishes with the current result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == 1001) {
      if (RESULT_OK == resultCode && data != null && data.getExtras() != null) {
        returnResultAndFinish(data.getExtras());
        return;
      } else {
        finish();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_vt_video_trimmer);

    // Default result, so leaving without saving reports RESULT_CANCELED.
    setResult(RESULT_CANCELED);

    initViews();
    // These stay disabled until onVideoViewInitiated enables them.
    mLinearVideo.setEnabled(false);
    mMinLeftSeeking.setEnabled(false);
    mMinRightSeeking.setEnabled(false);
    mMaxLeftSeeking.setEnabled(false);
    mMaxRightSeeking.setEnabled(false);
    mCutControls.setVisibility(View.INVISIBLE);
    setUpListeners();
    setUpMargins();

    // Last, because it may finish the screen and it starts loading the video, which needs the
    // listeners set above.
    handleIntent();
  }

  @Override
  public boolean onCreateOpMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.vid_trimmer_menu, menu);
    return true;
  }

  /**
   * Stops the polling and playback and cancels background work.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    pauseVideo();
    if (mErrorDialog != null) {
      mErrorDialog.dismiss();
    }
    onCancelClicked();
    cancelBackgroundTasks();
  }

  /**
   * Passes all launch extras plus the current range as ARG_START_POS and ARG_END_POS, and waits
   * for the result under request code 1001.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.old_design_action) {
      final Bundle bundle = new Bundle();
      bundle.putAll(mDataExtras);
      bundle.putInt("ARG_START_POS", (int) mStartPosition);
      bundle.putInt("ARG_END_POS", (int) mEndPosition);

      final Intent intent = new Intent(this, VidTrimmerOld.class);
      intent.putExtras(bundle);
      startActivityForResult(intent, 1001);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Saves the player position so onResume can seek back to it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    pauseVideo();

    if (mVideoView != null) {
      mVideoViewPosition = mVideoView.getCurrentPosition();
    }
  }

  /**
   * After clamping, mMaxDuration is at most the full length, so the item shows only once initiated
   * and only when the whole video may be selected.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (!mVideoViewInitiated || mMaxDuration < mTotalDuration) {
      menu.findItem(R.id.old_design_action).setVisible(false);
    } else {
      menu.findItem(R.id.old_design_action).setVisible(true);
    }

    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (mVideoView != null) {
      mVideoView.seekTo(mVideoViewPosition);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mErrorDialog != null) {
      mErrorDialog.dismiss();
    }
  }

  /**
   * Posts the polling ticks. It holds the activity through a WeakReference, and a tick ends
   * quietly if the activity is gone or the player has been dropped.
   */
  private static class MessageHandler extends Handler {

    private final WeakReference mView;

    MessageHandler(VidTrimmer view) {
      mView = new WeakReference<>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      VidTrimmer view = (VidTrimmer) mView.get();
      if (view == null || view.mVideoView == null) {
        return;
      }

      // Each tick sends the current position to all progress listeners, then queues the next tick
      // 10 ms later while playback continues.
      view.notifyProgressUpdate(true);
      if (view.mVideoView.isPlaying()) {
        sendEmptyMessageDelayed(SHOW_PROGRESS, 10);
      }
    }
  }
}
