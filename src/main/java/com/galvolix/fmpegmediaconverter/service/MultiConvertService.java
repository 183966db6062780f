/*
 * Runs a queue of up to ten FFmpeg conversions, one at a time, as an Android service and reports
 * each step to registered listeners. Intents add entries or cancel them: handleIntent fills the
 * static lists sAllProcesses and sPendingProcesses, and startConvert starts a worker thread whose
 * BackgroundHandler takes the next pending entry and runs its command through FmpegMgr. Shell
 * callbacks turn FFmpeg output into progress, success or failure and post snapshots to mUiHandler
 * on the main looper. That handler notifies listeners and then either schedules the next entry or
 * ends the batch through finish. mLock guards the state these threads share, and the foreground
 * notification, wake lock and end notification follow the life of the batch.
 */
package com.galvolix.fmpegmediaconverter.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.activity.ConvertReportActivity;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellCallback;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcessQ;
import com.galvolix.fmpegmediaconverter.util.BeepManager;
import com.galvolix.fmpegmediaconverter.util.Utils;
import com.ipaulpro.afilechooser.utils.AndroidUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiConvertService extends Service {

    /**
     * Lowercased once so shellOut can match it against each lowercased FFmpeg output line; a match
     * makes a later failure of the current entry NO_LEFT_SPACE_ERROR instead of FAIL.
     */
    private static final String NO_SPACE_ERROR = "No space left on device".toLowerCase();

    /**
     * Listener contract for a batch. Calls come from mUiHandler on the main looper or straight
     * from onStartCommand. A process passed to a per-entry callback is either a list entry or a
     * snapshot from FFmpegProcess.obtain, so entries are best matched by uid rather than by
     * identity.
     */
    public interface MultiConvertCallBack {

        void onMigratingProcess(FFmpegProcess convertingProcess);

        void onMigrateDoneProcess(FFmpegProcess convertingProcess);

        /**
         * Receives sAllProcesses itself, not a copy.
         */
        void onStart(List processes);

        /**
         * error is null when the batch ended through an empty MSG_SHELL_FINISH_ALL; otherwise it
         * is the exception carried by that message. processes is a copy of sAllProcesses.
         */
        void onEnd(Exception error, List processes);

        /**
         * finishedProcess is the newest entry of sFinishedProcesses, or null when nothing has
         * finished or been cancelled yet; processProgress is a snapshot of the entry that just
         * started.
         */
        void onStartProcess(FFmpegProcess finishedProcess, FFmpegProcess processProgress);

        void updateProgress(FFmpegProcess convertingProcess, int percent);

        void onFinishProcess(FFmpegProcess finishedProcess);

        void onCancelProcess(FFmpegProcess cancelProcess);

        /**
         * Receives only the tail of sAllProcesses added by an ACTION_CONVERT that arrived while a
         * batch was already running.
         */
        void onNewListAdded(List processList);

    }

    /**
     * Static so callers can register without a service reference. Entries are compared by
     * identity, and finish clears the list, so listeners must register again for each batch.
     */
    private static final List<MultiConvertCallBack> sListeners = new ArrayList<>();
    /**
     * Every accepted entry of the current batch in arrival order, capped at ten. getProcessList
     * returns it as is, and it survives finish until onDestroy clears it.
     */
    private static final List<FFmpegProcess> sAllProcesses = new ArrayList<>();
    /**
     * Entries waiting to run. getNextPendingProcess removes from the head, so entries run in the
     * order they were added.
     */
    private static final List<FFmpegProcess> sPendingProcesses = new ArrayList<>();
    /**
     * Objects from FFmpegProcess.obtain for entries that were cancelled, failed or succeeded.
     */
    private static final List<FFmpegProcess> sFinishedProcesses = new ArrayList<>();
    /**
     * The live list entry being converted; its status goes from PENDING to RUNNING and then to
     * SUCCESS, FAIL, NO_LEFT_SPACE_ERROR or CANCEL. Callbacks and handlers check for RUNNING
     * before acting, which is how late shell output after a cancel or finish is ignored.
     */
    private static FFmpegProcess sCurrentProcess;
    /**
     * True from startConvert until finish; static so isRunning can report it without a service
     * reference.
     */
    private static boolean sIsRunning = false;
    private static boolean playBeepWhenFinished = true;

    /**
     * Guards the lists and sCurrentProcess across the main thread, the worker looper and the
     * FFmpeg callbacks. It is also the monitor startConvert waits on until the worker is ready.
     */
    private final Object mLock = new Object();

    private final Handler checkForegroundHandler = new Handler(Looper.getMainLooper());

    /**
     * Extras of the first ACTION_CONVERT of a batch plus values from putExtra, read through
     * getExtra; showEndNotification reads ARG_BANNER_ID from it.
     */
    private static Bundle sBundle;
    private Handler mBackgroundHandler;
    private boolean mCancelAll;
    private Process mProcess;
    private BeepManager mBeepMgr;
    private Class mParentClass;
    private int mNotifIconId;
    private int mLauncherIconId;
    private Thread mWorkerThread;
    private FmpegMgr mFmpegMgr;
    private NotificationCompat.Builder mNotifBuilder;
    private RemoteViews mNotifRemView;
    private PowerManager.WakeLock wakeLock;
    private NotificationManager mNotificationManager;
    /**
     * Last percent shown in the notification, -1 before the first update of each entry. A value of
     * 100 makes ACTION_CANCEL_PROCESS leave the current entry to finish.
     */
    private int mCurrentProgress = -1;
    /**
     * Reset for each entry by BackgroundHandler and set by shellOut.
     */
    private boolean mNoSpaceLeftError;
    private boolean mInForeground = false;
    /**
     * Posted from onCreate on Android O and later. If nothing has put the service in the
     * foreground by the time it runs, it shows the preparing notification.
     */
    private final Runnable checkForeground = new Runnable() {
        @Override
        public void run() {
            if(!mInForeground)showPreparingNotification();
        }
    };

    private boolean preparingFmpegLocked = false;
    /**
     * Body of the worker thread. It gives the thread its own looper and creates the FmpegMgr and
     * BackgroundHandler on it. It then clears preparingFmpegLocked, wakes startConvert and loops
     * until finish quits the looper.
     */
    Runnable mConvertRunnable = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            // If FmpegMgr cannot be created, mBackgroundHandler stays null, and startConvert, once
            // woken, ends the batch through onFailedPreparingConvertProcess.
            if (mFmpegMgr == null)try{
                mFmpegMgr = FmpegMgr.getInstance(MultiConvertService.this);
            }catch (Throwable e){
                preparingFmpegLocked =false;
                try {
                    synchronized (mLock){
                        mLock.notifyAll();
                    }
                }catch (IllegalMonitorStateException ignore){}
                mFmpegMgr =null;
                return;
            }
            mBackgroundHandler = new BackgroundHandler(Looper.myLooper());
            preparingFmpegLocked = false;

            try {
                synchronized (mLock){
                    mLock.notifyAll();
                }
            }catch (IllegalMonitorStateException ignore){}

            Looper.loop();
        }
    };

    private void initBeepManager() {
        if (mBeepMgr == null) mBeepMgr = new BeepManager(this);
    }

    /**
     * Holds a partial wake lock, which keeps the CPU running with the screen off, from
     * startConvert until finish. A lock that is already held is kept instead of acquiring a second
     * one.
     */
    private void lockCPU() {
        if (wakeLock != null && wakeLock.isHeld()) return;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "WakeLock: MultiConvertService");
        wakeLock.acquire();
    }

    /**
     * Releases and drops the lock only while it is held, so repeated calls on the stop paths do
     * nothing.
     */
    private void unlockCPU() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Binding is not supported; clients drive the service through intents and the static methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Looks up the launcher icon by resource name, which gives 0 when it is absent. On Android O
     * and later it schedules checkForeground 4000 ms later.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate() {
        super.onCreate();
        mLauncherIconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            checkForegroundHandler.postDelayed(checkForeground,1000*4);
        }
    }

    /**
     * When no batch is running, this only resets the static state. During a batch it drops queued
     * work, cancels each pending entry with a listener callback, and then cancels the running
     * entry, which also kills its FFmpeg process.
     */
    @Override
    public void onDestroy() {
        if (!sIsRunning){
            sIsRunning = false;
            mInForeground = false;
            mBackgroundHandler = null;
            mWorkerThread = null;
            sListeners.clear();
            sPendingProcesses.clear();
            sAllProcesses.clear();
            sFinishedProcesses.clear();
            sCurrentProcess = null;
            return;
        }

        mUiHandler.removeMessages(MSG_SHELL_UPDATE_PROGRESS);
        mUiHandler.removeMessages(MSG_SHELL_START_PROCESS);
        mUiHandler.removeMessages(MSG_SHELL_FINISH_PROCESS);
        mUiHandler.removeMessages(MSG_SHELL_CANCEL_PROCESS);
        if (mBackgroundHandler != null)
            mBackgroundHandler.removeMessages(BackgroundHandler.MSG_PROCESS_START);
        // Cancel all pending processes
        for (final Iterator iterator = sPendingProcesses.iterator(); iterator.hasNext(); ) {
            final FFmpegProcess process = (FFmpegProcess) iterator.next();
            if (process == null) continue;
            process.status = FFmpegProcess.Status.CANCEL;
            iterator.remove();
            sFinishedProcesses.add(process);
            onCancelFFmpegProcess(process);
        }

        cancelCurrentProcess();
    }

    /**
     * START_NOT_STICKY: if the system kills the service, it is not recreated just to resume the
     * queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    /**
     * Dispatches on the intent action under mLock. A null intent, an unknown action, or a cancel
     * that arrives while idle stops the service.
     */
    private void handleIntent(Intent intent) {
        if (mLauncherIconId == 0) {
            mLauncherIconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        }
        // On Android O and later the foreground notification is shown before any work starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mInForeground) {
            showPreparingNotification();
        }
        synchronized (mLock) {
            if (intent == null) {
                if(!sIsRunning){
                    unlockCPU();
                    checkForegroundHandler.removeCallbacks(checkForeground);
                    stopForeground(true);
                    mInForeground = false;
                    stopSelf();
                }
                return;
            }
            if (sBundle == null) {
                sBundle = new Bundle();
            }
            final String action = intent.getAction();
            // Adds entries to the batch. When idle it also replaces the stored extras and clears
            // the three lists; when running it appends to them.
            if ("MultiConvertService.ACTION_CONVERT".equals(action)) {
                Parcelable[] processList = intent.getParcelableArrayExtra("ARG_MULTI_PROCESS_LIST");
                // An empty list ends an idle service with an error through MSG_SHELL_FINISH_ALL. A
                // running batch keeps going and only shows a toast.
                if (processList == null || processList.length == 0) {
                    if (!sIsRunning) {
                        Message msg = Message.obtain();
                        msg.what = MSG_SHELL_FINISH_ALL;
                        msg.obj = new IllegalArgumentException("Invalid command list");
                        mUiHandler.sendMessage(msg);
                    }else {
                        showToast(getString(R.string.fmc_multi_error_adding_new_processes));
                    }
                    return;
                }
                if (sBundle == null) sBundle = new Bundle();
                int startIdx = 0;
                boolean added = false;
                // startIdx marks where the new entries begin, so onNewListAdded gets only those.
                // For example, with 6 entries present and 3 accepted, the sublist covers indices 6
                // to 8.
                if (sIsRunning) {
                    startIdx = sAllProcesses.size();
                }else {
                    sBundle.putAll(intent.getExtras());
                    sAllProcesses.clear();
                    sPendingProcesses.clear();
                    sFinishedProcesses.clear();
                }
                for (Parcelable process : processList) {
                    // The cap of ten counts the whole batch, not just this intent. With 8 entries
                    // present and 5 sent, 2 are added, the toast shows and the other 3 are
                    // dropped.
                    if (sAllProcesses.size() == 10) {
                        showToast(getString(R.string.fmc_multi_max_processing_msg, 10));
                        break;
                    }
                    try {
                        final FFmpegProcess p = (FFmpegProcess) process;
                        // Entries that are null, are not an FFmpegProcess, or have no positive
                        // duration are skipped silently; checkShellLine divides by that duration.
                        // Each accepted entry gets a fresh uid, which cancel intents and
                        // changePathIfRequired use to find it.
                        if (p != null && p.totalDurationInMs > 0) {
                            p.uid = UUID.randomUUID().toString();
                            FMCLogger.i("MultiConvertService:", "New ProcessId: "+p.uid);
                            p.status = FFmpegProcess.Status.PENDING;
                            p.convertedTimeInMs = 0;
                            sAllProcesses.add(p);
                            sPendingProcesses.add(p);
                            added = true;
                        }
                    } catch (ClassCastException ignore) {
                    }
                }
                // This list can only be empty when nothing was accepted into an idle batch, since
                // a running batch already holds entries.
                if (sAllProcesses.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.what = MSG_SHELL_FINISH_ALL;
                    msg.obj = new IllegalArgumentException("Invalid command list");
                    mUiHandler.sendMessage(msg);
                    return;
                }

                if (mLauncherIconId == 0) {
                    mLauncherIconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
                    sBundle.putInt("ARG_LAUNCHER_ICON", mLauncherIconId);
                }

                // The parent class and the notification icon come from the first intent that
                // supplies them and are kept for the life of this service instance.
                if (mParentClass == null) {
                    mParentClass = (Class) intent.getSerializableExtra("ARG_MULTI_PARENT_CLASS");
                    sBundle.putSerializable("ARG_MULTI_PARENT_CLASS", mParentClass);
                }
                if (mNotifIconId == 0) {
                    mNotifIconId = intent.getIntExtra("ARG_MULTI_NOTIF_ICON_ID", 0);
                    sBundle.putInt("ARG_MULTI_NOTIF_ICON_ID", mNotifIconId);
                }

                // When idle, a new batch starts. When running, listeners are only told, because
                // BackgroundHandler picks up the new pending entries in order.
                if (!sIsRunning) {
                    sCurrentProcess = null;
                    startConvert();
                } else if (added) {
                    for (MultiConvertCallBack callback : sListeners) {
                        if (callback != null)
                            callback.onNewListAdded(sAllProcesses.subList(startIdx,sAllProcesses.size()));
                    }
                }
            } else if ("MultiConvertService.ACTION_CANCEL_PROCESS".equals(action)) {
                // Cancels one entry by uid. Stops the service if idle, and is ignored while a
                // cancel-all is in progress.
                if (!sIsRunning) {
                    unlockCPU();
                    checkForegroundHandler.removeCallbacks(checkForeground);
                    stopForeground(true);
                    mInForeground = false;
                    stopSelf();
                    return;
                }
                if (mCancelAll) {
                    return;
                }
                final String processId = intent.getStringExtra("ARG_MULTI_PROCESS_ID");
                // A null id counts as found, so nothing is cancelled.
                boolean found = processId == null;
                if (!found && sCurrentProcess != null && TextUtils.equals(sCurrentProcess.uid,processId)) {
                    found = true;
                    // The running entry is cancelled only if it has not reached 100% and its
                    // finish is not already queued. Otherwise the request is dropped and the entry
                    // completes.
                    if (mCurrentProgress != 100 && !mUiHandler.hasMessages(MSG_SHELL_FINISH_PROCESS)) {
                        mUiHandler.removeMessages(MSG_SHELL_UPDATE_PROGRESS);
                        cancelCurrentProcess();
                    }
                } else  if (!found) for (final Iterator iterator = sPendingProcesses.iterator(); iterator.hasNext(); ) {
                    // A matching pending entry moves to sFinishedProcesses as CANCEL and listeners
                    // are told; the running entry is not affected.
                    final FFmpegProcess process = (FFmpegProcess) iterator.next();
                    if (process == null || !TextUtils.equals(process.uid,processId)) continue;
                    found = true;
                    process.status = FFmpegProcess.Status.CANCEL;
                    iterator.remove();
                    sFinishedProcesses.add(process);
                    onCancelFFmpegProcess(process);
                    break;
                }
            } else if ("MultiConvertService.ACTION_CANCEL_ALL".equals(action)) {
                // mCancelAll makes the shell callbacks, onSuccessCurrentProcess,
                // onFailedCurrentProcess and BackgroundHandler ignore further work. Within this
                // instance, only the next startConvert resets it.
                mCancelAll = true;
                if (!sIsRunning) {
                    unlockCPU();
                    checkForegroundHandler.removeCallbacks(checkForeground);
                    stopForeground(true);
                    mInForeground = false;
                    stopSelf();
                    return;
                }
                // Queued starts and UI messages are dropped first, so nothing new begins while the
                // queue is being cancelled.
                if (mBackgroundHandler != null)
                    mBackgroundHandler.removeMessages(BackgroundHandler.MSG_PROCESS_START);
                mUiHandler.removeMessages(MSG_SHELL_UPDATE_PROGRESS);
                mUiHandler.removeMessages(MSG_SHELL_START_PROCESS);
                mUiHandler.removeMessages(MSG_SHELL_CANCEL_PROCESS);
                mUiHandler.removeMessages(MSG_SHELL_FINISH_PROCESS);
                // Cancel all pending processes
                for (final Iterator iterator = sPendingProcesses.iterator(); iterator.hasNext(); ) {
                    final FFmpegProcess process = (FFmpegProcess) iterator.next();
                    if (process == null) continue;
                    process.status = FFmpegProcess.Status.CANCEL;
                    iterator.remove();
                    sFinishedProcesses.add(process);
                    onCancelFFmpegProcess(process);
                }

                // A running entry is cancelled through cancelCurrentProcess, which ends the batch
                // itself because the queue is now empty. Otherwise a single FINISH_ALL is sent,
                // unless one is already queued.
                if (sCurrentProcess != null && sCurrentProcess.status == FFmpegProcess.Status.RUNNING) {
                    cancelCurrentProcess();
                } else if (!mUiHandler.hasMessages(MSG_SHELL_FINISH_ALL)) {
                    mUiHandler.sendEmptyMessage(MSG_SHELL_FINISH_ALL);
                }
            }else if(!sIsRunning){
                // Any other action while idle stops the service.
                unlockCPU();
                checkForegroundHandler.removeCallbacks(checkForeground);
                stopForeground(true);
                mInForeground = false;
                stopSelf();
            }
        }
    }

    /**
     * Stops the running entry and does nothing unless an entry is RUNNING. It marks the entry
     * CANCEL, records a snapshot in sFinishedProcesses, kills the FFmpeg process, deletes the
     * partial output and notifies listeners. It then schedules either the next pending entry or
     * the end of the batch, both 200 ms later.
     */
    private void cancelCurrentProcess() {
        synchronized (mLock) {
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;

            // Setting CANCEL first makes the shell callbacks, which check for RUNNING, ignore
            // output and exit codes from the dying process.
            final FFmpegProcess.Status status = (sCurrentProcess.status = FFmpegProcess.Status.CANCEL);

            if (mBackgroundHandler != null)
                mBackgroundHandler.removeMessages(BackgroundHandler.MSG_PROCESS_START);
            mUiHandler.removeMessages(MSG_SHELL_UPDATE_PROGRESS);
            mUiHandler.removeMessages(MSG_SHELL_START_PROCESS);
            mUiHandler.removeMessages(MSG_SHELL_FINISH_PROCESS);

            final FFmpegProcess p = FFmpegProcess.obtain(sCurrentProcess);
            p.status = status;
            sCurrentProcess = null;
            sFinishedProcesses.add(p);
            // destroy is repeated until exitValue stops throwing, so the output file is deleted
            // only after FFmpeg has exited.
            if (isAlive(mProcess)) {
                mProcess.destroy();
                while (isAlive(mProcess)) mProcess.destroy();
            }
            mProcess = null;
            FileUtils.deleteFile(p.outPath);
            onCancelFFmpegProcess(p);
        }
        if (mBackgroundHandler != null)
            mBackgroundHandler.removeMessages(BackgroundHandler.MSG_PROCESS_START);

        sCurrentProcess = null;
        // With pending entries left, the worker starts the next one. With none, a beep plays and
        // the batch ends with a null error.
        if (mBackgroundHandler != null && !sPendingProcesses.isEmpty()) {
            mBackgroundHandler.sendEmptyMessageDelayed(BackgroundHandler.MSG_PROCESS_START, 200);
        } else {
            playBeep();
            mUiHandler.sendEmptyMessageDelayed(MSG_SHELL_FINISH_ALL, 200);
        }
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running, so
     * that exception means alive; a null process counts as not alive.
     */
    private boolean isAlive(final Process p) {
        if(p==null)return false;
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException itse) {
            return true;
        }
    }

    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Runs on the main looper and is where per-entry results reach listeners, so listener code can
     * act on them directly.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHELL_CANCEL_PROCESS: {
                    final FFmpegProcess process = (FFmpegProcess) msg.obj;
                    onCancelFFmpegProcess(process);
                    break;
                }
                // After each finished entry, it either queues the next start on the worker or,
                // when the queue is empty, beeps and ends the batch.
                case MSG_SHELL_FINISH_PROCESS: {
                    final FFmpegProcess finishProcess = (FFmpegProcess) msg.obj;
                    if (finishProcess != null) {
                        onFinishFfmpegProcess(finishProcess);
                        boolean finishAll = sPendingProcesses.isEmpty();
                        if (finishAll) {
                            playBeep();
                            mBackgroundHandler.removeMessages(BackgroundHandler.MSG_PROCESS_START);
                            mUiHandler.sendEmptyMessage(MSG_SHELL_FINISH_ALL);
                        } else {
                            mBackgroundHandler.sendEmptyMessage(BackgroundHandler.MSG_PROCESS_START);
                        }
                    }
                }
                break;
                // Ends the batch. Pending entries are marked FAIL and reported, and a
                // still-running entry is recorded as FAIL. finish then receives msg.obj, which is
                // null for empty messages and so signals a normal end.
                case MSG_SHELL_FINISH_ALL: {
                    removeMessages(MSG_SHELL_UPDATE_PROGRESS);
                    removeMessages(MSG_SHELL_FINISH_PROCESS);
                    removeMessages(MSG_SHELL_CANCEL_PROCESS);
                    removeMessages(MSG_SHELL_START_PROCESS);

                    // These are the list entries themselves, not snapshots.
                    for (FFmpegProcess process : sPendingProcesses) {
                        if (process == null) continue;
                        process.status = FFmpegProcess.Status.FAIL;
                        onFinishFfmpegProcess(process);
                    }
                    if (sCurrentProcess != null && sCurrentProcess.status == FFmpegProcess.Status.RUNNING) {
                        FFmpegProcess.Status status = (sCurrentProcess.status = FFmpegProcess.Status.FAIL);
                        FFmpegProcess p = FFmpegProcess.obtain(sCurrentProcess);
                        p.status = status;
                        sFinishedProcesses.add(p);
                        onFinishFfmpegProcess(p);
                    }
                    // Pending entries move to sFinishedProcesses before the queue is cleared.
                    sFinishedProcesses.addAll(sPendingProcesses);
                    sPendingProcesses.clear();
                    sCurrentProcess = null;
                    finish((Exception)msg.obj);
                }
                break;
                // Pairs the newly started entry with the newest entry of sFinishedProcesses, so
                // listeners can move from one to the other.
                case MSG_SHELL_START_PROCESS: {
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    for (MultiConvertCallBack listener : sListeners) {
                        if(listener!=null) listener.onStartProcess(sFinishedProcesses.size()>0?sFinishedProcesses.get(sFinishedProcesses.size()-1):null,process);
                    }
                }
                break;
                case MSG_SHELL_START_MIGRATE: {
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    for (MultiConvertCallBack listener : sListeners) {
                        if(listener!=null)listener.onMigratingProcess(process);
                    }
                }
                break;
                case MSG_SHELL_FINISH_MIGRATE: {
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    for (MultiConvertCallBack listener : sListeners) {
                        if(listener!=null)listener.onMigrateDoneProcess(process);
                    }
                }
                break;
                // Updates the notification first, then the listeners; arg1 holds the whole percent
                // from checkShellLine.
                case MSG_SHELL_UPDATE_PROGRESS: {
                    int percent = msg.arg1;
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    showProgressNotification(percent);
                    for (MultiConvertCallBack listener : sListeners) {
                        if(listener!=null)listener.updateProgress(process, percent);
                    }
                }
                break;
            }
        }
    };



    private static final int MSG_SHELL_CANCEL_PROCESS = 3;
    private static final int MSG_SHELL_UPDATE_PROGRESS = 2;
    private static final int MSG_SHELL_FINISH_PROCESS = 4;
    private static final int MSG_SHELL_START_PROCESS = 1;
    private static final int MSG_SHELL_START_MIGRATE = 5;
    private static final int MSG_SHELL_FINISH_MIGRATE = 6;
    private static final int MSG_SHELL_FINISH_ALL = 7;

    /**
     * Receives events from FmpegMgr for the running command. Each method returns early unless the
     * current entry is RUNNING and no cancel-all is in progress.
     */
    private final ShellCallback mShellCallback = new ShellCallback() {

        // Keeps the Process handle so that cancel and finish can destroy it, and posts a snapshot
        // to report the start. Resetting the throttle lets the first progress line of the entry
        // through.
        @Override
        public void onStartProcess(Process process) {
            lastProgressNotification =-1;
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;
            if (mCancelAll) return;
            mProcess = process;
            final FFmpegProcess process1 = FFmpegProcess.obtain(sCurrentProcess);
            Message msg = Message.obtain();
            msg.what = MSG_SHELL_START_PROCESS;
            msg.obj = process1;
            mUiHandler.sendMessage(msg);
        }

        // An exit value of 0 means success. Any other value is a failure, which becomes
        // NO_LEFT_SPACE_ERROR if the matching output was seen.
        @Override
        public void processComplete(int exitValue) {
            lastProgressNotification =-1;
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;
            if (mCancelAll) return;
            if (exitValue == 0) {
                onSuccessCurrentProcess();
            }else {
                onFailedCurrentProcess();
            }
        }

        // Every line is logged, even those that are then ignored.
        @Override
        public void shellOut(String msg) {
            FMCLogger.i("FFmpegShell", msg);
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;
            if (mCancelAll) return;
            if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(msg.trim())) return;

            if (msg.toLowerCase().contains(NO_SPACE_ERROR)) mNoSpaceLeftError = true;

            checkShellLine(msg);
        }

    };

    /**
     * Listener calls happen on the main looper. From another thread, the cancel is posted at the
     * front of the UI queue so it is reported before progress messages already queued.
     */
    private void onCancelFFmpegProcess(final FFmpegProcess process) {
        if(Looper.myLooper()==mUiHandler.getLooper()){
            for (MultiConvertCallBack callBack : sListeners) {
                if(callBack!=null)callBack.onCancelProcess(process);
            }
        }else {
            final Message msg = Message.obtain();
            msg.what = MSG_SHELL_CANCEL_PROCESS;
            msg.obj = process;
            mUiHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * On the main looper it reports directly. From another thread it posts
     * MSG_SHELL_FINISH_PROCESS, whose handling reports the entry and also moves the queue on.
     */
    private void onFinishFfmpegProcess(final FFmpegProcess process) {
        lastProgressNotification =-1;
        if(Looper.myLooper()==mUiHandler.getLooper()){
            for (MultiConvertCallBack callBack : sListeners) {
                if(callBack!=null)callBack.onFinishProcess(process);
            }
        }else {
            final Message msg = Message.obtain();
            msg.what = MSG_SHELL_FINISH_PROCESS;
            msg.obj = process;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Time in ms of the last progress message or notification; -1 lets the next line through the
     * one-second throttle.
     */
    private long lastProgressNotification =-1;
    /**
     * Turns an FFmpeg progress line into a percent of the entry's totalDurationInMs and posts it
     * to the UI at most once a second; 100% always passes.
     */
    private void checkShellLine(String line) {
        synchronized (mLock) {
            if (line == null) return;
            line = line.toLowerCase().trim();
            // Only progress lines, which start with frame= or size=, carry the time= field read
            // below.
            if (!line.startsWith("frame=") && !line.startsWith("size=")) return;

            // Takes the text after time=, allowing leading spaces, up to the first character that
            // is not a digit, colon or dot.
            Pattern p = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
            Matcher m = p.matcher(line);
            if (!m.find()) return;
            String value = m.group();
            value = value.trim();
            double currentTimeInMs = getTimeInMillFromPattern(value);
            if (currentTimeInMs < 0) return;
            int totalProcessDuration;
            if (sCurrentProcess == null) return;
            totalProcessDuration = sCurrentProcess.totalDurationInMs;
            // Worked example: time=00:01:30.50 gives 90500 ms, and with totalDurationInMs 181000
            // the percent is 90500 / 181000 * 100 = 50. The division is done in double because
            // currentTimeInMs is a double.
            double percent = (currentTimeInMs / totalProcessDuration) * 100;
            // A reported time past the expected duration is capped: the percent becomes 100 and
            // the recorded time becomes the total duration.
            if (percent > 100) {
                value = Utils.formatTime("HH:mm:ss.SSS", totalProcessDuration);
                percent = 100;
            }
            long now = now();
            if (percent < 0) return;
            // Updates below 100% are dropped if less than 1000 ms have passed since the last one;
            // 100% always goes through, so completion is shown.
            if(percent!=100 && now - lastProgressNotification < 1000) return;
            lastProgressNotification = now;
            // convertedTimeInMs is written on the live entry before a snapshot of it is posted.
            sCurrentProcess.convertedTimeInMs = (int) getTimeInMillFromPattern(value);
            final FFmpegProcess process = FFmpegProcess.obtain(sCurrentProcess);
            Message msg = Message.obtain();
            msg.what = MSG_SHELL_UPDATE_PROGRESS;
            msg.obj = process;
            msg.arg1 = (int) percent;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Returns the live list, not a copy; it changes while a batch runs and between batches.
     */
    public static List getProcessList() {
        return sAllProcesses;
    }

    /**
     * Returns null before any ACTION_CONVERT or putExtra has created the bundle, or when the key
     * is absent.
     */
    public static Object getExtra(String key) {
        if (sBundle == null) return null;
        return sBundle.get(key);
    }

    /**
     * The bundle must carry ARG_MULTI_PROCESS_LIST as a Parcelable array of FFmpegProcess, and may
     * carry ARG_MULTI_PARENT_CLASS and ARG_MULTI_NOTIF_ICON_ID. A null context returns null. A
     * null bundle yields an intent that the service rejects as an invalid list.
     */
    public static Intent getStartConvertIntent(Context context, Bundle bundle) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, MultiConvertService.class);
        intent.setAction("MultiConvertService.ACTION_CONVERT");
        if(bundle==null)bundle= new Bundle();
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The identity check keeps the same object from being registered twice.
     */
    public static void register(MultiConvertCallBack callBack) {
        if (isRegistered(callBack)) return;
        sListeners.add(callBack);
    }

    public static boolean isRegistered(MultiConvertCallBack callBack) {
        boolean registered = false;
        for (Object listener : sListeners) {
            if (listener == callBack) {
                registered = true;
                break;
            }
        }
        return registered;
    }

    /**
     * Removes every entry identical to callBack; an unknown listener leaves the list unchanged.
     */
    public static void unRegister(MultiConvertCallBack callBack) {
        for (final Iterator iterator = sListeners.iterator(); iterator.hasNext(); ) {
            Object listener = iterator.next();
            if (listener == callBack) {
                iterator.remove();
            }
        }
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * Puts the service in the foreground under notification id 1 with the preparing text, before
     * any progress exists. A failing startForeground is swallowed and leaves mInForeground false,
     * so later calls try again.
     */
    public void showPreparingNotification() {
        if (mNotifRemView == null) {
            mNotifRemView = new RemoteViews(getPackageName(), R.layout.fmc_notification_progress);
        }
        final String channelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID";
            createNotificationChannel(channelId);
        } else {
            channelId = "";
        }
        // A new builder is made whenever the service is not in the foreground, and mInForeground
        // stays false until startForeground succeeds.
        if (!mInForeground || mNotifBuilder == null) {
            mNotifBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContent(mNotifRemView)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(mLauncherIconId)
                    .setTicker(getString(R.string.fmc_converting))
                    .setOnlyAlertOnce(true);
            mInForeground = false;
        }
        mNotifRemView.setViewVisibility(R.id.progress_content, View.INVISIBLE);
        mNotifRemView.setViewVisibility(R.id.finishing_content, View.VISIBLE);
        mNotifRemView.setImageViewResource(R.id.small_icon_container, mLauncherIconId);
        mNotifRemView.setTextViewText(R.id.title, getString(R.string.fmc_converting));
        mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_preparing));
        try {

            startForeground(1,mNotifBuilder.build());
            mInForeground = true;
        }catch (Throwable ignore) {
        }
    }

    /**
     * Shows the running entry's percent in notification id 1. The first call enters the
     * foreground; later calls update the same notification.
     */
    @SuppressLint("InlinedApi")
    private void showProgressNotification(int percent) {

        if (!sIsRunning) return;

        synchronized (mLock) {
            // Skips a repeated percent and anything that arrives after the entry left RUNNING, so
            // a late progress message cannot overwrite a finished state.
            if (mCurrentProgress == percent || sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;

            final String processTitle = sCurrentProcess.processTitle;
            mCurrentProgress = percent;

            if (mNotifRemView == null) {
                mNotifRemView = new RemoteViews(getPackageName(), R.layout.fmc_notification_progress);
            }

            final String channelId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID";
                createNotificationChannel(channelId);
            } else {
                channelId = "";
            }

            if (!mInForeground || mNotifBuilder == null) {
                mNotifBuilder = new NotificationCompat.Builder(this, channelId)
                        .setContent(mNotifRemView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setOnlyAlertOnce(true)
                        .setTicker(processTitle);
                mInForeground = false;
            }
            // The small icon comes from ARG_MULTI_NOTIF_ICON_ID, which is 0 when the intent did
            // not supply it.
            mNotifBuilder.setSmallIcon(mNotifIconId);

            // Tapping the notification opens MultiConvertActivity with fromNotification set and
            // its declared parents in the back stack.
            Intent notificationIntent = new Intent(this, MultiConvertActivity.class);
            notificationIntent.putExtra("fromNotification", true);
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            taskStackBuilder.addParentStack(MultiConvertActivity.class);
            taskStackBuilder.addNextIntent(notificationIntent);
            // FLAG_IMMUTABLE is added only on Marshmallow and later. FLAG_UPDATE_CURRENT replaces
            // the extras of an earlier pending intent with request code 1.
            PendingIntent contentIntent = taskStackBuilder.getPendingIntent(1, AndroidUtil.isMarshMallowOrLater ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            mNotifRemView.setViewVisibility(R.id.progress_content, View.VISIBLE);
            mNotifRemView.setViewVisibility(R.id.finishing_content, View.INVISIBLE);

            mNotifBuilder.setContentIntent(contentIntent);
            mNotifBuilder.setOngoing(true);


            mNotifRemView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            mNotifRemView.setTextViewText(R.id.timestamp2, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));


            mNotifRemView.setTextViewText(R.id.title, processTitle);
            mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_notif_summary_progress));
            mNotifRemView.setImageViewResource(R.id.small_icon_container, mLauncherIconId);

            mNotifRemView.setTextViewText(R.id.tv_convert_current, percent + "%");
            mNotifRemView.setProgressBar(R.id.progress_bar, 100, percent, false);
            mNotifRemView.setTextViewText(R.id.tv_convert_total, "100%");
            mNotifRemView.setTextViewText(R.id.process_title, processTitle);
            try {
                Notification notification = mNotifBuilder.build();
                // The foreground is entered once. Later updates go through notify with the same id
                // 1, which replaces the shown notification.
                if (!mInForeground) {
                    startForeground(1, notification);
                    mInForeground = true;
                }else {
                    NotificationManager notificationManager = getNotificationManager();
                    notificationManager.notify(1, notification);
                }
                lastProgressNotification =now();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Creates the channel only if it does not exist yet. The progress channel gets high importance
     * and any other id gets default importance; both have lights off and vibration on.
     */
    private void createNotificationChannel(String id) {
        NotificationManager notificationManager = getNotificationManager();
        final NotificationChannel mChannel = notificationManager.getNotificationChannel(id);
        if (mChannel == null) {
            String name;
            int importance;
            boolean pro = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID".equals(id);
            if (pro) {
                importance = NotificationManager.IMPORTANCE_HIGH;
                name = getString(R.string.fmc_main_channel_name);
            } else {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                name = getString(R.string.fmc_secondary_channel_name);
            }
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Marks the running entry SUCCESS with its full duration converted, passes the output path to
     * Utils.notifySystem, records a snapshot and posts it as finished. Queued progress messages
     * are dropped first, so a stale percent cannot follow the finish.
     */
    private void onSuccessCurrentProcess() {
        synchronized (mLock) {
            if (mCancelAll) return;
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;
            mUiHandler.removeMessages(MSG_SHELL_UPDATE_PROGRESS);
            sCurrentProcess.convertedTimeInMs = sCurrentProcess.totalDurationInMs;
            FFmpegProcess.Status status = (sCurrentProcess.status = FFmpegProcess.Status.SUCCESS);
            Utils.notifySystem(this, sCurrentProcess.outPath);

            FFmpegProcess p = FFmpegProcess.obtain(sCurrentProcess);
            p.status = status;
            sFinishedProcesses.add(p);

            Message msgCP = Message.obtain();
            msgCP.obj = p;
            msgCP.what = MSG_SHELL_FINISH_PROCESS;
            mUiHandler.sendMessage(msgCP);
        }
    }

    /**
     * Marks the running entry failed, deletes its partial output and posts a snapshot as finished,
     * which moves the queue on just as a success does.
     */
    private void onFailedCurrentProcess() {
        if (mCancelAll) return;
        synchronized (mLock) {
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;
            sCurrentProcess.status = mNoSpaceLeftError ? FFmpegProcess.Status.NO_LEFT_SPACE_ERROR : FFmpegProcess.Status.FAIL;
            FileUtils.deleteFile(sCurrentProcess.outPath);
            FFmpegProcess p = FFmpegProcess.obtain(sCurrentProcess);
            p.status = mNoSpaceLeftError ? FFmpegProcess.Status.NO_LEFT_SPACE_ERROR : FFmpegProcess.Status.FAIL;
            sFinishedProcesses.add(p);
            mUiHandler.removeMessages(MSG_SHELL_UPDATE_PROGRESS);
            Message msg = mUiHandler.obtainMessage();
            msg.what = MSG_SHELL_FINISH_PROCESS;
            msg.obj = p;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Ends the whole batch with an error when the worker could not create FmpegMgr.
     */
    private void onFailedPreparingConvertProcess() {
        synchronized (mLock) {
            Message msg = Message.obtain();
            msg.obj = new RuntimeException("Preparing ffmpeg error");
            msg.what = MSG_SHELL_FINISH_ALL;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the worker thread's looper. MSG_PROCESS_START takes the next pending entry, prepares
     * its output path and runs its command. Each later start comes from the UI handler or from
     * cancelCurrentProcess after the previous entry ends.
     */
    private class BackgroundHandler extends Handler {

        private static final int MSG_PROCESS_START = 1;

        private BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_PROCESS_START) {
                synchronized (mLock) {
                    // Waits until the UI has handled every queued cancel, progress, start and
                    // finish message before the next entry begins, so listeners see one entry's
                    // events before the next entry's.
                    while (mUiHandler.hasMessages(MSG_SHELL_CANCEL_PROCESS) || mUiHandler.hasMessages(MSG_SHELL_UPDATE_PROGRESS)
                            || mUiHandler.hasMessages(MSG_SHELL_START_PROCESS) || mUiHandler.hasMessages(MSG_SHELL_FINISH_PROCESS)) {
                        //waiting for all handled messages on UI
                    }
                    if (mCancelAll) return;
                    // An empty queue here ends the batch normally, with a beep.
                    sCurrentProcess = getNextPendingProcess();
                    if (sCurrentProcess == null) {
                        playBeep();
                        mUiHandler.sendEmptyMessage(MSG_SHELL_FINISH_ALL);
                        return;
                    }
                    // Without storage permission the whole batch stops: queued starts are removed,
                    // and FINISH_ALL with an IOException goes to the front of the UI queue.
                    if (!PermissionsRequestActivity.hasStoragePermissions(MultiConvertService.this)) {
                        removeMessages(MSG_PROCESS_START);
                        Message msgCP = Message.obtain();
                        msgCP.obj = new IOException("Storage permission not granted");
                        msgCP.what = MSG_SHELL_FINISH_ALL;
                        mUiHandler.sendMessageAtFrontOfQueue(msgCP);
                        return;
                    }

                    try {
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    } catch (Throwable ignore) {
                    }
                    // Per-entry reset: -1 lets the first percent through showProgressNotification,
                    // and the no-space flag starts false.
                    mCurrentProgress = -1;
                    mNoSpaceLeftError = false;

                    try {
                        sCurrentProcess.status = FFmpegProcess.Status.RUNNING;
                        // The status becomes RUNNING before any path work, so a failure below can
                        // go through onFailedCurrentProcess, which needs RUNNING. The result of
                        // changePathIfRequired is only logged; on false the entry keeps its
                        // original output path.
                        if(changePathIfRequired(sCurrentProcess)){
                            FMCLogger.i("MultiConvertService","changePathIfRequired: SUCCESS: "+sCurrentProcess.outPath);
                        }else {
                            FMCLogger.i("MultiConvertService","changePathIfRequired: FAILED: "+sCurrentProcess.outPath);
                        }
                        // An output directory that is missing and cannot be created fails this
                        // entry, and the queue moves on.
                        if(!checkExistingOutDir(sCurrentProcess.outPath)){
                            onFailedCurrentProcess();
                            return;
                        }
                    } catch (Throwable e) {
                        // If this throws with no current entry, the next entry is tried; otherwise
                        // the current entry fails.
                        if (sCurrentProcess == null) {
                            sendEmptyMessage(MSG_PROCESS_START);
                        } else {
                            onFailedCurrentProcess();
                        }
                        return;
                    }
                    // Running the command in a posted message lets this handler leave the
                    // synchronized block first. mLock is therefore not held while FFmpeg runs, and
                    // the shell callbacks can take it.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The status is checked again because a cancel may arrive between
                                // posting and running; an entry that is no longer running just
                                // moves the queue on.
                                if(sCurrentProcess==null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING){
                                    sendEmptyMessage(MSG_PROCESS_START);
                                }else {
                                    mFmpegMgr.runFmpegCommand(sCurrentProcess.command, mShellCallback);
                                }
                            }catch (Throwable e){
                                // If the command throws while FFmpeg is still alive, the entry is
                                // cancelled and its process killed; otherwise the entry is marked
                                // failed.
                                if(isAlive(mProcess)){
                                    cancelCurrentProcess();
                                }else {
                                    onFailedCurrentProcess();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies only under scoped storage and only to FFmpegProcessQ entries. It asks MediaStore to
     * place a file with the entry's name in the shared media folder, reads back the absolute path
     * MediaStore chose, and removes the placeholder. It then rewrites the entry's output path and
     * command to that path, and returns true only when the path was changed.
     */
    private boolean changePathIfRequired(FFmpegProcess p){
        if(!AndroidUtil.useScopeStorage() || !(p instanceof FFmpegProcessQ))return false;
        final ContentResolver contentResolver = getContentResolver();
        Uri uri = null;
        try {
            final FFmpegProcessQ q =  ((FFmpegProcessQ)p);
            final File outFile = new File(q.outPath);
            final String outPath = q.outPath;
            final String fileName = FileUtils.getNameWithExtension(outPath);
            // relativeDirName is placed under the top-level media folder that Utils picks from the
            // file name.
            final String relativePath = Utils.getTargetMediaDirForName(fileName)+"/"+q.relativeDirName;
            String mime = FileUtils.getMimeType(outFile);
            final int fileType = FileUtils.getFileType(outPath);
            // File types: 3 = video, 2 = audio
            final boolean isVideo = fileType == 3, isAudio = fileType == 2;
            // A .3gp output is forced to video/3gpp, whatever getMimeType returned.
            if(q.outPath.endsWith(".3gp")){
               mime = "video/3gpp";
            }
            if(mime==null)mime = "";
            if (!mime.startsWith("video/") && !mime.startsWith("audio/") && !mime.startsWith("image/"))
                mime = isVideo ? "video/*" : isAudio ? "audio/*" : "image/*";

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);

            // The MIME prefix chooses the MediaStore collection on the external volume. An insert
            // that throws IllegalArgumentException leaves uri null, and the method returns false.
            final Uri uriToQuery =mime.startsWith("audio")?
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL):
                    mime.startsWith("video")? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL):
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            try {
                uri = contentResolver.insert(uriToQuery, contentValues);
            }catch (IllegalArgumentException ignore){}
        }catch (Throwable e){
            return false;
        }

        if(uri==null)return false;
        try {
            // The DATA column of the new row is the absolute file path MediaStore reserved for the
            // entry.
            Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null, null);
            try {
                if(cursor!=null && cursor.moveToFirst()){
                    final String outPath2 = cursor.getString(0);
                    if(!TextUtils.isEmpty(outPath2)){
                        // Remove the placeholder entry and its file so ffmpeg can write to that path
                        int count2 = 3;
                        // Up to three delete rounds, each checking that the row is gone. Removal
                        // on the first round leaves count2 at 2; if no round confirms removal, the
                        // post-decrement leaves count2 at -1.
                        while (count2-->0){
                            contentResolver.delete(uri,null,null);
                            FileUtils.deleteFile(outPath2);
                            Cursor cursor2 = contentResolver.query(uri, null, null, null, null, null);
                            final boolean removed;
                            try {
                                removed = cursor2 == null || cursor2.getCount() == 0;
                            } finally {
                                FileUtils.closeQuietly(cursor2);
                            }
                            if(removed) break;
                        }
                        // A count2 of zero or below returns false, and the original output path is
                        // kept.
                        if(count2 <= 0){
                            return false;
                        }

                        p.outPath = outPath2;
                        final Command.Builder builder = p.command.toBuilder();
                        //Updating command
                        builder.remove(builder.size()-1).addValue(p.outPath);
                        p.command = builder.build();

                        //Update all other process
                        for (FFmpegProcess fp : sAllProcesses) {
                            // Copies the new path and command to the entry with the same uid in
                            // each list, so reports and listeners see where the file was written.
                            if(TextUtils.equals(p.uid,fp.uid)) {
                                fp.outPath = p.outPath;
                                fp.command = p.command;
                                break;
                            }
                        }
                        //Updating pending list
                        for (FFmpegProcess fp : sPendingProcesses) {
                            if(TextUtils.equals(p.uid,fp.uid)) {
                                fp.outPath = p.outPath;
                                fp.command = p.command;
                                break;
                            }
                        }
                        //Update finished list
                        for (FFmpegProcess fp : sFinishedProcesses) {
                            if(TextUtils.equals(p.uid,fp.uid)) {
                                fp.outPath = p.outPath;
                                fp.command = p.command;
                                break;
                            }
                        }
                        return true;
                    }else {
                        // An empty DATA value leaves no path to reuse, so the placeholder row is
                        // removed and the path stays unchanged.
                        contentResolver.delete(uri,null,null);
                        return false;
                    }
                }
                // Reached when the query returns no row; the inserted row is removed.
                contentResolver.delete(uri,null,null);
            }finally {
                FileUtils.closeQuietly(cursor);
            }
            return false;
        }catch (Throwable e){
            // Any failure while reading or deleting still tries to remove the inserted row.
            contentResolver.delete(uri,null,null);
        }
        return false;
    }

    /**
     * Pops from the head of the queue and skips null entries; returns null once the queue is
     * empty.
     */
    private FFmpegProcess getNextPendingProcess() {
        FFmpegProcess p;
        synchronized (mLock) {
            do {
                if (sPendingProcesses.isEmpty()) {
                    p = null;
                    break;
                }
                p = (FFmpegProcess) sPendingProcesses.remove(0);
            } while (p == null);
        }
        return p;
    }

    /**
     * Returns true when the parent directory of outPath exists or can be created; an empty path,
     * or a path with no parent, gives false.
     */
    private boolean checkExistingOutDir(String outPath){
        if(TextUtils.isEmpty(outPath))return false;
        final File outDir = new File(outPath).getParentFile();
        // mkdirs returns false when the directory already exists, so the final exists() still
        // accepts a directory created between the checks.
        return  outDir != null && ((outDir.exists()&&outDir.isDirectory()) || outDir.mkdirs() || outDir.exists());
    }

    /**
     * Adds a string to the shared bundle that getExtra reads, creating the bundle if needed.
     */
    public static void putExtra(String key, String value) {
        if (sBundle == null) sBundle = new Bundle();
        sBundle.putString(key, value);
    }

    /**
     * Posts the end-of-batch notification on the finish channel under id 1, after finish has left
     * the foreground. Tapping it opens ConvertReportActivity with a clone of every entry and the
     * ARG_BANNER_ID extra, and the notification then cancels itself. Errors are swallowed.
     */
    public void showEndNotification() {
        synchronized (mLock) {
            try {

                if (mNotifRemView == null)
                    mNotifRemView = new RemoteViews(getPackageName(), R.layout.fmc_notification_progress);
                final String channelId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channelId = "com.galvolix.fmpegmediaconverter.FINISH_CHANNEL_ID";
                    createNotificationChannel(channelId);
                } else {
                    channelId = "";
                }
                mNotifBuilder = new NotificationCompat.Builder(this, channelId)
                        .setContent(mNotifRemView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setSmallIcon(mNotifIconId);


                final List processList = new ArrayList();

                for (FFmpegProcess p : sAllProcesses) processList.add(p.clone());


                Intent notificationIntent = ConvertReportActivity.getIntent(this, (FFmpegProcess[]) processList.toArray(new FFmpegProcess[0]), (String) getExtra("ARG_BANNER_ID"));
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                taskStackBuilder.addNextIntent(notificationIntent);
                PendingIntent contentIntent = taskStackBuilder.getPendingIntent(0, AndroidUtil.isMarshMallowOrLater ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);


                mNotifRemView.setViewVisibility(R.id.progress_content, View.INVISIBLE);
                mNotifRemView.setViewVisibility(R.id.finishing_content, View.VISIBLE);
                // Falls back to the icon stored in sBundle under ARG_LAUNCHER_ICON when the
                // resource lookup gave 0.
                if (mLauncherIconId == 0) {
                    mLauncherIconId = sBundle.getInt("ARG_LAUNCHER_ICON");
                }
                mNotifRemView.setImageViewResource(R.id.small_icon_container, mLauncherIconId);
                mNotifRemView.setTextViewText(R.id.title, getString(R.string.fmc_multi_notif_title_finished));
                mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_multi_notif_summary_msg));
                mNotifRemView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                mNotifRemView.setTextViewText(R.id.timestamp2, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));


                mNotifBuilder.setTicker(getString(R.string.fmc_multi_notif_ticker_finished));
                mNotifBuilder.setContentIntent(contentIntent);
                mNotifBuilder.setAutoCancel(true);
                getNotificationManager().notify(1, mNotifBuilder.build());

            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Converts h:m:s text to milliseconds; for 01:02:03.5 the result is (1*3600 + 2*60 + 3.5) *
     * 1000 = 3723500. Fewer than three parts, or a part that does not parse, gives -1, which
     * checkShellLine treats as no progress.
     */
    private double getTimeInMillFromPattern(String value) {
        if (value == null) value = "";
        final String delimiter = ":";

        final String[] array = value.split(delimiter);
        if (array.length < 3) return -1;

        try {
            double millis = (Double.parseDouble(array[0]) * 60 * 60 + Double.parseDouble(array[1]) * 60
                    + Double.parseDouble(array[2])) * 1000d;
            return millis;
        } catch (final NumberFormatException e) {
        }
        return -1;
    }

    /**
     * Shows a short toast in the centre of the screen, using the application context.
     */
    private void showToast(final String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Ends the batch: stops the worker looper and any FFmpeg process, leaves the foreground, shows
     * the end notification, calls onEnd on each listener, then clears listeners and queues and
     * stops the service. sAllProcesses is left for getProcessList until onDestroy clears it.
     */
    private void finish(Exception error) {
        synchronized (mLock) {
            if (mBackgroundHandler != null) {
                if (sPendingProcesses != null) sPendingProcesses.clear();
                if (isAlive(mProcess)) {
                    mProcess.destroy();
                }
                mProcess = null;
                // Quitting the looper ends Looper.loop in mConvertRunnable, so the worker thread
                // can exit.
                final Looper handlerLooper = mBackgroundHandler.getLooper();
                if (handlerLooper != null) {
                    handlerLooper.quit();
                }
            }
            if (mWorkerThread != null) {
                try {
                    // Waits at most 300 ms for the worker to end; the batch finishes either way.
                    mWorkerThread.join(200 + 100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            sIsRunning = false;
            unlockCPU();
            checkForegroundHandler.removeCallbacks(checkForeground);
            stopForeground(true);
            mInForeground = false;
            showEndNotification();
            // Each listener gets its own copy of sAllProcesses, so a change one listener makes to
            // its list does not reach the others.
            for (MultiConvertCallBack listener : sListeners) {
                ArrayList tmpList = new ArrayList(sAllProcesses);
                if (listener != null) listener.onEnd(error, tmpList);
            }
            // State is reset only after the listeners ran, so onEnd still sees the finished lists;
            // listeners must register again for the next batch.
            sIsRunning = false;
            mInForeground = false;
            mBackgroundHandler = null;
            mWorkerThread = null;
            sListeners.clear();
            sPendingProcesses.clear();
            sFinishedProcesses.clear();
            stopSelf();
        }
    }

    /**
     * Starts a batch. It holds the wake lock, starts the worker thread and blocks until the worker
     * has either created mBackgroundHandler or failed. It then reports onStart and sends the first
     * MSG_PROCESS_START.
     */
    private void startConvert() {
        lockCPU();
        sIsRunning = true;
        mCancelAll = false;
        preparingFmpegLocked = true;
        mWorkerThread =new Thread(mConvertRunnable);
        mWorkerThread.start();
        // handleIntent already holds mLock here. wait releases the monitor fully, which lets the
        // worker enter mLock and notify. The loop keeps waiting until preparingFmpegLocked is
        // cleared.
        synchronized (mLock) {
            while (preparingFmpegLocked){
                try {
                    mLock.wait();
                }catch (InterruptedException ignore){
                }
            }
        }
        for (MultiConvertCallBack listener : sListeners) {
            if(listener!=null)listener.onStart(sAllProcesses);
        }
        // A null handler means FmpegMgr creation failed, so the batch ends at once with an error.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.sendEmptyMessage(BackgroundHandler.MSG_PROCESS_START);
        }else {
            onFailedPreparingConvertProcess();
        }
    }

    /**
     * Does nothing after setPlayBeepWhenFinished(false); otherwise it enables both sound and
     * vibration before playing.
     */
    private void playBeep() {
        if(!playBeepWhenFinished)return;
        initBeepManager();
        mBeepMgr.setBeepEnabled(true);
        mBeepMgr.setVibrateEnabled(true);
        mBeepMgr.setReleaseWhenFinished(true);
        mBeepMgr.updatePrefs();
        mBeepMgr.playBeepSoundAndVibrate();
    }

    public static void setPlayBeepWhenFinished(boolean playBeepWhenFinished) {
        MultiConvertService.playBeepWhenFinished = playBeepWhenFinished;
    }

    /**
     * A null processId yields an intent that the service treats as found and then ignores.
     */
    public static Intent getCancelProcessIntent(Context context, String processId) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, MultiConvertService.class);
        intent.setAction("MultiConvertService.ACTION_CANCEL_PROCESS");
        intent.putExtra("ARG_MULTI_PROCESS_ID", processId);
        return intent;
    }
}
