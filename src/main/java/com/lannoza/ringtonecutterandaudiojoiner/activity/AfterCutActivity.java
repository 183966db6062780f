/*
 * Hosts the screen around the audio trim step and what happens to its output. onCreate resolves a
 * file path from the launching intent's URI and closes the screen if there is none. It starts the
 * ad loads and, on first creation only, launches the trimmer through editIntentCallback. A
 * returned URI goes to onEditFinished, which stores the URI and path, shows any loaded
 * interstitial and clicks the options button. That click opens either a notification prompt or the
 * after-save dialog. Setting a default needs the write-settings permission; if it is missing, the
 * user is sent to system settings with request code 101 or 102, and onActivityResult tries again.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiocutter.activity.AudioTrimActivity;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.helper.AdUnitIdFetcher;
import butterknife.internal.DebouncingOnClickListener;
import com.lannoza.ringtonecutterandaudiojoiner.helper.Logger;
import com.lannoza.ringtonecutterandaudiojoiner.helper.Utils;

import java.io.File;

public class AfterCutActivity extends AppCompatActivity {

  /**
   * Created only when a banner ID exists and the network is up, so it may stay null; the lifecycle
   * methods check for null before using it.
   */
  AdView mAdView;
  /**
   * Set only when the load callback fires; if loading has not finished by the time editing ends,
   * no interstitial is shown.
   */
  InterstitialAd mInterstitial;
  /**
   * Taken from EXTRA_FILE_KIND; 2 selects the notification prompt, and any other value, including
   * the default 0, selects the ringtone dialog.
   */
  int mRingtoneKind;
  /**
   * Stays null until the trimmer returns a result, so the options button does nothing before that.
   */
  Uri mRingtoneUri;
  @BindView(R.id.options)
  TextView mOptions;
  @BindView(R.id.menu)
  TextView mMenu;
  @BindView(R.id.play)
  TextView mPlay;
  /**
   * File path resolved from mRingtoneUri; play and share read it, and play does nothing while it
   * is null.
   */
  String mRingtonePath;
  /**
   * Only one permission prompt is kept; a new request dismisses the previous one first.
   */
  private AlertDialog mDialog;
  private AfterSaveActionDialog afterSaveActionDialog;

  /**
   * Registered in a field initializer so registration happens before the activity starts, which
   * the activity result API requires; onCreate launches it.
   */
  ActivityResultLauncher<Intent> editIntentCallback = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        final int resultCode = result.getResultCode();
        final Intent data = result.getData();
        // A cancelled trim just closes this screen with no toast. Any
        // other code without data shows the failure toast and then finishes.
        if (resultCode != RESULT_CANCELED) {
          if (data != null) {
            final Uri uri = data.getData();
            // A missing extra yields 0, which leads to the ringtone dialog rather than the
            // notification prompt.
            final int fileKind = data.getIntExtra("EXTRA_FILE_KIND", 0);
            onEditFinished(uri, fileKind);
            return;
          }
          Toast.makeText(getApplicationContext(), getString(R.string.cut_failed_save_ringtone), Toast.LENGTH_SHORT).show();
        }
        finish();
      }
    });

  /**
   * Builds a banner in the container but keeps it hidden until an ad actually loads, so a failed
   * load leaves the space empty.
   */
  private void initAdBanner() {
    // Banner
    String bannerId = AdUnitIdFetcher.getBannerAdUnitId();
    if (!TextUtils.isEmpty(bannerId) && isNetworkAvailable()) {
      mAdView = new AdView(this);
      mAdView.setAdSize(AdSize.LARGE_BANNER);
      mAdView.setAdUnitId(bannerId);

      FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;

      FrameLayout frameLayout = findViewById(R.id.banner_container);
      // Clearing the container first leaves exactly one banner in it.
      frameLayout.removeAllViews();
      frameLayout.addView(mAdView, params);

      mAdView.setVisibility(View.GONE);

      final AdRequest req = new AdRequest.Builder().build();

      mAdView.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          mAdView.setVisibility(View.VISIBLE);
        }
      });

      mAdView.loadAd(req);
    }
  }

  /**
   * Unlike the banner, this load does no network or empty-ID check; on failure mInterstitial
   * simply stays null.
   */
  private void initInterstitial() {
    final AdRequest adRequest = new AdRequest.Builder().build();
    InterstitialAd.load(this, AdUnitIdFetcher.getInterstitialAdUnitId(), adRequest,
      new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
          mInterstitial = interstitialAd;
        }
      });
  }

  /**
   * A missing ConnectivityManager is treated as connected, so the banner is still attempted.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager)
      getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return true;
    }
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * Fails and closes the screen if the URI is null or cannot be resolved to a non-empty file path;
   * otherwise it continues to the options.
   */
  private void onEditFinished(final Uri ringtoneUri, final int ringtoneKind) {
    Logger.i("AfterCutActivity", "onEditFinished");

    // do we have a valid uri?
    mRingtoneUri = ringtoneUri;
    if (mRingtoneUri == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.cut_failed_save_ringtone), Toast.LENGTH_SHORT).show();
      finish();
      return;
    } else {
      mRingtonePath = FileUtils.getPath(this, mRingtoneUri);
      if (TextUtils.isEmpty(mRingtonePath)) {
        Toast.makeText(getApplicationContext(), getString(R.string.cut_failed_save_ringtone), Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
    }

    if (mInterstitial != null) {
      mInterstitial.show(this);
    }

    mRingtoneKind = ringtoneKind;
    // Runs the options listener as if the user had tapped it; since mRingtoneUri is now set, this
    // opens showRingtoneOptions.
    mOptions.callOnClick();
  }


  /**
   * Callers check checkWriteSettings before calling this, because changing the system default
   * needs the write-settings permission.
   */
  private void setAsDefaultNotification() {
    RingtoneManager.setActualDefaultRingtoneUri(
      AfterCutActivity.this, RingtoneManager.TYPE_NOTIFICATION, mRingtoneUri);
    Toast.makeText(getApplicationContext(), R.string.default_notification_success_message,
      Toast.LENGTH_SHORT).show();
  }

  private void setAsDefaultRingtone() {
    // Set the default ringtone
    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, mRingtoneUri);
    Toast.makeText(getApplicationContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Displays options for the created ringtone.
   */
  private void showRingtoneOptions() {

    // Kind 2 gets a yes/no prompt; on yes without permission it asks for settings access with
    // request code 102.
    if (mRingtoneKind == 2) { // notification

      new AlertDialog.Builder(this)
        .setTitle(R.string.alert_title_success)
        .setMessage(R.string.cut_set_default_notification)
        .setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (checkWriteSettings()) {
              setAsDefaultNotification();
            } else {
              final String message = getString(R.string.msg_you_need_write_notification_settings);
              askSettingsWritePermission(message, 102);
            }
          }
        })
        .setNegativeButton(R.string.alert_no_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            /* User clicked Cancel */
          }
        })
        .setCancelable(false)
        .show();


    } else { // ringtone
      // Receives the id of the button chosen in the after-save dialog
      final Message ringtoneDialogResult = Message.obtain(new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message response) {
          switch (response.arg1) {
            case R.id.button_make_default:
              if (checkWriteSettings()) {
                setAsDefaultRingtone();
              } else {
                final String message = getString(R.string.msg_you_need_wrtite_ringtone_settings);
                askSettingsWritePermission(message, 101);
              }
              break;
            case R.id.button_share:
              final Intent intent = Utils.getShareFileIntent(new File(mRingtonePath),
                AfterCutActivity.this);
              // If no share intent can be built for the file, nothing happens.
              if (intent != null) {
                AfterCutActivity.this.startActivity(Intent.createChooser(intent, "Select app to share with"));
              }
              break;
            default:
              break;
          }

        }
      });

      afterSaveActionDialog = new AfterSaveActionDialog(this, ringtoneDialogResult);
      afterSaveActionDialog.show();

    }
  }


  /**
   * requestCode is passed through to the settings screen and comes back to onActivityResult: 101
   * means ringtone, 102 means notification.
   */
  public void askSettingsWritePermission(final String message, final int requestCode) {
    if (mDialog != null) {
      mDialog.dismiss();
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
      .setPositiveButton(getString(R.string.continueText), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          goToSettings(requestCode);
        }
      }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    mDialog = builder.create();
    mDialog.setCancelable(false);
    mDialog.show();
  }

  public boolean checkWriteSettings() {
    boolean hasPermission;
    // Below API 23 the permission is granted at install, so the check passes without asking.
    hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    return hasPermission;
  }

  public void goToSettings(final int requestCode) {

    final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
    intent.setData(Uri.parse("package:" + getPackageName()));
    // The settings screen's result code is not used; onActivityResult checks canWrite again
    // instead.
    startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    super.onActivityResult(requestCode, resultCode, intent);

    Logger.i("AfterCutActivity", "onActivityResult: " + requestCode + ", " + resultCode);

    // Only the two settings request codes are handled; any other code is passed to super and
    // otherwise ignored.
    if (requestCode == 102 || requestCode == 101) {
      if (checkWriteSettings()) {
        if (requestCode == 101) {
          setAsDefaultRingtone();
        } else {
          setAsDefaultNotification();
        }
      } else {
        Toast.makeText(getApplicationContext(), R.string.failed_set_rigntone_default_ringtone,
          Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_after_cut);
    ButterKnife.bind(this);

    // Ignores taps until a ringtone URI exists; onEditFinished also triggers this listener
    // directly.
    mOptions.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        if (mRingtoneUri == null) {                  // not saved yet
          return;
        }
        showRingtoneOptions();
      }
    });

    mMenu.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // CLEAR_TOP removes the activities above an existing MainActivity in the task, so this
        // returns to the main screen instead of stacking a new one.
        startActivity(new Intent(AfterCutActivity.this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
      }
    });

    mPlay.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        if (mRingtonePath == null) { // not saved yet
          return;
        }
        MusicPlayer.play(AfterCutActivity.this, mRingtonePath, true);
      }
    });

    final Intent intent = getIntent();

    final Uri data = intent.getData();

    final String path = FileUtils.getPath(this, data);

    // With no resolvable input path, the screen closes before loading any ads.
    if(TextUtils.isEmpty(path)) {
      finish();
      return;
    }

    initInterstitial();
    initAdBanner();

    // On recreation the trimmer is not launched again; the launcher registered in the field still
    // delivers its pending result.
    if (savedInstanceState == null) {
      Intent startIntent = AudioTrimActivity.getStartIntent(
        this, path, AdUnitIdFetcher.getBannerAdUnitId(), true);
      editIntentCallback.launch(startIntent);
    }

    Logger.i("AfterCutActivity", "start Cut Activity");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Dismisses the after-save dialog before the activity goes away so its window is not left
    // attached.
    if (afterSaveActionDialog != null && afterSaveActionDialog.isShowing()) {
      afterSaveActionDialog.dismiss();
    }

    if (mAdView != null) {
      mAdView.destroy();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mAdView != null) {
      mAdView.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mAdView != null) {
      mAdView.resume();
    }
  }

  /**
   * Three-button dialog; each button puts its own view id into the shared Message, sends it and
   * closes the dialog.
   */
  private class AfterSaveActionDialog extends Dialog {
    private Message mResponse;

    private AfterSaveActionDialog(Context context, Message response) {
      super(context);
      setContentView(R.layout.cutter_after_save_action);
      setTitle(R.string.alert_title_success);
      final View makeDefault = findViewById(R.id.button_make_default);
      makeDefault.setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            closeAndSendResult(R.id.button_make_default);
          }
        });
      findViewById(R.id.button_do_nothing).setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            closeAndSendResult(R.id.button_do_nothing);
          }
        });
      findViewById(R.id.button_share).setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            closeAndSendResult(R.id.button_share);
          }
        });
      mResponse = response;
    }

    private void closeAndSendResult(int which) {
      // arg1 carries the clicked button's id, which the switch in handleMessage reads.
      mResponse.arg1 = which;
      mResponse.sendToTarget();
      dismiss();
    }
  }
}
