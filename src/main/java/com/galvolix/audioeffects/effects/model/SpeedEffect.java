/*
 * Carries a speed value and the enabled flag. BundleBuilder stores them, createFrom parses a
 * bundle into a new instance, and createIntent passes both with path and id to
 * SpeedEffectActivity, returning null for a null context.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.SpeedEffectActivity;

public class SpeedEffect extends AbsEffect {

    /* speed value */
    private int mSpeedValue;

    public static SpeedEffect createFrom(Bundle data) {
        SpeedEffect speedEffect = new SpeedEffect();
        speedEffect.parseDataFromBundle(data);
        return speedEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        if (context == null) {
            return null;
        }
        return SpeedEffectActivity.getStartIntent(context, path, id, mSpeedValue, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        // Two fallbacks apply: a null or empty bundle returns here and leaves speed 0, while a
        // non-empty bundle lacking ARG_SPEED gets 100, so a bundle with only
        // setSpeedEnabled(false) yields speed 100, disabled.
        if (data == null || data.isEmpty()) {
            return;
        }
        mSpeedValue = data.getInt("ARG_SPEED", 100);
        final boolean enabled = data.getBoolean("ARG_SPEED_ENABLED", true);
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

        public BundleBuilder setSpeedValue(final int speedValue) {
            bundle.putInt("ARG_SPEED", speedValue);
            return this;
        }

        public BundleBuilder setSpeedEnabled(final boolean speedEnabled) {
            bundle.putBoolean("ARG_SPEED_ENABLED", speedEnabled);
            return this;
        }

    }

}
