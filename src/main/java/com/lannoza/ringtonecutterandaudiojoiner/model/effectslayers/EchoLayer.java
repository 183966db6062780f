/*
 * Holds an echo effect's delay and decay from JSON, with the delay's unit string. It gives the
 * delay in milliseconds or seconds by checking that unit on every call.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EchoLayer extends Layer {

    private float mDecay;
    private float mDelay;
    private String mDelayUnit;

    public float getDecay() {
        return mDecay;
    }

    /**
     * Only "seconds", ignoring case, is multiplied by 1000; any other unit is taken as
     * milliseconds, so 0.3 seconds gives 300.
     */
    public float getDelayInMs() {
        if("seconds".equalsIgnoreCase(mDelayUnit)){
            return mDelay * 1000;
        }
        return mDelay;
    }

    /**
     * The reverse conversion: a millisecond value of 300 gives 0.3, while a value in seconds
     * passes through unchanged.
     */
    public float getDelayInSeconds() {
        if("seconds".equalsIgnoreCase(mDelayUnit)){
            return mDelay;
        }
        return mDelay / 1000;
    }

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_echo);
        }
    }

    @Override
    public String getTitle() {
        return "Echo";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            // Nothing is assigned until all three reads succeed, so a missing key keeps the
            // earlier values.
            float lDelay = (float) object.getDouble("delay");
            float lDecay = (float) object.getDouble("decay");

            String lDelayUnit = object.getString("delay_unit");

            mDelay = lDelay;
            mDecay = lDecay;

            mDelayUnit = lDelayUnit;
        } catch (JSONException e){
            //ignore
        }
    }
}
