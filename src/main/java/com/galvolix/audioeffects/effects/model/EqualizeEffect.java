/*
 * Carries equalizer settings (a maximum frequency, a preset name, band values and a preamp) plus
 * the enabled flag. BundleBuilder writes them, with setPreset storing name, preamp and bands
 * together. createFrom parses a bundle into a new instance, and createIntent passes all of them
 * with path and id to EqualizeEffectActivity, returning null when context is null.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.EqualizeEffectActivity;

public class EqualizeEffect extends AbsEffect {

    /* max frequency */
    private float mMaxFrequency;
    /* equalizer preset */
    private String mPreset;
    /* equalizer bands */
    private float[] mBands;
    /* equalizer pre-amplifier */
    private float mPreamp;

    public static EqualizeEffect createFrom(Bundle data) {
        EqualizeEffect equalizeEffect = new EqualizeEffect();
        equalizeEffect.parseDataFromBundle(data);
        return equalizeEffect;
    }

    @Override
    public Intent createIntent(final Context context, final String path, final long id) {
        if (context == null) {
            return null;
        }
        return EqualizeEffectActivity.getStartIntent(context, path, id, mMaxFrequency, mPreset, mBands, mPreamp, isEnabled());
    }

    public void parseDataFromBundle(final Bundle data) {
        if (data == null) {
            return;
        }
        // Floats read without defaults become 0 when absent, while the preset string and band
        // array become null; for example a bundle holding only setMaxFrequency(16000) gives preset
        // null, bands null and preamp 0.
        mMaxFrequency = data.getFloat("ARG_MAX_FREQUENCY");
        mPreset = data.getString("ARG_EQUALIZE_PRESET");
        mBands = data.getFloatArray("ARG_EQUALIZE_BANDS");
        mPreamp = data.getFloat("ARG_EQUALIZE_PREAMP");

        final boolean enabled = data.getBoolean("ARG_EQUALIZE_ENABLED", true);
        setEnabled(enabled);
    }

    public static class BundleBuilder {

        private Bundle bundle;

        private BundleBuilder() {
            bundle = new Bundle();
        }

        public static BundleBuilder startBuild() {
            return new BundleBuilder();
        }

        public Bundle get() {
            return bundle;
        }

        public BundleBuilder setMaxFrequency(final float maxFrequency) {
            bundle.putFloat("ARG_MAX_FREQUENCY", maxFrequency);
            return this;
        }

        /**
         * Preset, preamp and bands are always written together, so a bundle built through this
         * setter never carries a preset without its bands and preamp.
         */
        public BundleBuilder setPreset(final String preset, final float preamp, final float[] bands) {
            bundle.putString("ARG_EQUALIZE_PRESET", preset);
            bundle.putFloatArray("ARG_EQUALIZE_BANDS", bands);
            bundle.putFloat("ARG_EQUALIZE_PREAMP", preamp);
            return this;
        }

        public BundleBuilder setEqualizeEnabled(final boolean equalizeEnabled) {
            bundle.putBoolean("ARG_EQUALIZE_ENABLED", equalizeEnabled);
            return this;
        }

    }
}
