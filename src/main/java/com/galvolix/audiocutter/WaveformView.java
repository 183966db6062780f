package com.galvolix.audiocutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The cutter's waveform: the levels of a 16-bit WAV file, one peak per pixel column, with the
 * selection, its borders, the play position and a grid line once a second. Times run across the
 * width inside the horizontal padding, so a marker as wide as both paddings centres on its time.
 */
public class WaveformView extends View {
    // The file is read into one peak per 10 ms; a column shows the highest peak it covers.
    private static final int PEAKS_PER_SECOND = 100;
    // Grid lines closer than this many pixels would fill the strip, so they are left out.
    private static final int MIN_GRID_SPACING = 4;

    private final Paint mSelected = new Paint();
    private final Paint mUnselected = new Paint();
    private final Paint mBorder = new Paint();
    private final Paint mPlayback = new Paint();
    private final Paint mGrid = new Paint();
    private volatile float[] mPeaks;
    private int mDuration, mStart, mEnd;
    private int mPlayPosition = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelected.setColor(ContextCompat.getColor(context, R$color.audcut_waveform_selected));
        mUnselected.setColor(ContextCompat.getColor(context, R$color.audcut_waveform_unselected));
        mBorder.setColor(ContextCompat.getColor(context, R$color.audcut_selection_border));
        mPlayback.setColor(ContextCompat.getColor(context, R$color.audcut_playback_indicator));
        mGrid.setColor(ContextCompat.getColor(context, R$color.audcut_grid_line));
    }

    /**
     * Reads the levels of the WAV file off the UI thread and draws them once read; a file that
     * cannot be read leaves the strip without levels.
     */
    public void load(final String wavPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPeaks = readPeaks(wavPath);
                    postInvalidate();
                } catch (IOException e) {
                    AudTrimLogger.i("WaveformView", "unreadable " + wavPath + ": " + e);
                }
            }
        }).start();
    }

    public void setSelection(int startMs, int endMs, int durationMs) {
        mStart = startMs;
        mEnd = endMs;
        mDuration = durationMs;
        invalidate();
    }

    /**
     * The play position in ms, or -1 when nothing plays.
     */
    public void setPlayPosition(int ms) {
        mPlayPosition = ms;
        invalidate();
    }

    public float msToX(int ms) {
        return getPaddingLeft() + (mDuration > 0 ? getContentWidth() * ms / mDuration : 0);
    }

    public int xToMs(float x) {
        return Math.round((x - getPaddingLeft()) * mDuration / getContentWidth());
    }

    private float getContentWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDuration <= 0) {
            return;
        }
        final int height = getHeight();
        final float pixelsPerSecond = getContentWidth() * 1000 / mDuration;
        if (pixelsPerSecond >= MIN_GRID_SPACING) {
            for (int s = 1000; s < mDuration; s += 1000) {
                canvas.drawRect(msToX(s), 0, msToX(s) + 1, height, mGrid);
            }
        }
        final float[] peaks = mPeaks;
        if (peaks != null) {
            final float middle = height / 2f;
            final int right = getWidth() - getPaddingRight();
            for (int x = getPaddingLeft(); x < right; x++) {
                final int ms = xToMs(x);
                final int first = ms / (1000 / PEAKS_PER_SECOND);
                final int last = Math.max(first + 1, xToMs(x + 1) / (1000 / PEAKS_PER_SECOND));
                float peak = 0;
                for (int i = first; i < last && i < peaks.length; i++) {
                    peak = Math.max(peak, peaks[i]);
                }
                // A silent column still shows as a line one pixel high.
                final float half = Math.max(0.5f, peak * middle);
                canvas.drawRect(x, middle - half, x + 1, middle + half,
                        ms >= mStart && ms <= mEnd ? mSelected : mUnselected);
            }
        }
        canvas.drawRect(msToX(mStart), 0, msToX(mStart) + 1, height, mBorder);
        canvas.drawRect(msToX(mEnd), 0, msToX(mEnd) + 1, height, mBorder);
        if (mPlayPosition >= 0) {
            canvas.drawRect(msToX(mPlayPosition), 0, msToX(mPlayPosition) + 1, height, mPlayback);
        }
    }

    /**
     * The highest level of each 1/PEAKS_PER_SECOND s of a 16-bit PCM WAV file, over all channels,
     * from 0 to 1.
     */
    private static float[] readPeaks(String wavPath) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(wavPath)))) {
            final byte[] header = new byte[8];
            in.readFully(header);
            in.readFully(header, 0, 4);
            int channels = 1, rate = 0;
            while (true) {
                in.readFully(header);
                final String id = new String(header, 0, 4, "US-ASCII");
                final long size = littleEndian(header, 4, 4);
                if (id.equals("data")) {
                    break;
                }
                final byte[] chunk = new byte[(int) (size + (size & 1))];
                in.readFully(chunk);
                if (id.equals("fmt ")) {
                    channels = (int) littleEndian(chunk, 2, 2);
                    rate = (int) littleEndian(chunk, 4, 4);
                }
            }
            if (rate <= 0) {
                throw new IOException("no format before the data");
            }
            // The data runs to the end of the file: a WAV written as a stream gives no size.
            final byte[] buffer = new byte[Math.max(1, rate / PEAKS_PER_SECOND) * channels * 2];
            final float[] peaks = new float[(int) (new File(wavPath).length() / (channels * 2) * PEAKS_PER_SECOND / rate) + 1];
            long position = 0;
            int count = 0, read;
            while ((read = readBlock(in, buffer)) > 0) {
                for (int b = 0; b + 1 < read; b += 2) {
                    final int i = (int) ((position + b) / (channels * 2) * PEAKS_PER_SECOND / rate);
                    peaks[i] = Math.max(peaks[i], Math.abs((short) ((buffer[b] & 0xff) | (buffer[b + 1] << 8))) / 32768f);
                    count = Math.max(count, i + 1);
                }
                position += read;
            }
            return Arrays.copyOf(peaks, count);
        }
    }

    /**
     * Fills the buffer, or less of it at the end of the file; returns how much was read.
     */
    private static int readBlock(InputStream in, byte[] buffer) throws IOException {
        int read = 0, n;
        while (read < buffer.length && (n = in.read(buffer, read, buffer.length - read)) > 0) {
            read += n;
        }
        return read;
    }

    private static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }
}
