/*
 * Holds one amplification amount read from a layer's JSON. The layer is named by a localized
 * string when given a Context, or by its fixed title otherwise, and Layer.createFrom fills it
 * through parseInfoFrom.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplifyLayer extends Layer{

    private float mAmplify;
    private String mAmplifyUnit;

    public float getAmplify() {
        return mAmplify;
    }

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_amplifier);
        }
    }

    @Override
    public String getTitle() {
        return "Amplify";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            // Both keys are read before either field is set, so a missing or non-numeric key
            // leaves the layer at its earlier values: zero and null on a fresh one.
            float lAmplify = (float) object.getDouble("amplify");
            String lUnit = object.getString("amplify_unit");

            mAmplify = lAmplify;
            mAmplifyUnit = lUnit;
        } catch (JSONException e){
            //ignore
        }
    }
}
