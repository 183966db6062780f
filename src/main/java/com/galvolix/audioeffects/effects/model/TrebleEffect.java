/*
 * Carries a treble gain and the enabled flag. BundleBuilder stores them under fixed keys,
 * createFrom parses a bundle into a new instance, and createIntent passes both with path and id to
 * TrebleEffectActivity.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.TrebleEffectActivity;

public class TrebleEffect extends AbsEffect {

    /* treble gain */
    private int mTrebleGain = -1;

    public static TrebleEffect createFrom(Bundle data) {
        TrebleEffect trebleEffect = new TrebleEffect();
        trebleEffect.parseDataFromBundle(data);
        return trebleEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        return TrebleEffectActivity.getStartIntent(context, path, id, mTrebleGain, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // getInt with no default gives 0 for a missing key, so the initial -1 remains only when
        // the bundle is null; a bundle with only setTrebleEnabled(false) gives gain 0, disabled.
        mTrebleGain = data.getInt("ARG_TREBLE");
        final boolean enabled = data.getBoolean("ARG_TREBLE_ENABLED", true);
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
         * The gain is stored as given, with no range check, so negative values pass through to the
         * parser unchanged.
         */
        public BundleBuilder setTrebleGain(final int trebleGain) {
            bundle.putInt("ARG_TREBLE", trebleGain);
            return this;
        }

        public BundleBuilder setTrebleEnabled(final boolean trebleEnabled) {
            bundle.putBoolean("ARG_TREBLE_ENABLED", trebleEnabled);
            return this;
        }

    }

}
