/*
 * One equalizer band column. It inflates R.layout.equalizer_bar, which holds an
 * EqualizeVerticalSeekBar, a dB value label and a band frequency label. Slider progress from 0 to
 * 400 and dB values are converted in both directions by EqualizerPresets. Each progress change
 * rewrites the value label and passes the dB value and the fromUser flag to
 * OnEqualizerBarChangeListener. The bar starts at 0 dB.
 */
package com.galvolix.audioeffects.effects.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.helper.EqualizerPresets;

import java.util.Locale;

public class EqualizerBar extends FrameLayout {
    private EqualizeVerticalSeekBar mSeek;

    private TextView mTxtValue;
    private TextView mTxtBand;

    private float mBand;

    public EqualizerBar(Context context, float band) {
        super(context);
        init(context, band);
    }

    private void init(Context context, float b) {

        LayoutInflater.from(context).inflate(R.layout.equalizer_bar, this, true);
        mSeek = findViewById(R.id.equalizer_seek);
        mTxtValue = findViewById(R.id.equalizer_value);

        // setMax must come before setProgress, so the starting value is clamped to 400 and not to
        // the earlier maximum.
        mSeek.setMax(400);
        // mSeekListener is not registered yet, so this call fires no callback and the label is set
        // by hand on the next line.
        mSeek.setProgress(EqualizerPresets.dBToProgress(0));

        mTxtValue.setText(String.format(Locale.US, "%.1f dB", 0f));

        mSeek.setOnVerticalSeekBarChangeListener(mSeekListener);

        mTxtBand = (TextView) findViewById(R.id.equalizer_band);
        // Frequencies below 999.5 are rounded to whole Hz, and higher ones to whole kHz. Examples:
        // 60 gives "60 Hz", 999.4 gives "999 Hz", 1500 gives "2 kHz" and 14000 gives "14 kHz".
        mTxtBand.setText((b < 999.5F ? ((int) (0.5F + b)) + " Hz" : ((int) (b / 1000F + 0.5F)) + " kHz"));

        mBand = b;
    }

    public float getBand() {
        return mBand;
    }

    public float getBandValueIndB() {
        // The value is read back from the integer slider position, so it can differ slightly from
        // the last value passed to setValue.
        return EqualizerPresets.progressTodB(mSeek.getProgress());
    }

    private OnEqualizerBarChangeListener listener;

    public void setListener(OnEqualizerBarChangeListener listener) {
        this.listener = listener;
    }

    private final EqualizeVerticalSeekBar.OnVerticalSeekBarChangeListener mSeekListener = new EqualizeVerticalSeekBar.OnVerticalSeekBarChangeListener() {
        @Override
        public void onProgressChanged(EqualizeVerticalSeekBar seekBar, int progress, boolean fromUser) {
            final float v = EqualizerPresets.progressTodB(progress);
            mTxtValue.setText(String.format(Locale.US, "%.1f dB", v));
            if (listener != null) {
                listener.onProgressChanged(EqualizerBar.this, v, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(EqualizeVerticalSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(EqualizeVerticalSeekBar seekBar) {

        }
    };

    public void setTextColor(int color) {
        mTxtValue.setTextColor(color);
        mTxtBand.setTextColor(color);
    }

    public void setValue(float v) {
        // setProgress on the next line calls onProgressChanged, which rewrites this label from the
        // converted progress and notifies the listener, normally with fromUser false.
        mTxtValue.setText(String.format(Locale.US, "%.1f dB", v));
        mSeek.setProgress(EqualizerPresets.dBToProgress(v));
    }

    public interface OnEqualizerBarChangeListener {
        void onProgressChanged(EqualizerBar view, float newValue, boolean fromUser);
    }
}
