/*
 * Carries a main frequency, a pitch frequency and the enabled flag. BundleBuilder writes them,
 * createFrom parses them into a new instance, and createIntent passes both frequencies and the
 * flag with the path to PitchEffectActivity.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.PitchEffectActivity;

public class PitchEffect extends AbsEffect {

    /* main audio frequency */
    private float mMainFrequency = -1;
    /* pitch audio frequency */
    private float mPitchFrequency = -1;

    public static PitchEffect createFrom(Bundle data) {
        PitchEffect pitchEffect = new PitchEffect();
        pitchEffect.parseDataFromBundle(data);
        return pitchEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        return PitchEffectActivity.getStartIntent(context, path, mMainFrequency, mPitchFrequency, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // Both frequencies default to -1 when absent, matching the field initializers, so a bundle
        // with only setPitchFrequency(880) gives main -1 and pitch 880.
        mMainFrequency = data.getFloat("ARG_PITCH_MAIN_FREQUENCY", -1);
        mPitchFrequency = data.getFloat("ARG_PITCH_FREQUENCY", -1);
        // Enabled falls back to true when its key is missing.
        final boolean enabled = data.getBoolean("ARG_PITCH_ENABLED", true);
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
         * Each setter writes one key and returns the builder, so calls chain and can come in any
         * order before get.
         */
        public BundleBuilder setMainFrequency(final float mainFrequency) {
            bundle.putFloat("ARG_PITCH_MAIN_FREQUENCY", mainFrequency);
            return this;
        }

        public BundleBuilder setPitchFrequency(final float pitchFrequency) {
            bundle.putFloat("ARG_PITCH_FREQUENCY", pitchFrequency);
            return this;
        }

        public BundleBuilder setPitchEnabled(final boolean pitchEnabled) {
            bundle.putBoolean("ARG_PITCH_ENABLED", pitchEnabled);
            return this;
        }

    }
}
