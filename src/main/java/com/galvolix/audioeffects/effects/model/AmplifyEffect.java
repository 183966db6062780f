/*
 * Carries an amplify level and the enabled flag between screens. BundleBuilder writes the two
 * values under fixed keys, createFrom reads them back through parseDataFromBundle, and
 * createIntent hands them with a file path and id to AmplifyEffectActivity's start intent. The key
 * strings in the builder and in the parser must match for values to survive the round trip.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.AmplifyEffectActivity;

public class AmplifyEffect extends AbsEffect {

    /* amplify value */
    private float mAmplifyValue;

    public static AmplifyEffect createFrom(Bundle data) {
        AmplifyEffect amplifyEffect = new AmplifyEffect();
        amplifyEffect.parseDataFromBundle(data);
        return amplifyEffect;
    }

    @Override
    public Intent createIntent(final Context context, final String path, final long id) {
        if (context == null) {
            return null;
        }
        return AmplifyEffectActivity.getStartIntent(context, path, id, mAmplifyValue, isEnabled());
    }

    public void parseDataFromBundle(final Bundle data) {
        // A null or empty bundle returns early, so the level stays 0 and the effect stays enabled;
        // a bundle holding only the enabled flag also gives 0, through the getFloat default.
        if (data == null || data.isEmpty()) {
            return;
        }

        mAmplifyValue = data.getFloat("ARG_AMPLIFY_VALUE", 0);
        final boolean enabled = data.getBoolean("ARG_AMPLIFY_ENABLED", true);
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

        public BundleBuilder setAmplifyValue(final float amplifyValue) {
            bundle.putFloat("ARG_AMPLIFY_VALUE", amplifyValue);
            return this;
        }

        public BundleBuilder setAmplifyEnabled(final boolean amplifyEnabled) {
            bundle.putBoolean("ARG_AMPLIFY_ENABLED", amplifyEnabled);
            return this;
        }

    }

}
