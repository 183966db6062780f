/*
 * Stores a bass effect's frequency, gain and width type parsed from JSON, keeping the unit strings
 * alongside. A Context turns its name into a localized label; without one, getTitle supplies the
 * fixed English name.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BassLayer extends Layer {

    private int mBassFrequency;
    private String mBassFrequencyUnit;
    private int mBassGain;
    private String mGainUnit;
    private String mWidthType;

    public int getBassFrequency() {
        return mBassFrequency;
    }

    public int getBassGain() {
        return mBassGain;
    }

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_bass);
        }
    }

    @Override
    public String getTitle() {
        return "Bass";
    }

    public String getWidthType() {
        return mWidthType;
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        // All five values are read into locals first and assigned only after every read succeeds,
        // so one missing key leaves every field unchanged rather than half-filled.
        try {
            String lGainUnit = object.getString("bass_gain_unit");
            String lFrequencyUnit = object.getString("bass_frequency_unit");
            String lWidthType = object.getString("width_type");

            // getInt accepts any number and drops the fraction, so a stored 100.9 becomes 100.
            int lFrequency = object.getInt("bass_frequency");
            int lGain = object.getInt("bass_gain");

            mBassFrequency = lFrequency;
            mBassFrequencyUnit = lFrequencyUnit;
            mBassGain = lGain;
            mGainUnit = lGainUnit;
            mWidthType = lWidthType;
        } catch (JSONException e){
            //ignore
        }
    }
}
