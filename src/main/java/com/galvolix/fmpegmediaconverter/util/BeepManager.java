package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Tells the user a batch has finished: a short beep and a vibration. No sound file ships with the
 * library, so the beep is the platform's ToneGenerator on the notification stream. Callable from
 * any thread.
 */
public class BeepManager {

    private static final int BEEP_DURATION_MS = 200;
    private static final long VIBRATE_DURATION_MS = 200L;

    private final Context mContext;
    private boolean mBeepEnabled = true;
    private boolean mVibrateEnabled;
    private boolean mReleaseWhenFinished;
    private boolean mPlayBeep;
    private ToneGenerator mToneGenerator;

    public BeepManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setBeepEnabled(boolean beepEnabled) {
        mBeepEnabled = beepEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        mVibrateEnabled = vibrateEnabled;
    }

    public void setReleaseWhenFinished(boolean releaseWhenFinished) {
        mReleaseWhenFinished = releaseWhenFinished;
    }

    /**
     * Beeps only while the ringer is normal, as the device's own sounds do, and prepares the tone
     * generator for that.
     */
    public synchronized void updatePrefs() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mPlayBeep = mBeepEnabled && audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (mPlayBeep && mToneGenerator == null) {
            try {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                // The audio system refused a generator: stay silent.
                mToneGenerator = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (mPlayBeep && mToneGenerator != null) {
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
            if (mReleaseWhenFinished) {
                final ToneGenerator toneGenerator = mToneGenerator;
                mToneGenerator = null;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toneGenerator.release();
                    }
                }, BEEP_DURATION_MS * 2);
            }
        }
        if (mVibrateEnabled) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(VIBRATE_DURATION_MS);
                }
            }
        }
    }
}
