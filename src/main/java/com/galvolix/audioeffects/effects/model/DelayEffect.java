/*
 * Carries a channel count, per-channel delay times and the enabled flag. BundleBuilder writes
 * them, createFrom and parseDataFromBundle read them into a new instance, and createIntent passes
 * them with path and id to DelayEffectActivity, returning null when context is null.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.DelayEffectActivity;

public class DelayEffect extends AbsEffect {

    /* the number of channels */
    private int mNumChannels;
    /* the delay time of each channel */
    private float[] mDelays;

    public static DelayEffect createFrom(Bundle data) {
        DelayEffect delayEffect = new DelayEffect();
        delayEffect.parseDataFromBundle(data);
        return delayEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        if (context == null) {
            return null;
        }
        return DelayEffectActivity.getStartIntent(context, path, id, mNumChannels, mDelays, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        /* number of channels */
        mNumChannels = data.getInt("ARG_NUM_CHANNELS");
        // getFloatArray yields null when the key is missing; the count read above and this array
        // are stored separately, and nothing here ties the count to the array's length.
        mDelays = data.getFloatArray("ARG_DEFAULTS");
        final boolean enabled = data.getBoolean("ARG_DELAY_ENABLED", true);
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

        /**
         * Count and delays are written in one call; delays is a varargs array, so
         * setNumChannels(2) alone stores an empty array and setNumChannels(2, 0.5f, 0.8f) stores
         * two values.
         */
        public BundleBuilder setNumChannels(final int numChannels, final float... delays) {
            bundle.putInt("ARG_NUM_CHANNELS", numChannels);
            bundle.putFloatArray("ARG_DEFAULTS", delays);
            return this;
        }

        public BundleBuilder setDelayEnabled(final boolean delayEnabled) {
            bundle.putBoolean("ARG_DELAY_ENABLED", delayEnabled);
            return this;
        }

    }

}
