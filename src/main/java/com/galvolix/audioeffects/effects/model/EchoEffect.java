/*
 * Carries an echo delay, a decay factor and the enabled flag. BundleBuilder stores them,
 * createFrom builds an instance through parseDataFromBundle, and createIntent forwards delay then
 * decay factor with path and id to EchoEffectActivity.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.EchoEffectActivity;

public class EchoEffect extends AbsEffect {

    /* the delay of the echo in seconds */
    private float mDelay = -1;
    /* decay factor of the echo */
    private float mDecayFactor = -1;

    public static EchoEffect createFrom(Bundle data) {
        EchoEffect echoEffect = new EchoEffect();
        echoEffect.parseDataFromBundle(data);
        return echoEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        return EchoEffectActivity.getStartIntent(context, path, id, mDelay, mDecayFactor, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // These keys are ARG_DELAY and ARG_DECAY_FACTOR, with no echo prefix, read with -1
        // defaults that match the field initializers, so a bundle with only a delay of 0.5 gives
        // delay 0.5 and decay -1.
        mDelay = data.getFloat("ARG_DELAY", -1);
        mDecayFactor = data.getFloat("ARG_DECAY_FACTOR", -1);

        final boolean enabled = data.getBoolean("ARG_ECHO_ENABLED", true);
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
         * Stored as given, in seconds, e.g. 0.5 for half a second; no conversion happens between
         * builder and parser.
         */
        public BundleBuilder setDelayInSeconds(final float delay) {
            bundle.putFloat("ARG_DELAY", delay);
            return this;
        }

        public BundleBuilder setDecayFactor(final float decay) {
            bundle.putFloat("ARG_DECAY_FACTOR", decay);
            return this;
        }

        public BundleBuilder setEchoEnabled(final boolean echoEnabled) {
            bundle.putBoolean("ARG_ECHO_ENABLED", echoEnabled);
            return this;
        }

    }

}
