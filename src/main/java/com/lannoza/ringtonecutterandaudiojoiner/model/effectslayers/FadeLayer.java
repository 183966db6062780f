/*
 * Holds fade-in and fade-out switches and their durations from JSON, converting each duration to
 * seconds with one shared unit string. Switches and durations are independent, so a duration can
 * be present while its fade is off.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FadeLayer extends Layer{

    private String mDurationUnit;

    private boolean mFadeOut;
    private boolean mFadeIn;

    private int mFadeInDuration;
    private int mFadeOutDuration;

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_fade);
        }
    }

    /**
     * With unit "seconds", the stored whole number is returned as is. Otherwise it is taken as
     * milliseconds, so 1500 becomes 1.5; the float literal keeps the fraction that integer
     * division would drop.
     */
    public float getFadeInDurationInSeconds() {
        if("seconds".equalsIgnoreCase(mDurationUnit)){
            return mFadeInDuration;
        } else {
            return mFadeInDuration / 1000.0F;
        }
    }

    /**
     * Same conversion as the fade-in duration, using the shared unit.
     */
    public float getFadeOutDurationInSeconds() {
        if("seconds".equalsIgnoreCase(mDurationUnit)){
            return mFadeOutDuration;
        } else {
            return mFadeOutDuration / 1000.0F;
        }
    }

    @Override
    public String getTitle() {
        return "Fade";
    }

    public boolean isFadeIn() {
        return mFadeIn;
    }

    public boolean isFadeOut() {
        return mFadeOut;
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            // Durations are read with getInt, so fractions are truncated, and fields change only
            // if all five reads succeed.
            boolean lFadeIn = object.getBoolean("fade_in");
            boolean lFadeOut = object.getBoolean("fade_out");
            int lFadeInDur = object.getInt("fadein_duration");
            int lFadeOutDur = object.getInt("fadeout_duration");
            String lDurUnit = object.getString("duration_unit");

            mFadeIn = lFadeIn;
            mFadeOut = lFadeOut;
            mFadeInDuration = lFadeInDur;
            mFadeOutDuration = lFadeOutDur;
            mDurationUnit = lDurUnit;
        } catch (JSONException e){
            //ignore
        }
    }
}
