/*
 * Carries six flanger parameters and the enabled flag through a Bundle. BundleBuilder writes each
 * under its own key, and parseDataFromBundle reads them back with the same defaults the fields
 * start with. createIntent passes delay, depth, feedback, mix, rate and phase, then enabled, with
 * path and id to FlangeEffectActivity.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.FlangeEffectActivity;

public class FlangerEffect extends AbsEffect {

    /* the delay of the flanger in milliseconds */
    private float mDelay = -1;
    /* flanger depth */
    private float mDepth = -1;
    /* flanger feedback; Integer.MIN_VALUE when unset, as -1 is a valid feedback */
    private int mFeedback = Integer.MIN_VALUE;
    /* mix percentage */
    private int mMix = -1;
    /* flanger speed factor */
    private float mRate = -1;
    /* sweep phase */
    private int mPhase = -1;

    /**
     * A null bundle leaves the parameters unset (-1, feedback Integer.MIN_VALUE) and the effect
     * enabled.
     */
    public static FlangerEffect createFrom(Bundle data) {
        FlangerEffect flangerEffect = new FlangerEffect();
        flangerEffect.parseDataFromBundle(data);
        return flangerEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        return FlangeEffectActivity.getStartIntent(context, path, id, mDelay, mDepth, mFeedback, mMix, mRate, mPhase, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // Each read repeats its field's initial value as default, so a missing key looks the same
        // as a null bundle; for example a bundle with only setFeedback(-1) gives feedback -1 and
        // -1 for the other five, while an empty bundle gives feedback Integer.MIN_VALUE.
        mDelay = data.getFloat("ARG_FLANGER_DELAY", -1);
        // Depth, feedback, mix, rate and phase use keys without a flanger prefix; only delay and
        // enabled carry one, so another entry of the same name placed in the same bundle would
        // replace these values.
        mDepth = data.getFloat("ARG_DEPTH", -1);
        mFeedback = data.getInt("ARG_FEEDBACK", Integer.MIN_VALUE);
        mMix = data.getInt("ARG_MIX", -1);
        mRate = data.getFloat("ARG_RATE", -1);
        mPhase = data.getInt("ARG_PHASE", -1);

        final boolean enabled = data.getBoolean("ARG_FLANGER_ENABLED", true);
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

        public BundleBuilder setDelayInMilli(final float delay) {
            bundle.putFloat("ARG_FLANGER_DELAY", delay);
            return this;
        }

        public BundleBuilder setDepth(final float depth) {
            bundle.putFloat("ARG_DEPTH", depth);
            return this;
        }

        public BundleBuilder setFeedback(final int feedback) {
            bundle.putInt("ARG_FEEDBACK", feedback);
            return this;
        }

        public BundleBuilder setMixPercentage(final int mix) {
            bundle.putInt("ARG_MIX", mix);
            return this;
        }

        /**
         * The speed factor is written under ARG_RATE and read back into mRate; the setter name and
         * the field name differ but hold the same value.
         */
        public BundleBuilder setSpeedFactor(final float rate) {
            bundle.putFloat("ARG_RATE", rate);
            return this;
        }

        public BundleBuilder setSweepPhase(final int phase) {
            bundle.putInt("ARG_PHASE", phase);
            return this;
        }

        public BundleBuilder setFlangerEnabled(final boolean flangerEnabled) {
            bundle.putBoolean("ARG_FLANGER_ENABLED", flangerEnabled);
            return this;
        }

    }

}
