/*
 * Keeps a chorus effect's delay, rate, decay and depth from JSON, with the delay and rate unit
 * strings, and offers the delay in milliseconds. Instances come from Layer.createFrom, which sets
 * the enabled flag and type before calling parseInfoFrom.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChorusLayer extends Layer{

    private float mDecay;

    private float mDelay;

    private String mDelayUnit;

    private float mDepth;

    private float mRate;

    private String mRateUnit;

    public float getDecay() {
        return mDecay;
    }

    /**
     * Only the unit "seconds", in any letter case, is scaled; any other unit, including null, is
     * treated as already in milliseconds, so 0.04 seconds returns 40.
     */
    public float getDelayInMs() {
        if("seconds".equalsIgnoreCase(mDelayUnit)){
            return mDelay * 1000;
        }
        return mDelay;
    }

    public float getDepth() {
        return mDepth;
    }

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_chorus);
        }
    }

    public float getRate() {
        return mRate;
    }

    @Override
    public String getTitle() {
        return "Chorus";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            // All six values are read before any field is assigned, so a missing key keeps the
            // whole layer at its earlier values.
            float lDelay = (float) object.getDouble("delay");
            float lRate = (float) object.getDouble("rate");
            float lDecay = (float) object.getDouble("decay");
            float lDepth = (float) object.getDouble("depth");

            String lDelayUnit = object.getString("delay_unit");
            String lRateUnit = object.getString("rate_unit");


            mDelay = lDelay;
            mRate = lRate;
            mDecay = lDecay;
            mDepth = lDepth;

            mDelayUnit = lDelayUnit;
            mRateUnit = lRateUnit;
        } catch (JSONException e){
            //ignore
        }
    }
}
