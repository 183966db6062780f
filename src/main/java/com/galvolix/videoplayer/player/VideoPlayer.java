/*
 * Plays a local video file, named by the intent's data URI, inside an EnhancedVideoView with a
 * toolbar and a MediaController bar that slide off screen and back. onStart resolves the URI to a
 * path, checks that the file exists and has a video MIME type, and prepares the player. onStop
 * records whether playback was paused and releases the player, storing the position so the next
 * preparation seeks back to it. The keep-screen-on window flag is set while a video is loading or
 * playing and cleared on release or error. The static play method either offers a chooser of other
 * apps or launches this activity, and errors are reported through one tracked dialog whose
 * dismissal finishes the activity.
 */
package com.galvolix.videoplayer.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.galvolix.videoplayer.R;
import com.galvolix.videoplayer.util.MimeTypes;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class VideoPlayer extends VPToolBarActivity {

  /**
   * Guards both acquireWakeLock and releaseWakeLock, so each adds or clears FLAG_KEEP_SCREEN_ON at
   * most once per state change.
   */
  private boolean mAcquiredWake;
  private ViewGroup mControllerView;
  private AlertDialog mDialog;
  /**
   * Set only in the animation-end listeners, so during a 700 ms slide it still holds the previous
   * state, and toggleControlsVisibility decides by that.
   */
  private boolean mElementsHidden;
  private GestureDetector mGestureDetector;
  /**
   * Set in onStop before release; handleIntent passes its negation as playWhenReady, so a video
   * paused when the user left stays paused on return.
   */
  private boolean mIsPausedBeforeExit;
  /**
   * elapsedRealtime of the last back press that showed the "press again" toast; starts at 0.
   */
  private long mLastBackPressTime;
  private MediaController mMediaController;
  /**
   * Milliseconds saved by releasePlayer and sought to in onPrepared; onNewIntent resets it to 0.
   */
  private int mPlayerPosition;
  private ProgressBar mProgress;
  private Toolbar mToolbar;
  private String mVideoPath;
  EnhancedVideoView mVideoView;
  Handler mHideControlsHandler = new Handler();
  /**
   * True until the first onPrepared, so the very first load starts from the beginning without a
   * seek; every later preparation seeks to mPlayerPosition.
   */
  private boolean mFirstTime = true;
  /**
   * Posted with a 3000 ms delay while playing, and slides the controls away over 700 ms.
   */
  Runnable mHideControls = new Runnable() {
    public void run() {
      hideControls(700L);
    }
  };
  /**
   * Buffering toggles the spinner, completion closes the player, a pause brings the controls back,
   * and a start re-arms a single pending auto-hide by removing any queued one first.
   */
  private EnhancedVideoView.VideoViewCallback mVideoCallback = new EnhancedVideoView.VideoViewCallback() {

    @Override public void onBufferingEnd(MediaPlayer mediaPlayer) {
      mProgress.setVisibility(View.INVISIBLE);
    }

    @Override public void onBufferingStart(MediaPlayer mediaPlayer) {
      mProgress.setVisibility(View.VISIBLE);
    }

    @Override public void onCompletion(MediaPlayer mediaPlayer) {
      finish();
    }

    @Override public void onPause(MediaPlayer mediaPlayer) {
      mProgress.setVisibility(View.INVISIBLE);
      showControls(700);
    }

    @Override public void onScaleChange(boolean isFullscreen) {
    }

    @Override public void onStart(MediaPlayer mediaPlayer) {
      mProgress.setVisibility(View.INVISIBLE);
      mHideControlsHandler.removeCallbacks(mHideControls);
      mHideControlsHandler.postDelayed(mHideControls, 3000);
    }
  };

  private void acquireWakeLock() {
    if (!mAcquiredWake) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      mAcquiredWake = true;
    }
  }

  private static Intent getVideoPlayIntent(Context context, String path) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    Uri data = FileUtils.getShareUri(new File(path), context);
    intent.setDataAndType(data, "video/*");
    PackageManager packageManager = context.getPackageManager();
    ComponentName componentName = intent.resolveActivity(packageManager);
    if (componentName == null) {
      // catch-all for unknown extension types
      intent.setDataAndType(data, "*/*");
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    } else {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // to play video from other programs
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    return intent;
  }

  /**
   * Passes -1 for destDur.
   */
  private static Intent getVideoPlayerIntent(Context context, String path, String title) {
    return getVideoPlayerIntent(context, path, title, -1);
  }

  private static Intent getVideoPlayerIntent(Context context, String path, String title,
      int destDur) {
    Intent intent = new Intent(context, VideoPlayer.class);
    File videoFile = new File(path);

    Uri videoUri = Uri.fromFile(videoFile);
    return intent.setData(videoUri).putExtra(Intent.EXTRA_TITLE, title);
  }

  private void handleIntent() {
    // Controls start hidden instantly, so they are off screen before the video appears.
    hideControls(0L);
    Intent intent = getIntent();
    Uri uri = intent.getData();
    // With no data URI there is nothing to play; the dialog finishes the activity once it is
    // dismissed.
    if (uri == null) {
      showAlertDialog(this, R.string.vp_unable_playing_video, android.R.string.ok,
          null, 0, null, new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
              finish();
            }
          });
      return;
    }
    mVideoPath = FileUtils.getPath(this, uri);
    final boolean isValidVideo = validVideoPath(mVideoPath);

    if (isValidVideo) {
      String playerTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
      // An empty or missing title, as when another app opens a video, falls back to the default
      // title.
      boolean isExternalCall = TextUtils.isEmpty(playerTitle);
      setTitle(isExternalCall ? getString(R.string.vp_default_player_title) : playerTitle);

      preparePlayer(!mIsPausedBeforeExit);
    } else {
      showPlayErrorDialog(mVideoPath);
    }
  }

  /**
   * Cancels any pending auto-hide, then slides the toolbar up and the controller down, both by the
   * toolbar_height dimension; a duration of 0 hides them at once.
   */
  private void hideControls(long duration) {
    int toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.toolbar_height);
    int controllerViewHeight = getResources().getDimensionPixelOffset(R.dimen.toolbar_height);

    mHideControlsHandler.removeCallbacks(mHideControls);
    mToolbar.animate().translationY(-toolbarHeight).setDuration(duration).setListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animator) {
        mElementsHidden = true;
      }
    }).start();
    mControllerView.animate().translationY(controllerViewHeight).setDuration(duration).start();
  }

  /**
   * If the chooser cannot be started, the ActivityNotFoundException is swallowed and control falls
   * through to this activity's own player.
   */
  public static void play(Context context, String path, String title, boolean createChooser) {
    if (createChooser) {
      Intent internal = getVideoPlayIntent(context, path);
      Intent title2 = Intent.createChooser(internal, context.getString(R.string.vp_open_with));
      try {
        context.startActivity(title2);
        return;
      } catch (ActivityNotFoundException ex) {
      }
    }
    context.startActivity(getVideoPlayerIntent(context, path, title));
  }

  private void preparePlayer(final boolean playWhenReady) {
    if (validVideoPath(mVideoPath)) {
      // Listeners are set before setVideoURI so that the prepare and error callbacks of this load
      // reach them.
      mVideoView.setVideoViewCallback(mVideoCallback);
      mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
          releaseWakeLock();
          hideControls(0);
          showPlayErrorDialog(mVideoPath);
          // Returning true marks the error handled, so the player's own error handling is skipped.
          return true;
        }
      });
      mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override public void onPrepared(MediaPlayer mediaPlayer) {
          // Example: on first launch mFirstTime is true, so there is no seek; after onStop stored
          // 42000, the next onStart prepares again and seeks to 42000 ms.
          if (!mFirstTime) {
            mVideoView.seekTo(mPlayerPosition);
          }
          mFirstTime = false;
          if (playWhenReady) {
            mVideoView.start();
          }
        }
      });
      mVideoView.requestFocus();
      mVideoView.setVideoURI(Uri.fromFile(new File(mVideoPath)));
      acquireWakeLock();
    } else {
      releaseWakeLock();
      hideControls(0);
      showPlayErrorDialog(mVideoPath);
    }
  }

  private void releasePlayer() {
    // The position is read before stopPlayback so it reflects where playback was.
    mPlayerPosition = mVideoView.getCurrentPosition();
    mVideoView.stopPlayback();
    releaseWakeLock();
  }

  private void releaseWakeLock() {
    if (mAcquiredWake) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      mAcquiredWake = false;
    }
  }

  private void showControls(long duration) {
    // While playing, the controls re-hide after 3 s; while paused, any pending hide is cancelled
    // so they stay visible.
    if (mVideoView.isPlaying()) {
      mHideControlsHandler.postDelayed(mHideControls, 3000);
    } else {
      mHideControlsHandler.removeCallbacks(mHideControls);
    }
    mToolbar.animate().translationY(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animator) {
        mElementsHidden = false;
      }
    }).start();
    mControllerView.animate().translationY(0).setDuration(duration).start();
  }

  private void showPlayErrorDialog(final String path) {
    showAlertDialog(this,
        R.string.vp_error_playing_video_message, android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // OK opens a chooser of other apps only if some activity resolves the view intent;
            // otherwise the dialog just closes.
            PackageManager packageManager = getPackageManager();
            Intent intent = path != null ? getVideoPlayIntent(VideoPlayer.this, path) : null;
            if (intent != null) {
              ComponentName componentName = intent.resolveActivity(packageManager);
              if (componentName != null) {
                Intent title = Intent.createChooser(intent, getString(R.string.vp_open_with));
                startActivity(title);
              }
            }
          }
        }, android.R.string.no, null, new DialogInterface.OnDismissListener() {
          @Override public void onDismiss(DialogInterface dialogInterface) {
            finish();
          }
        });
    // Hides the spinner, which buffering may have left visible.
    mProgress.setVisibility(View.INVISIBLE);
  }

  private void toggleControlsVisibility() {
    if (mElementsHidden) {
      showControls(700L);
    } else {
      hideControls(700L);
    }
  }

  /**
   * True only for a non-empty path to an existing file whose MIME type MimeTypes classifies as
   * video.
   */
  private boolean validVideoPath(String path) {
    return !TextUtils.isEmpty(path) && new File(path).exists()
        && MimeTypes.isVideo(FileUtils.getMimeType(new File(path)));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.vp_video_player);
    mToolbar = getToolBar();
    if (mToolbar != null) {
      // An alpha of 170 out of 255 keeps the toolbar semi-transparent over the video.
      mToolbar.getBackground().setAlpha(170);
    }
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    final View root = findViewById(R.id.root);
    // A confirmed single tap (not part of a double tap) toggles the controls.
    mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        toggleControlsVisibility();
        return true;
      }
    });
    mVideoView = (EnhancedVideoView) findViewById(R.id.videoView);
    mMediaController = new MediaController(this);
    mMediaController.setAnchorView(root);
    mMediaController.setOnSeekChangeListener(new MediaController.OnSeekChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
      }

      // While the seek bar is dragged, the controls stay shown and the auto-hide is cancelled;
      // releasing it re-arms the hide only if the video is playing.
      @Override public void onStartTrackingTouch(SeekBar seekBar) {
        showControls(0L);
        mHideControlsHandler.removeCallbacks(mHideControls);
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        if (mVideoView != null && mVideoView.isPlaying()) {
          mHideControlsHandler.postDelayed(mHideControls, 3000L);
        }
      }
    });
    // consume touches on the controller and keep it visible
    mMediaController.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        mHideControlsHandler.removeCallbacks(mHideControls);
        showControls(0L);
        return true;
      }
    });
    mControllerView = (ViewGroup) findViewById(R.id.controller_view);
    // The MediaController is placed inside controller_view, so hideControls and showControls move
    // it with that container.
    mControllerView.addView(mMediaController);
    mVideoView.setMediaController(mMediaController);

    mProgress = (ProgressBar) findViewById(R.id.progress_bar);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    releasePlayer();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // First press shows a toast and consumes the key; a second press within 2000 ms goes to super.
    // Example: a press at 10000 shows the toast; one at 11500 gives 1500 ≤ 2000 and passes
    // through.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      long now = SystemClock.elapsedRealtime();
      if ((now - mLastBackPressTime) > 2000) {
        mLastBackPressTime = now;
        Toast.makeText(getApplicationContext(), R.string.vp_press_back_again, Toast.LENGTH_SHORT)
            .show();
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    releasePlayer();
    // Reset after releasePlayer(), which has just stored the old video's position. The next
    // handleIntent() then prepares the new intent's video from 0.
    mPlayerPosition = 0;
    setIntent(intent);
    // Only plays now if the activity is already started; otherwise the coming onStart calls
    // handleIntent with the new intent.
    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      handleIntent();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home returns by finishing, since setDisplayHomeAsUpEnabled(false) is set in onCreate.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onStart() {
    super.onStart();
    handleIntent();
  }

  @Override protected void onStop() {
    super.onStop();
    hideControls(700L);
    // Both dialogs this class shows have dismiss listeners that call finish, so stopping while one
    // is open also finishes the activity.
    if (mDialog != null) {
      mDialog.dismiss();
    }
    // Must run before releasePlayer, while the view still reports whether it is playing.
    mIsPausedBeforeExit = !mVideoView.isPlaying();
    releasePlayer();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Touches outside the controller feed the gesture detector, which turns confirmed single taps
    // into show or hide.
    return mGestureDetector.onTouchEvent(event);
  }

  public void showAlertDialog(Activity context, int messageId, int positiveButtonId,
      DialogInterface.OnClickListener positiveListener, int negativeButtonId,
      DialogInterface.OnClickListener negativeCallback,
      DialogInterface.OnDismissListener dismissListener) {
    // Skips showing anything for a null or finishing activity or a zero message id; a zero button
    // id leaves that button out.
    if (context == null || context.isFinishing() || messageId == 0) {
      return;
    }

    // Only one dialog is tracked at a time; the older one is dismissed before it is replaced.
    if (mDialog != null) {
      mDialog.dismiss();
    }

    final AlertDialog.Builder builder =
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
            .setMessage(messageId);

    if (positiveButtonId != 0) {
      builder.setPositiveButton(positiveButtonId, positiveListener);
    }

    if (negativeButtonId != 0) {
      builder.setNegativeButton(negativeButtonId, negativeCallback);
    }

    mDialog = builder.create();
    mDialog.setOnDismissListener(dismissListener);
    if (!isFinishing()) {
      mDialog.show();
    } else if (dismissListener != null) {
      dismissListener.onDismiss(mDialog);
    }
  }
}
