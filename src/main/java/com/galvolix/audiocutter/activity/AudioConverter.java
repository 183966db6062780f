/*
 * Runs an ffmpeg conversion of one audio file into a 44.1 kHz, 128k, two-channel file with a .wav
 * name in the app's private temp directory, inside a non-cancelable dialog that shows percent
 * progress. show() creates the fragment with the input path and a reply Message, removes any
 * earlier instance and adds it to the back stack. onActivityCreated then calls start(), which
 * checks the file, picks the output path and launches the command on a new thread. The
 * ShellCallback receives the process, each output line and the exit value from off the main
 * thread, so view updates go through uiHandler. Every path out ends in dismiss(), which sends the
 * Message: it carries what 120 and the output path only after a zero exit.
 */
package com.galvolix.audiocutter.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvolix.audiocutter.AudTrimLogger;
import com.galvolix.audiocutter.R$id;
import com.galvolix.audiocutter.R$layout;
import com.galvolix.audiocutter.R$string;
import com.galvolix.audiocutter.R$style;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellCallback;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioConverter extends DialogFragment {

    private Button mBtnCancel;
    private Button mBtnClose;
    private ProgressBar mProgress;
    private TextView mTxtProgress;
    private TextView mProcessStatus;
    /**
     * Bound to the main looper so shell callbacks, which arrive on other threads, can post view
     * changes.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private String mFilePath;
    private String mOutPath;
    private TextView mDialogTitle;

    /**
     * Set only by the cancel button; from then on processComplete ignores the exit value, because
     * the dialog is already closing.
     */
    private boolean mCanceled;
    /**
     * Set once the process reports completion; it turns the cancel button into a no-op and makes
     * the back key act as Close.
     */
    private boolean mFinished;

    private LinearLayout mProgressContainer;
    private Process mProcess;
    /**
     * Total input length in milliseconds, taken from ffmpeg's "duration:" line; -1 until that line
     * has been parsed.
     */
    private long mFileDuration = -1;
    /**
     * Caller's reply Message, sent from dismiss() whether the conversion succeeded, failed or was
     * canceled.
     */
    private Message msg;

    private Thread mThread;

    /**
     * Back-stack id from show(); dismiss() pops it once and resets it to -1 so a second dismiss
     * pops nothing.
     */
    private int mBackStackId = -1;

    /**
     * Empties the directory that getTempPath writes converted files into.
     */
    public static void clearCache(Context context) {
        File tempDir = getTmpDir(context);
        FileUtils.clearDir(tempDir);
    }

    private void convert() {
        // The thread is kept so the cancel button can interrupt it.
        mThread = new Thread(mRunnable);
        mThread.start();
    }

    private ShellCallback mShellCallback = new ShellCallback() {

        // this method is only to have a reference for process thread
        @Override
        public void onStartProcess(Process process) {
            // Stored so the cancel button can destroy the running process.
            mProcess = process;
        }

        @Override
        public void processComplete(int exitValue) {
            if (mCanceled) return;
            mFinished = true;
            // A nonzero exit value is treated as an error; the call is posted because opFinished
            // touches views.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    opFinished(exitValue != 0);
                }
            });

        }

        @Override
        public void shellOut(String shellLine) {
            AudTrimLogger.i("Shell::", shellLine);
            sendProgress(shellLine);
        }
    };

    /**
     * On error the dialog stays open with the failure text and a Close button; on success the
     * Message is filled before dismiss() sends it.
     */
    private void  opFinished(boolean error) {
        if(error) {
            mProcessStatus.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.GONE);
            mDialogTitle.setVisibility(View.GONE);
            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnClose.setVisibility(View.VISIBLE);
        } else {
            if (msg != null) {
                msg.what = 120;
                msg.obj = mOutPath;
            }
            dismiss();
        }
    }


    /**
     * Synchronized because shell lines arrive from a background thread. Lines are dropped until
     * one containing "duration:" sets mFileDuration; after that only lines starting "frame=" or
     * "size=" count, and their "time=" value becomes a percentage. Example: duration 00:02:00.00
     * gives 120000 ms, time=00:00:30.00 gives 30000 ms, so 25% is shown.
     */
    private void sendProgress(String line) {
        synchronized (this) {
            if (line == null) {
                return;
            }
            line = line.toLowerCase();
            line = line.trim();
            if (mFileDuration == -1) {
                if (line.contains("duration:")) {
                    String durationText = parseDuration(line);
                    try {
                        // A bad or empty duration makes getTimeInMillFromPattern return -1, which
                        // leaves mFileDuration unset, just as the catch does.
                        mFileDuration = (long) getTimeInMillFromPattern(durationText);
                    } catch (Exception e) {
                        mFileDuration = -1;
                    }
                } else {
                    return;
                }
            }
            if (mFileDuration == -1) {
                return;
            }
            if (!line.startsWith("frame=") && !line.startsWith("size=")) {
                return;
            }
            double duration = (double) mFileDuration;
            double progress;

            // The lookbehind captures the digits, colons and dots after "time=", allowing leading
            // spaces.
            Matcher matcher = Pattern.compile("(?<=time=)[ ]*[\\d:.]*").matcher(line);
            if (!matcher.find()) {
                return;
            }
            String time = matcher.group().trim();
            double currentTime = getTimeInMillFromPattern(time);
            if (currentTime < 0) {
                return;
            }
            // Clamped to 100 in case the reported time runs past the parsed duration.
            progress = (currentTime / duration * 100);
            if (progress > 100) {
                progress = 100;
            }
            if (progress < 0) {
                return;
            }
            // Truncated, so 99.9 shows as 99.
            int showVal = (int) progress;

            showProcessInfo(showVal);
        }
    }

    /**
     * Returns the time that follows "duration:", stopping at the first character that is not a
     * digit, colon or dot; for "duration: 00:03:25.50, start: 0.0" it yields "00:03:25.50", and ""
     * when there is no match.
     */
    private String parseDuration(String s) {
        if (s == null) {
            return "";
        }
        s = s.toLowerCase().trim();
        Matcher m = Pattern.compile("(?<=duration:)[ ]*[\\d:.]*", Pattern.MULTILINE).matcher(s);
        if (m.find()) {
            return m.group(0).replace("duration:", "").trim();
        } else {
            return "";
        }
    }

    /**
     * Reads the first three colon-separated fields as hours, minutes and seconds, with fractional
     * seconds allowed, and ignores any further fields. "01:02:03.5" gives 3600 + 120 + 3.5 =
     * 3723.5 s, returned as 3723500 ms; fewer than three fields or a non-number returns -1.
     */
    private double getTimeInMillFromPattern(String s) {
        if (s == null) {
            s = "";
        }
        double h, m, sec;
        String[] p = s.split(":");
        if (p.length < 3) {
            return -1;
        }
        double out;
        try {
            h = Double.parseDouble(p[0]);
            h = h * 60 * 60;
            m = Double.parseDouble(p[1]);
            m = m * 60;
            sec = Double.parseDouble(p[2]);
            out = h + m + sec;
        } catch (NumberFormatException ne) {
            return -1;
        }
        return out * 1000;
    }

    /**
     * Builds the ffmpeg arguments: overwrite the output (-y), the input, drop video (-vn), 44100
     * Hz, 128k bitrate, two channels, experimental codecs allowed, and the output path last.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Reset before the command runs so cancel works while it is in progress.
            mFinished = false;
            Command.Builder builder = new Command.Builder();
            builder.addOption("-y");
            builder.addCommand("-i", mFilePath);
            builder.addOption("-vn");
            builder.addCommand("-ar", "44100");
            builder.addCommand("-b:a", "128k");
            builder.addCommand("-ac","2");
            builder.addCommand("-strict","experimental");
            builder.addValue(mOutPath);

            FMCUtils.execCommand(getActivity(), builder.build(), mShellCallback);
        }
    };

    /**
     * Sets the running state: 0%, progress visible, Cancel shown and Close hidden; only
     * opFinished's error branch shows Close.
     */
    private void initViews(View root) {
        mBtnCancel = (Button) root.findViewById(R$id.audcut_btn_cancel);
        mBtnClose = (Button) root.findViewById(R$id.audcut_btn_close);
        mProgress = (ProgressBar) root.findViewById(R$id.audcut_progress_bar);
        mDialogTitle = (TextView) root.findViewById(R$id.audcut_audio_converter_dialog_title);
        mTxtProgress = (TextView) root.findViewById(R$id.audcut_progress);
        mProcessStatus = (TextView) root.findViewById(R$id.audcut_tv_process_failed);
        mProgressContainer = (LinearLayout) root.findViewById(R$id.audcut_progress_container);
        mTxtProgress.setText(String.format(Locale.US, "%d%%", 0));
        mProgress.setProgress(0);

        mProcessStatus.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.VISIBLE);
        mBtnCancel.setVisibility(View.VISIBLE);
        mBtnClose.setVisibility(View.INVISIBLE);

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFinished) {
                    return;
                }
                // Set before the process is destroyed so the completion callback from the killed
                // process is ignored.
                mCanceled = true;
                if (mThread != null) {
                    mThread.interrupt();
                }
                if (mProcess != null) {
                    mProcess.destroy();
                }
                dismiss();
            }
        });

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void showProcessInfo(final int progressVal) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressVal != -1) {
                    mProgress.setProgress(progressVal);
                    mTxtProgress.setText(String.format(Locale.US, "%d%%", progressVal));
                }
            }
        });
    }

    /**
     * An empty path closes the dialog at once; a missing file shows a toast first. In both cases
     * the Message goes back unchanged.
     */
    private void start() {
        if(TextUtils.isEmpty(mFilePath)) {
            dismiss();
            return;
        }
        File file = new File(mFilePath);
        if(!file.exists()) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R$string.audcut_file_not_exist), Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        mOutPath = getTempPath();
        convert();
    }

    private void setPath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    private void setResponseMsg(Message msg) {
        this.msg = msg;
    }

    /**
     * The output name is the input's name from FileUtils.getNameWithoutExtension plus ".wav", so
     * /sdcard/song.mp3 becomes <tmp>/song.wav; any earlier file of that name is deleted first.
     */
    private String getTempPath() {
        File outDir = getTmpDir(getActivity());
        FileUtils.createDir(outDir);
        File dest = new File(outDir, FileUtils.getNameWithoutExtension(mFilePath) + ".wav");
        FileUtils.deleteFile(dest.getAbsolutePath());
        return dest.getAbsolutePath();
    }

    /**
     * A private app directory named "cuttertmp", shared by clearCache and getTempPath.
     */
    private static File getTmpDir(Context context) {
        return context.getApplicationContext().getDir("cuttertmp", Context.MODE_PRIVATE);
    }

    /**
     * Closes and removes any earlier instance under the same tag, so at most one converter dialog
     * is attached.
     */
    private static void dismissIfNecessary(FragmentManager fragmentManager) {
        Fragment prev = fragmentManager.findFragmentByTag("AudioConverter");
        if (null != prev) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            fragmentManager.beginTransaction().remove(prev).commit();
        }
    }

    /**
     * Not cancelable, so the back key reaches the key listener set in onActivityCreated instead of
     * closing the dialog directly.
     */
    public static AudioConverter show(
            FragmentManager fragmentManager, String path, Message msg) {
        if (fragmentManager == null) {
            throw new IllegalArgumentException("fragmentManager should not be null");
        }
        AudioConverter fragment = new AudioConverter();
        fragment.setPath(path);
        fragment.setResponseMsg(msg);
        dismissIfNecessary(fragmentManager);
        fragment.setCancelable(false);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(fragment, "AudioConverter").addToBackStack(null);
        fragment.mBackStackId = ft.commitAllowingStateLoss();
        return fragment;
    }

    /**
     * The Message is sent before the dialog closes, and any exception from sending is swallowed so
     * closing still runs. The back-stack entry added by show() is then popped inclusively; all
     * throwables are ignored.
     */
    @Override
    public void dismiss() {
        try {
            if (msg != null && msg.getTarget() != null) {
                msg.sendToTarget();
            }
        } catch (Exception e) {
        }
        try {
            super.dismissAllowingStateLoss();
            if (mBackStackId >= 0) {
                int id = mBackStackId;
                mBackStackId = -1;
                getFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Throwable e) {}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A back key release acts as Close after completion and as Cancel before it; returning
        // true consumes the event.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mFinished) {
                        mBtnClose.callOnClick();
                    } else {
                        mBtnCancel.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        });
        // Conversion starts only once the host activity exists, since start() and the command use
        // getActivity().
        start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the title comes from the inflated layout instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, R$style.Theme_AppCompat_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        View root = inflater.inflate(R$layout.aud_cut_activity_cutter_audio_converter,
                rootContainer, false);
        initViews(root);
        return root;
    }
}
