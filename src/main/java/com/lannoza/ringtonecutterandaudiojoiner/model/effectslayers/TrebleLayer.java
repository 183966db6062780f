/*
 * Treble counterpart of the bass layer: an integer frequency and gain plus a width type from JSON,
 * with units kept as strings, and a localized or fixed name.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TrebleLayer extends Layer{

    private int mTrebleFrequency;
    private String mTrebleFrequencyUnit;
    private int mTrebleGain;
    private String mGainUnit;
    private String mWidthType;

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_treble);
        }
    }

    @Override
    public String getTitle() {
        return "Treble";
    }

    public int getTrebleFrequency() {
        return mTrebleFrequency;
    }

    public int getTrebleGain() {
        return mTrebleGain;
    }

    /**
     * Null until a parse succeeds.
     */
    public String getWidthType() {
        return mWidthType;
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            // All five reads precede the assignments, so a missing key such as "width_type" leaves
            // every field unchanged.
            String lTrebleFrqUnit = object.getString("treble_frequency_unit");
            String lGainUnit = object.getString("treble_gain_unit");
            String lWidthType = object.getString("width_type");

            // getInt drops fractions, so a frequency of 3000.5 is stored as 3000.
            int lTrebleFrq = object.getInt("treble_frequency");
            int lTrebleGain = object.getInt("treble_gain");

            mTrebleFrequency = lTrebleFrq;
            mTrebleFrequencyUnit = lTrebleFrqUnit;
            mTrebleGain = lTrebleGain;
            mGainUnit = lGainUnit;
            mWidthType = lWidthType;
        } catch (JSONException e){
            //ignore
        }
    }
}
