/*
 * Shows the progress of a batch of FFmpeg conversions that MultiConvertService runs. The activity
 * passes the process list from its launch intent to the service and registers a callback. That
 * callback feeds a list adapter, a header with the current title, percent bar and cancel button,
 * and the menu action label. When the service ends with no error and at least one process has
 * succeeded, the activity opens ConvertReportActivity, first showing an interstitial if one has
 * loaded and the activity is not stopped. Ad unit ids and the parent class are looked up in the
 * service's extras before the intent, and the screen-on flag and the service's beep flag follow
 * onStart and onStop.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.adapter.FFmpegProcessesAdapter;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcessQ;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.fmpegmediaconverter.util.AdHelper;
import butterknife.internal.DebouncingOnClickListener;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScrollerUtils;
import com.galvolix.fmpegmediaconverter.util.Utils;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MultiConvertActivity extends FMCToolBarActivity {

    private ProgressBar mStartingProgressBar;
    private AppCompatTextView mMultiRunningProcessTitle;
    private AppCompatTextView mMultiCurrentPercent;
    private ProgressBar mMultiOngoingProcessProgress;
    private LinearLayout mMultiProgressContent;
    private Button mMultiBtnTopCancel;
    private FFmpegProcessesAdapter mAdapter;
    final Handler mHandler = new Handler();
    /**
     * Set true in onStop and false in onStart. While true, onEnd skips the interstitial and opens
     * the report directly, because a full-screen ad cannot be shown usefully when the activity is
     * not visible.
     */
    private boolean mStopped = false;
    /**
     * Records whether FLAG_KEEP_SCREEN_ON is currently added, so acquire and release each touch
     * the window flags at most once per state change.
     */
    private boolean mKeepScreenOn;
    /**
     * Holds an ad only after the load callback in initInterstitialAd succeeds. A failed load sets
     * it back to null, which makes onEnd go straight to the report.
     */
    private InterstitialAd mInterstitialAd;
    private boolean isInterstitialLoading;
    private AdView mAdBanner;
    /**
     * Unit id chosen by initAdBanner. It is forwarded to ConvertReportActivity so the report
     * screen can use the same banner id.
     */
    private String adBannerUnitId;
    private FrameLayout bannerParent;


    /**
     * Handles row actions from the adapter. Cancel sends the service a cancel intent keyed by the
     * process uid. Play and share both act on the process's output path, and a null process is
     * ignored.
     */
    private FFmpegProcessesAdapter.FfmpegProcessCalback mProcessActionListener = new FFmpegProcessesAdapter.FfmpegProcessCalback() {
        @Override
        public void onCancel(FFmpegProcess process) {
            if (process != null) {
                ContextCompat.startForegroundService(MultiConvertActivity.this,
                        MultiConvertService.getCancelProcessIntent(MultiConvertActivity.this, process.uid));
            }
        }

        @Override
        public void onPlay(FFmpegProcess process) {
            if (process != null) {
                play(process.outPath);
            }
        }

        @Override
        public void onShare(FFmpegProcess process) {
            if (process != null) {
                share(process.outPath);
            }
        }
    };

    /**
     * Receives the service's progress events. It is registered in handleIntent and unregistered in
     * onDestroy, and every handler touches views, so it must only run while those views exist.
     */
    private MultiConvertService.MultiConvertCallBack mConvertCallBack = new MultiConvertService.MultiConvertCallBack() {
        @Override
        public void onCancelProcess(FFmpegProcess process) {

            if (mAdapter != null) {
                mAdapter.updateProcess(process);

            }
        }

        @Override
        public void onEnd(Exception result, final List allProcesses) {
            // Replaces the rows with the service's final list, hides the spinner and progress
            // header, and disables the top cancel button because nothing is left to cancel.
            mAdapter.changeList(allProcesses);
            supportInvalidateOptionsMenu();
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            mMultiProgressContent.setVisibility(View.INVISIBLE);
            adjustTopViewDimens();
            mMultiBtnTopCancel.setEnabled(false);
            // Resets the header to 0% and clears the progress bar when any rows remain. Passing
            // null leaves the title text unchanged.
            if (mAdapter.getCount() > 0) {
                updateOverallProgress(null);
            }
            // An "Invalid command list" failure with the service stopped takes the same exit as
            // handleIntent. The toast is skipped when this activity is the task root.
            if (result != null && "Invalid command list".equals(result.getMessage()) && !MultiConvertService.isRunning()) {
                if (!isTaskRoot()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fmc_invalid_command), Toast.LENGTH_LONG).show();
                }
                goToMainScreenAndFinish();
            } else if (result == null && mAdapter != null) {
                int n = mAdapter.getCount();
                for (int i = 0; i < n; i++) {
                    FFmpegProcess process = mAdapter.getItem(i);
                    if (process != null && process.status == FFmpegProcess.Status.SUCCESS) {
                        // With no loaded ad, or with the activity stopped, the report opens
                        // immediately and this screen finishes.
                        if (mInterstitialAd == null || mStopped) {
                            Intent intent = ConvertReportActivity.getIntent(MultiConvertActivity.this,
                                    (FFmpegProcess[]) allProcesses.toArray(new FFmpegProcess[0]), adBannerUnitId);
                            startActivity(intent);
                            finish();
                        } else {


                            // Dismissing the ad and failing to show it both lead to the report.
                            // The show callback itself does nothing extra, so the report waits
                            // until the ad closes.
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Intent intent = ConvertReportActivity.getIntent(MultiConvertActivity.this,
                                            (FFmpegProcess[]) allProcesses.toArray(new FFmpegProcess[0]), adBannerUnitId);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    Intent intent = ConvertReportActivity.getIntent(MultiConvertActivity.this,
                                            (FFmpegProcess[]) allProcesses.toArray(new FFmpegProcess[0]), adBannerUnitId);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();

                                }


                            });
                            mInterstitialAd.show(MultiConvertActivity.this);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onFinishProcess(FFmpegProcess process) {
            // A finished process still refreshes the header from that process and updates its row.
            // The percent comes from its converted and total times.
            updateOverallProgress(process);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);

            if (mAdapter != null) {
                mAdapter.updateProcess(process);
            }
        }

        @Override
        public void onMigrateDoneProcess(FFmpegProcess process) {
            // Migration has finished here, so the cancel button is enabled again.
            // onMigratingProcess below disables it while migration is in progress.
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            mMultiBtnTopCancel.setEnabled(true);
            updateOverallProgress(process);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);
            // Row updates are skipped when the adapter has no rows, because there is nothing to
            // match the process against.
            if (mAdapter != null && !mAdapter.isEmpty()) {
                mAdapter.updateProcess(process);
            }
        }

        @Override
        public void onMigratingProcess(FFmpegProcess process) {
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            mMultiBtnTopCancel.setEnabled(false);
            updateOverallProgress(process);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);
            if (mAdapter != null && !mAdapter.isEmpty()) {
                mAdapter.updateProcess(process);
            }
        }

        @Override
        public void onNewListAdded(List processList) {
            // Appends the new processes. The header size and banner height are recalculated
            // because both depend on the row count.
            supportInvalidateOptionsMenu();
            if (mAdapter != null) {
                mAdapter.appendList(processList);
                adjustTopViewDimens();
                adjustBannerContainer();
            }

        }

        @Override
        public void onStart(List processList) {
            // Unlike onNewListAdded, this replaces the whole list with the service's starting
            // list.
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            supportInvalidateOptionsMenu();
            if (mAdapter != null) {
                mAdapter.changeList(processList);
                adjustTopViewDimens();
                adjustBannerContainer();
            }

        }

        @Override
        public void onStartProcess(FFmpegProcess process, FFmpegProcess runningProcess) {
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            updateOverallProgress(runningProcess);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);
            if (mAdapter != null && !mAdapter.isEmpty()) {
                mAdapter.updateProcess(process);
                mAdapter.updateProcess(runningProcess);
            }
        }

        @Override
        public void updateProgress(FFmpegProcess process, int percent) {
            // The header percent is recomputed by updateOverallProgress from the process's
            // converted and total times.
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            updateOverallProgress(process);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Uses the small padding dimension as the minimum height when there is more than one row and
     * no network, since no banner loads in that case. Otherwise the container reserves the
     * rectangle banner height, for example with one row, or with several rows while online.
     */
    private void adjustBannerContainer() {
        bannerParent.setMinimumHeight(mAdapter.getCount() > 1 && !Utils.isNetworkAvailable(this)
                ? getResources().getDimensionPixelSize(R.dimen.multi_content_padding_left_right) :
                getResources().getDimensionPixelSize(R.dimen.rectangle_banner_height));
    }

    /**
     * Collects processes for getStartIntent. On Android Q (API 29) and later each entry is an
     * FFmpegProcessQ that carries the title. Below that, a plain FFmpegProcess is created and the
     * title is not passed.
     */
    public static class ProcessBuilder {
        private List processList = new ArrayList<>();

        public static ProcessBuilder obtain() {
            return new ProcessBuilder();
        }

        public ProcessBuilder addCompatFfmpegProcess(Command cmd, String outputPath, int totalDurationInMs, String processTitle) {
            FFmpegProcess process = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                process = FFmpegProcessQ.create(cmd, outputPath, totalDurationInMs, processTitle);
            else
                process = FFmpegProcess.create(cmd, outputPath, totalDurationInMs);
            processList.add(process);
            return this;
        }

        public FFmpegProcess[] getAsArray() {
            // Copies the collected processes into an array so it can be stored as an intent extra.
            return (FFmpegProcess[]) processList.toArray(new FFmpegProcess[processList.size()]);
        }
    }

    /**
     * Called from onStart so the screen stays on while the progress is visible.
     */
    private void acquire() {
        if (!mKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mKeepScreenOn = true;
        }
    }

    private void adjustTopViewDimens() {
        // Picks ONE only when the adapter exists and holds at most one row, and OTHER in every
        // other case. In onCreate this runs before mAdapter is created, so the first layout uses
        // OTHER.
        TopMeasure measure = (mAdapter != null && mAdapter.getCount() <= 1) ? TopMeasure.ONE : TopMeasure.OTHER;
        // Converts dp to pixels. With one row the header becomes 200dp tall with 32dp top padding,
        // and with two or more it becomes 150dp tall with 16dp top padding. Left, right and bottom
        // padding are kept.
        mMultiProgressContent.setPadding(mMultiProgressContent.getPaddingLeft(), 0 + RecyclerFastScrollerUtils.convertDpToPx(this, measure.paddingTop_dp),
                mMultiProgressContent.getPaddingRight(), mMultiProgressContent.getPaddingBottom());
        mMultiProgressContent.getLayoutParams().height = (0 + RecyclerFastScrollerUtils.convertDpToPx(this, measure.height_dp));
    }

    /**
     * True when the activity was relaunched from recents. handleIntent then ignores the stale
     * process list in the old intent instead of starting it again.
     */
    private boolean fromHistory() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    public static Intent getStartIntent(
            Context context,
            Class parentClass,
            int bigNotiIconResId,
            String id_banner,
            String id_interstitial,
            ProcessBuilder processBuilder) {
        // Rejects a null builder. The builder's processes are then handed to the varargs overload.
        if (processBuilder == null) {
            throw new IllegalArgumentException("MultiConvertActivity:processBuilder=null");
        }
        return getStartIntent(context, parentClass, bigNotiIconResId, id_banner, id_interstitial, processBuilder.getAsArray());
    }

    public static Intent getStartIntent(
            Context context,
            Class parentClass,
            int bigNotiIconResId,
            String id_banner,
            String id_interstitial,
            FFmpegProcess... processes) {
        // Rejects a null context or process array. The extras set here are read back by
        // handleIntent, initAdBanner, initInterstitialAd and goToMainScreenAndFinish, and the
        // whole bundle is passed on to the service.
        if (context == null) {
            throw new IllegalArgumentException("MultiConvertActivity:context=null");
        }
        if (processes == null) {
            throw new IllegalArgumentException("MultiConvertActivity:processes=null");
        }

        return new Intent(context, MultiConvertActivity.class)
                .putExtra("ARG_MULTI_PROCESS_LIST", processes)
                .putExtra("ARG_MULTI_PARENT_CLASS", parentClass)
                .putExtra("ARG_BANNER_ID", id_banner)
                .putExtra("ARG_INTERSTITIAL_ID", id_interstitial)
                .putExtra("ARG_MULTI_NOTIF_ICON_ID", bigNotiIconResId);
    }

    /**
     * Opens the app's own launch activity with CLEAR_TOP, but only if the package has a launch
     * intent that resolves. Otherwise nothing is started.
     */
    private void goToLauncherIntent() {
        PackageManager pm = getPackageManager();
        Intent home = pm.getLaunchIntentForPackage(getPackageName());
        if (home != null && home.resolveActivity(pm) != null) {
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
    }

    /**
     * Shows the banner container first. initAdBanner hides it again when no banner can be loaded.
     */
    private void handleAds() {
        bannerParent.setVisibility(View.VISIBLE);
        initAdBanner();
        initInterstitialAd();
    }

    private void handleIntent(Intent intent) {

        // Puts the screen into its "starting" state: 0%, no title, spinner visible and header
        // hidden. Service callbacks later clear the spinner.
        updateOverallProgress(null);
        handleAds();
        mMultiRunningProcessTitle.setText("");
        mStartingProgressBar.setVisibility(View.VISIBLE);
        mMultiProgressContent.setVisibility(View.INVISIBLE);
        if (intent == null) {
            intent = new Intent();
        }

        if (!MultiConvertService.isRunning() && (!intent.hasExtra("ARG_MULTI_PROCESS_LIST") || fromHistory())) {
            //nothing is running and there is no fresh process list to start
            if (!isTaskRoot()) {
                Toast.makeText(getApplicationContext(), getString(R.string.fmc_invalid_command), Toast.LENGTH_LONG).show();
            }
            goToMainScreenAndFinish();
            return;
        }
        // The callback is registered before the service is started, so events from the start are
        // delivered to this screen.
        MultiConvertService.register(mConvertCallBack);
        // When a conversion is already running, the adapter is filled from the service's current
        // list and the header shows its running process.
        if (MultiConvertService.isRunning()) {
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            List processList = MultiConvertService.getProcessList();
            mAdapter.changeList(processList);
            if (!mAdapter.isEmpty()) {
                FFmpegProcess runningProcess = mAdapter.getRunningProcess();
                updateOverallProgress(runningProcess);
                adjustTopViewDimens();
                adjustBannerContainer();
            }

        }
        // A fresh process list that did not come from recents is forwarded to the service with all
        // of the intent's extras. This also happens when the service was already running.
        if (intent.hasExtra("ARG_MULTI_PROCESS_LIST") && !fromHistory()) {
            ContextCompat.startForegroundService(this,
                    MultiConvertService.getStartConvertIntent(this, intent.getExtras()));
        }
    }

    private void initAdBanner() {
        // Takes the id stored in the service while it runs. If that is empty, the id comes from
        // the intent and is stored in the service, so a later intent without the id can still find
        // it.
        String id = MultiConvertService.isRunning() ?
                (String) MultiConvertService.getExtra("ARG_BANNER_ID") : "";
        if (TextUtils.isEmpty(id)) {
            id = getIntent().getStringExtra("ARG_BANNER_ID");
            MultiConvertService.putExtra("ARG_BANNER_ID", id);
        }
        adBannerUnitId = id;
        // A banner is created only when there is a non-empty id and the network is available.
        // Otherwise the container is hidden.
        if (!TextUtils.isEmpty(id) && Utils.isNetworkAvailable(this)) {
            mAdBanner = new AdView(this);
            mAdBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
            mAdBanner.setAdUnitId(id);
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;


            // Clears the container before adding the new banner, because handleIntent can run
            // again through onNewIntent.
            bannerParent.removeAllViews();
            bannerParent.addView(
                    mAdBanner,
                    layoutParams
            );
            bannerParent.setVisibility(View.VISIBLE);
            AdHelper.loadBannerAd(mAdBanner, new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // The failed view is removed and destroyed here. A null banner makes the
                    // pause, resume and destroy calls skip it.
                    if (mAdBanner != null) {
                        bannerParent.removeView(mAdBanner);
                        mAdBanner.destroy();
                    }
                    mAdBanner = null;
                }

                @Override
                public void onAdLoaded() {
                    if (mAdBanner != null) {
                        mAdBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            bannerParent.setVisibility(View.GONE);
        }
    }

    private void initInterstitialAd() {
        // Returns early only when an ad is held and a load is in progress at the same time.
        if (mInterstitialAd != null && isInterstitialLoading) return;
        // Uses the same lookup as the banner: the service's stored id first, then the intent's id,
        // which is written back to the service.
        String id = MultiConvertService.isRunning() ?
                (String) MultiConvertService.getExtra("ARG_INTERSTITIAL_ID") : "";
        if (TextUtils.isEmpty(id)) {
            id = getIntent().getStringExtra("ARG_INTERSTITIAL_ID");
            MultiConvertService.putExtra("ARG_INTERSTITIAL_ID", id);
        }
        if (!TextUtils.isEmpty(id) && Utils.isNetworkAvailable(this)) {
            // The flag is cleared in both outcomes of the load callback.
            isInterstitialLoading = true;
            AdHelper.popUpAd(this, id, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    isInterstitialLoading = false;
                    mInterstitialAd = null;
                }

                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    isInterstitialLoading = false;
                    mInterstitialAd = interstitialAd;
                }
            });
        }

    }

    private void initListeners() {
        // Cancels the adapter's current running process by uid. The button is disabled until
        // service callbacks enable it again. When no process is running, the button stays enabled.
        mMultiBtnTopCancel.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FFmpegProcess runningProcess = mAdapter.getRunningProcess();
                if (runningProcess != null) {
                    v.setEnabled(false);
                    ContextCompat.startForegroundService(MultiConvertActivity.this,
                            MultiConvertService.getCancelProcessIntent(MultiConvertActivity.this, runningProcess.uid));
                } else {
                    v.setEnabled(true);
                }
            }
        });
    }

    private void initViews() {
        // Must run before initListeners and adjustTopViewDimens, because both use these views.
        mStartingProgressBar = (ProgressBar) findViewById(R.id.starting_progress_bar);
        mMultiRunningProcessTitle = (AppCompatTextView) findViewById(R.id.running_process_title);
        mMultiCurrentPercent = (AppCompatTextView) findViewById(R.id.percent);
        mMultiOngoingProcessProgress = (ProgressBar) findViewById(R.id.ongoing_process_progress);
        mMultiProgressContent = (LinearLayout) findViewById(R.id.progress_content);
        mMultiBtnTopCancel = (Button) findViewById(R.id.btn_top_cancel);
        bannerParent = findViewById(R.id.banner_parent);
    }

    private void play(String outPath) {
        // GIF output opens in GifPlayerActivity, whatever file type FileUtils reports for it.
        if ("image/gif".equalsIgnoreCase(FileUtils.getMimeType(new File(outPath)))) {
            GifPlayerActivity.playGif(MultiConvertActivity.this, new File(outPath));
            return;
        }
        // Audio goes to the music player dialog and video to the video player, using the output
        // path as both source and title. Every other type goes to the generic play intent from
        // Utils.
        switch (FileUtils.getFileType(outPath)) {
            case 2: { // audio
                MusicPlayer.play(this, outPath, true);
            }
            break;
            case 3: { // video
                VideoPlayer.play(this,  outPath, outPath, true);
            }
            break;
            default: {
                startActivity(Utils.getPlayIntent(this, outPath));
            }
        }


    }

    /**
     * Called from onStop, so the screen can turn off while the activity is not visible.
     */
    private void release() {
        if (mKeepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mKeepScreenOn = false;
        }
    }

    private void share(String path) {
        // A toast centred on the screen is shown when no share intent is built or no app can
        // handle it.
        Intent intent = Utils.getShareFileIntent(this, path);
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.fmc_share_using)));
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.fmc_unable_share), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void updateOverallProgress(FFmpegProcess runningProcess) {
        int percent = 0;
        // The percent is converted time divided by total time, times 100, truncated. For example,
        // 30000 ms of 120000 ms gives 25. A null process or a total of zero or less leaves it at
        // 0.
        if (runningProcess != null && runningProcess.totalDurationInMs > 0) {
            percent = (int) ((float) runningProcess.convertedTimeInMs / (float) runningProcess.totalDurationInMs * 100);
        }
        // A null process keeps the previous title.
        if (runningProcess != null) {
            mMultiRunningProcessTitle.setText(runningProcess.processTitle);
        }
        mMultiOngoingProcessProgress.setProgress(percent);
        // The text reads back the bar's value, which ProgressBar clamps to its range.
        mMultiCurrentPercent.setText(String.format(Locale.getDefault(), "%d%%", mMultiOngoingProcessProgress.getProgress()));
        // The cancel button is enabled only below 100%, so a process that reaches 100% disables
        // it.
        mMultiBtnTopCancel.setEnabled((percent < 100));
    }

    public void goToMainScreenAndFinish() {
        Class anotherParentClass = null;
        // Prefers the parent class stored in the service's extras and falls back to the intent's
        // extra. A wrong type in the intent is ignored and leaves the class null.
        anotherParentClass = (Class) MultiConvertService.getExtra("ARG_MULTI_PARENT_CLASS");
        if (anotherParentClass == null) {
            try {
                anotherParentClass = (Class) getIntent().getSerializableExtra("ARG_MULTI_PARENT_CLASS");
            } catch (ClassCastException e) {}
        }

        // Only when this activity is the task root is another screen started: first the parent
        // class with CLEAR_TOP, then the app's launcher activity if the parent is missing or not
        // found. In every case this activity finishes.
        if (isTaskRoot()) {
            boolean anotherParentIntentNotFound = true;
            if (anotherParentClass != null) {
                try {
                    Intent intent = new Intent(this, anotherParentClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    anotherParentIntentNotFound = false;
                } catch (ActivityNotFoundException anfe) {}
            }
            if (anotherParentIntentNotFound) {
                goToLauncherIntent();
            }
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        goToMainScreenAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter must exist before handleIntent, which fills it and reads its rows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fmc_activity_multi_convert);
        setTitle(R.string.fmc_multi_title);
        initViews();
        initListeners();
        adjustTopViewDimens();
        ListView list = (ListView) findViewById(R.id.list);
        mAdapter = new FFmpegProcessesAdapter(this, null);
        mAdapter.setCallback(mProcessActionListener);
        list.setAdapter(mAdapter);
        handleIntent(getIntent());

    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fmc_multi_convert_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the service from calling into this destroyed activity. The banner,
        // if any, is destroyed.
        super.onDestroy();
        MultiConvertService.unRegister(mConvertCallBack);
        if (mAdBanner != null) {
            mAdBanner.destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        //because getIntent will return the first intent if we don't do this
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FMCLogger.i("LifeCycle:", "onPause");
        // The banner is paused with the activity and resumed in onResume. A banner that failed to
        // load is null and is skipped.
        if (mAdBanner != null) {
            mAdBanner.pause();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.action_run_in_backgorund);

        TextView actionView = (TextView) menuItem.getActionView();
        actionView.setText(MultiConvertService.isRunning() ? R.string.fmc_run_in_bg : R.string.fmc_multi_done);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the service is running, the home screen is opened and the service and this
                // activity are left in place. If no home activity resolves, or nothing is running,
                // the click goes to goToMainScreenAndFinish.
                if (MultiConvertService.isRunning()) {
                    Intent launchMain = new Intent(Intent.ACTION_MAIN);
                    launchMain.addCategory(Intent.CATEGORY_HOME);
                    launchMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (launchMain.resolveActivity(getPackageManager()) != null) {
                        startActivity(launchMain);
                        return;
                    }
                }
                goToMainScreenAndFinish();
            }
        });
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FMCLogger.i("LifeCycle:", "onResume");
        if (mAdBanner != null) {
            mAdBanner.resume();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        FMCLogger.i("LifeCycle:", "onStart");
        mStopped = false;
        MultiConvertService.setPlayBeepWhenFinished(false);
        acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FMCLogger.i("LifeCycle:", "onStop");
        mStopped = true;
        MultiConvertService.setPlayBeepWhenFinished(true);
        release();
    }

    /**
     * Header height and top padding in dp. ONE is used for a single row and OTHER for several
     * rows.
     */
    enum TopMeasure {
        ONE(200, 32), OTHER(150, 16);
        int height_dp, paddingTop_dp;

        TopMeasure(int height_dp, int paddingTop_dp) {
            this.height_dp = height_dp;
            this.paddingTop_dp = paddingTop_dp;
        }
    }
}
