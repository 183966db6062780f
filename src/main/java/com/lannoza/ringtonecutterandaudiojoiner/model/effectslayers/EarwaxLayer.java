/*
 * A layer with only a name: parseInfoFrom reads nothing, so the enabled flag and type set by
 * Layer.createFrom are its whole state.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONObject;

//The Earwax layer doesn't have any properties;
public class EarwaxLayer extends Layer{

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_earwax);
        }
    }

    @Override
    public String getTitle() {
        return "Earwax";
    }

    /**
     * Empty body, so the call from createFrom has no effect for this type.
     */
    @Override
    protected void parseInfoFrom(JSONObject object) {
    }
}
