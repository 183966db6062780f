/*
 * Holds four chorus parameters and the enabled flag and moves them through a Bundle. Each
 * BundleBuilder setter writes one key, and parseDataFromBundle reads every key back with -1 as the
 * fallback. createIntent forwards the four values in delay, decay, depth, rate order to
 * ChorusEffectActivity.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.ChorusEffectActivity;

public class ChorusEffect extends AbsEffect {

    /* the delay of the chorus in milliseconds */
    private float mDelay = -1;
    /* decay factor of the chorus */
    private float mDecayFactor = -1;
    /* chorus depth */
    private float mDepth = -1;
    /* chorus rate */
    private float mRate = -1;

    public static ChorusEffect createFrom(Bundle data) {
        ChorusEffect chorusEffect = new ChorusEffect();
        chorusEffect.parseDataFromBundle(data);
        return chorusEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        return ChorusEffectActivity.getStartIntent(context, path, id, mDelay, mDecayFactor, mDepth, mRate, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // Reading with -1 as the default matches the field initializers, so a missing key and a
        // null bundle both leave -1; for example a bundle with only setDelayInMilli(40) gives
        // delay 40 and the other three -1.
        mDelay = data.getFloat("ARG_CHORUS_DELAY", -1);
        mDecayFactor = data.getFloat("ARG_CHORUS_DECAY_FACTOR", -1);
        mDepth = data.getFloat("ARG_CHORUS_DEPTH", -1);
        mRate = data.getFloat("ARG_CHORUS_RATE", -1);

        // Enabled falls back to true, so a builder that never calls setChorusEnabled yields an
        // enabled effect.
        final boolean enabled = data.getBoolean("ARG_CHORUS_ENABLED", true);
        setEnabled(enabled);
    }

    /**
     * Each setter returns this so calls chain; get returns the same Bundle instance, which later
     * setter calls keep changing.
     */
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

        public BundleBuilder setDelayInMilli(final float delay) {
            bundle.putFloat("ARG_CHORUS_DELAY", delay);
            return this;
        }

        public BundleBuilder setDecayFactor(final float decay) {
            bundle.putFloat("ARG_CHORUS_DECAY_FACTOR", decay);
            return this;
        }

        public BundleBuilder setDepth(final float depth) {
            bundle.putFloat("ARG_CHORUS_DEPTH", depth);
            return this;
        }

        public BundleBuilder setRate(final float rate) {
            bundle.putFloat("ARG_CHORUS_RATE", rate);
            return this;
        }

        public BundleBuilder setChorusEnabled(final boolean chorusEnabled) {
            bundle.putBoolean("ARG_CHORUS_ENABLED", chorusEnabled);
            return this;
        }

    }

}
