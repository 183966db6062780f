/*
 * Connects EqualizerActivity's five @BindView fields to views in the inflated layout, and unbind
 * sets them back to null. The constructor fills the fields, and unbind can run only once per
 * binding.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.audioeffects.effects.widget.EqualizeVerticalSeekBar;
import com.lannoza.ringtonecutterandaudiojoiner.R;

public class EqualizerActivity_ViewBinding implements Unbinder {
    private EqualizerActivity target;

    public EqualizerActivity_ViewBinding(EqualizerActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view has a different type, and
        // the quoted field name appears in that error.
        target.mEqualizerBands = Utils.findRequiredViewAsType(source, R.id.equalizer_bands, "field 'mEqualizerBands'", LinearLayout.class);
        target.mSpinnerPresets = Utils.findRequiredViewAsType(source, R.id.spinner_equalizer_presets, "field 'mSpinnerPresets'", AppCompatSpinner.class);
        target.mAudioPreview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'mAudioPreview'", AudioPreview.class);
        target.mPreampSeek = Utils.findRequiredViewAsType(source, R.id.preamp_seek, "field 'mPreampSeek'", EqualizeVerticalSeekBar.class);
        target.mPreampTxt = Utils.findRequiredViewAsType(source, R.id.preamp_value, "field 'mPreampTxt'", TextView.class);
    }

    @Override
    public void unbind() {
        EqualizerActivity target = this.target;
        // A second unbind call fails here because target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEqualizerBands = null;
        target.mSpinnerPresets = null;
        target.mAudioPreview = null;
        target.mPreampSeek = null;
        target.mPreampTxt = null;
    }
}
