/*
 * Parses an equalizer setting from JSON: a preset name, a preamp value, unit strings and a map
 * from band keys to gain values. Band keys are strings in JSON but are stored as Float, so callers
 * of getBands look bands up by Float.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.helper.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EqualizeLayer extends Layer{

    private String mBandUnit;
    private Map mBands;
    private String mGainUnit;
    private float mPreamp;
    private String mPreset;

    public Map getBands() {
        return mBands;
    }

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_equalizer);
        }
    }

    public float getPreamp() {
        return mPreamp;
    }

    public String getPreset() {
        return mPreset;
    }

    @Override
    public String getTitle() {
        return "Equalize";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            String lGainUnit = object.getString("gain_unit");
            String lBandUnit = object.getString("band_unit");
            String lPreset = object.getString("preset");
            float lPreamp = (float) object.getDouble("preamp");
            // Logs the preset name before the bands are read, so it is logged even when parsing
            // stops later.
            Logger.i("Preset::",lPreset);

            JSONObject lBands = object.getJSONObject("bands");
            Iterator bandsIterator = lBands.keys();
            // An empty bands object returns here before any field is set, so preset, preamp and
            // bands keep their old values, and getBands stays null on a fresh layer.
            if (!bandsIterator.hasNext()) {
                return;
            }
            Map map = new HashMap<>();
            while (bandsIterator.hasNext()) {
                String lBandID = (String) bandsIterator.next();
                float lValue = (float) lBands.getDouble(lBandID);
                // A key "60" with value 3.5 becomes the entry 60.0 to 3.5; keys go through
                // Float.parseFloat, so they must be numeric strings.
                map.put(Float.parseFloat(lBandID), lValue);
            }

            mGainUnit = lGainUnit;
            mBandUnit = lBandUnit;
            mPreamp = lPreamp;
            mBands = map;
            mPreset = lPreset;
        } catch (JSONException e){
            //ignore
        }
    }
}
