/*
 * Holds trim settings (start offset, end offset, save directory and source file path) and turns
 * them into an Intent for AudioTrimActivity. BundleBuilder writes the four values under the same
 * keys that parseDataFromBundle reads, so a bundle built with it and passed to createFrom yields
 * an effect with those fields set. createIntent fills in a default save directory when none was
 * stored, and it uses the stored file path instead of the caller's file when that path exists on
 * disk.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvolix.audiocutter.activity.AudioTrimActivity;

import java.io.File;

public class TrimEffect extends AbsEffect {

    /**
     * Bundle.getInt gives 0 for a missing key, so an offset that was never set reaches the trim
     * screen as 0.
     */
    private int mStartOffset;
    private int mEndOffset;

    private String mSaveDir;
    private String mFilePath;

    public static TrimEffect createFrom(Bundle bundle) {
        final TrimEffect effect = new TrimEffect();
        effect.parseDataFromBundle(bundle);
        return effect;
    }

    /**
     * Keys written here must stay identical to the strings read in parseDataFromBundle. A setter
     * that is not called leaves its key absent from the bundle.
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

        public BundleBuilder setStartOffset(int start) {
            bundle.putInt("ARG_START_OFFSET", start);
            return this;
        }

        public BundleBuilder setEndOffset(int end) {
            bundle.putInt("ARG_END_OFFSET", end);
            return this;
        }

        public BundleBuilder setSaveDir(String path) {
            bundle.putString("ARG_TRIM_SAVE_DIR", path);
            return this;
        }

        public BundleBuilder setFilePath(String path) {
            bundle.putString("ARG_TRIM_FILE_PATH", path);
            return this;
        }
    }

    @Override
    public Intent createIntent(Context context, String file, long trackId) {
        if (context == null) {
            return null;
        }
        if (mSaveDir == null) {
            mSaveDir = new File(context.getFilesDir(), ".effects/trim/").getAbsolutePath();
        }
        // Prefer the stored file when it still exists
        if (mFilePath != null && new File(mFilePath).exists()) {
            file = mFilePath;
        }
        return AudioTrimActivity.getStartIntent(context, file, mSaveDir, mStartOffset, mEndOffset, true);
    }

    public void parseDataFromBundle(Bundle bundle) {
        // A null or empty bundle keeps any earlier state. Otherwise every field is overwritten,
        // and a missing string key becomes null.
        if (bundle == null || bundle.isEmpty()) {
            return;
        }
        mStartOffset = bundle.getInt("ARG_START_OFFSET");
        mEndOffset = bundle.getInt("ARG_END_OFFSET");
        mSaveDir = bundle.getString("ARG_TRIM_SAVE_DIR");
        mFilePath = bundle.getString("ARG_TRIM_FILE_PATH");
    }
}
