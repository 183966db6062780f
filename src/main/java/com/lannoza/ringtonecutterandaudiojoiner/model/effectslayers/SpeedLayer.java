/*
 * Holds a single integer speed and its unit string from JSON; the speed getter returns the number
 * unconverted.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedLayer extends Layer{

    private int mSpeed;
    private String mSpeedUnit;

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_speed);
        }
    }

    /**
     * Zero on a fresh layer or when parsing did not complete.
     */
    public int getSpeed() {
        return mSpeed;
    }

    @Override
    public String getTitle() {
        return "Speed";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            // getInt truncates a fractional speed, so 1.5 becomes 1, and neither field is set
            // unless both keys are read.
            int lSpeed = object.getInt("speed");
            String lUnit = object.getString("speed_unit");

            mSpeed = lSpeed;
            mSpeedUnit = lUnit;
        } catch (JSONException e){
            //ignore
        }
    }
}
