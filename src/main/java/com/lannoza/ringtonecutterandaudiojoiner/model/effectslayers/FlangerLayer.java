/*
 * Stores a flanger effect's settings from JSON: delay, depth and rate as floats; feedback, mix and
 * phase as integers; and strings for units, interpolation and shape. Only the delay is
 * unit-converted on read; the other getters return the stored numbers directly.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FlangerLayer extends Layer{

    private String mDelayUnit;
    private String mFeedbackUnit;
    private String mInterpolation;
    private String mRateUnit;
    private String mShape;

    private float mDelay;
    private float mDepth;
    private float mRate;

    private int mFeedback;
    private int mMix;
    private int mPhase;


    /**
     * Scales by 1000 only for the unit "seconds", ignoring case, so 0.002 seconds gives 2; any
     * other unit is returned as stored.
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
            return context.getString(R.string.audeffect_flanger);
        }
    }

    /**
     * Returned as parsed; the unit string read with it is kept in mFeedbackUnit and not applied
     * here.
     */
    public int getFeedback() {
        return mFeedback;
    }

    public int getMix() {
        return mMix;
    }

    public int getPhase() {
        return mPhase;
    }

    public float getRate() {
        return mRate;
    }

    @Override
    public String getTitle() {
        return "Flanger";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            String lDelayUnit = object.getString("delay_unit");
            String lRateUnit = object.getString("rate_unit");
            String lFeedbackUnit = object.getString("feedback_unit");
            String lInterpolation = object.getString("interp");
            String lShape = object.getString("shape");

            float lDelay = (float) object.getDouble("delay");
            float lDepth = (float) object.getDouble("depth");
            // Feedback, mix and phase use getInt, which drops any fraction, so 50.5 becomes 50.
            int lFeedback = object.getInt("feedback");
            int lMix = object.getInt("mix");
            float lRate = (float) object.getDouble("rate");
            int lPhase = object.getInt("phase");


            // Assignment starts only after all eleven reads succeed, so a missing key such as
            // "interp" leaves every field unchanged.
            mDelayUnit = lDelayUnit;
            mRateUnit = lRateUnit;
            mFeedbackUnit = lFeedbackUnit;
            mInterpolation = lInterpolation;
            mShape = lShape;

            mRate = lRate;
            mDelay = lDelay;
            mDepth = lDepth;


            mFeedback = lFeedback;
            mMix = lMix;
            mPhase = lPhase;
        } catch (JSONException e){
            //ignore
        }
    }
}
