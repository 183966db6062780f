/*
 * Base of the effect models: keeps an enabled flag, true by default, and makes each subclass build
 * a launch Intent.
 */
package com.galvolix.audioeffects.effects.model;

import android.content.Context;
import android.content.Intent;

public abstract class AbsEffect {
    private boolean mEnabled = true;

    AbsEffect() {
    }

    public abstract Intent createIntent(Context context, String path, long id);

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

}
