/*
 * Holds a pitch effect's pitch value and main frequency from JSON, with a frequency unit string,
 * and exposes both numbers without conversion.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PitchLayer extends Layer{
    private float mMainFrequency;
    private float mPitchFrequency;
    private String mFreqUnit;

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_pitch);
        }
    }

    /**
     * Returned as parsed; the unit in mFreqUnit is not applied.
     */
    public float getMainFrequency() {
        return mMainFrequency;
    }

    public float getPitchFrequency() {
        return mPitchFrequency;
    }

    @Override
    public String getTitle() {
        return "Pitch";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            // The "pitch" key fills mPitchFrequency and "pitch_main_frequency" fills
            // mMainFrequency. All three reads must succeed before any field changes; otherwise the
            // layer keeps its earlier values.
            float lPitchFrequency = (float) object.getDouble("pitch");
            float lMainFrequency = (float) object.getDouble("pitch_main_frequency");
            String lFreqUnit = object.getString("pitch_frequency_unit");

            mPitchFrequency = lPitchFrequency;
            mMainFrequency = lMainFrequency;
            mFreqUnit = lFreqUnit;
        } catch (JSONException e){
            //ignore
        }
    }
}
