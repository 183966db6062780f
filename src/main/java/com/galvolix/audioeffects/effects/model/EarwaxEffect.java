/*
 * Carries only the enabled flag for the earwax effect. BundleBuilder writes it under one key,
 * createFrom reads it back through parseDataFromBundle, and createIntent passes it with path and
 * id to EarwaxEffectActivity.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.EarwaxEffectActivity;

public class EarwaxEffect extends AbsEffect {

    public static EarwaxEffect createFrom(Bundle data) {
        EarwaxEffect earwaxEffect = new EarwaxEffect();
        earwaxEffect.parseDataFromBundle(data);
        return earwaxEffect;
    }

    @Override
    public Intent createIntent(Context context, String path, long id) {
        // Context is passed through as given; this model has no null guard before building the
        // intent.
        return EarwaxEffectActivity.getStartIntent(context, path, id, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // An absent key and a null bundle both leave the effect enabled; only an explicit
        // setEarwaxEnabled(false) disables it.
        final boolean enabled = data.getBoolean("ARG_EARWAX_ENABLED", true);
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

        public BundleBuilder setEarwaxEnabled(final boolean earwaxEnabled) {
            bundle.putBoolean("ARG_EARWAX_ENABLED", earwaxEnabled);
            return this;
        }

    }

}
