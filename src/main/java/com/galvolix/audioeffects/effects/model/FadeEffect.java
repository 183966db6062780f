/*
 * Carries fade-in and fade-out switches with their durations, plus the enabled flag. BundleBuilder
 * pairs each switch with its duration, and createFrom parses a bundle into a new instance.
 * createIntent passes fade-in, its duration, fade-out, its duration and enabled, in that order,
 * with path and id to FadeActivity; a null context gives null.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audioeffects.effects.activity.FadeActivity;

public class FadeEffect extends AbsEffect {

    /* fade-in enabled */
    private boolean mFadeIn;
    /* fade-out enabled */
    private boolean mFadeOut;
    /* fade-in duration */
    private int mFadeInDuration;
    /* fade-out duration */
    private int mFadeOutDuration;

    public static FadeEffect createFrom(Bundle data) {
        FadeEffect fadeEffect = new FadeEffect();
        fadeEffect.parseDataFromBundle(data);
        return fadeEffect;
    }

    @Override
    public Intent createIntent(final Context context, final String path, final long id) {
        if (context == null) {
            return null;
        }
        return FadeActivity.getStartIntent(context, path, id, mFadeIn, mFadeInDuration, mFadeOut, mFadeOutDuration, isEnabled());
    }

    public void parseDataFromBundle(Bundle data) {
        if (data == null) {
            return;
        }
        // Without defaults, missing switches read false and missing durations read 0, so a bundle
        // built with only setFadeIn(true, 3000) gives fade-in on for 3000 ms and fade-out off with
        // 0.
        mFadeIn = data.getBoolean("ARG_FADE_IN");
        mFadeOut = data.getBoolean("ARG_FADE_OUT");

        mFadeInDuration = data.getInt("ARG_FADE_IN_DURATION");
        mFadeOutDuration = data.getInt("ARG_FADE_OUT_DURATION");

        final boolean enabled = data.getBoolean("ARG_FADE_ENABLED", true);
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
         * Switch and duration share one call, so a bundle from this builder never holds one
         * without the other; the duration is stored even when the switch is false.
         */
        public BundleBuilder setFadeIn(final boolean fadeInEnabled, final int durationMillis) {
            bundle.putBoolean("ARG_FADE_IN", fadeInEnabled);
            bundle.putInt("ARG_FADE_IN_DURATION", durationMillis);
            return this;
        }

        public BundleBuilder setFadeOut(final boolean fadeOutEnabled, final int durationMillis) {
            bundle.putBoolean("ARG_FADE_OUT", fadeOutEnabled);
            bundle.putInt("ARG_FADE_OUT_DURATION", durationMillis);
            return this;
        }

        public BundleBuilder setFadeEnabled(final boolean fadeEnabled) {
            bundle.putBoolean("ARG_FADE_ENABLED", fadeEnabled);
            return this;
        }

    }

}
