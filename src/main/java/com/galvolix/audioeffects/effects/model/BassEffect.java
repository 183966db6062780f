/*
 * Carries a bass gain and the enabled flag. BundleBuilder stores them under fixed keys, createFrom
 * parses such a bundle into a new instance, and createIntent passes both with the path and id to
 * BassEffectActivity.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.BassEffectActivity;

public class BassEffect extends AbsEffect {

    /* bass gain */
    private int mBassGain = -1;

    public static BassEffect createFrom(Bundle data) {
        BassEffect bassEffect = new BassEffect();
        bassEffect.parseDataFromBundle(data);
        return bassEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        return BassEffectActivity.getStartIntent(context, path, id, mBassGain, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // getInt without a default gives 0 when the key is missing, so the initial -1 survives
        // only when the bundle itself is null.
        mBassGain = data.getInt("ARG_BASS");
        // Enabled falls back to true when its key is absent, so a bundle with only setBassGain(5)
        // gives gain 5, enabled.
        final boolean enabled = data.getBoolean("ARG_BASS_ENABLED", true);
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

        public BundleBuilder setBassGain(final int bassGain) {
            bundle.putInt("ARG_BASS", bassGain);
            return this;
        }

        public BundleBuilder setBassEnabled(final boolean bassEnabled) {
            bundle.putBoolean("ARG_BASS_ENABLED", bassEnabled);
            return this;
        }

    }

}
