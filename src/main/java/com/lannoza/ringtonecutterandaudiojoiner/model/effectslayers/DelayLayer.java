/*
 * Holds one delay value per channel with a shared unit string, parsed from JSON, and converts them
 * either to milliseconds per channel or to seconds as a whole array. The channel count read during
 * parsing bounds both lookups and sets the array length.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayLayer extends Layer{

    private String mDelayUnit;

    private float[] mDelays;

    private int mNumChannels;

    public int getChannelsCount() {
        return mNumChannels;
    }

    /**
     * Indices outside 0 to count minus one give 0 instead of an exception; with unit "seconds", a
     * stored 0.5 returns 500.
     */
    public float getDelayForChannelInMs(int channel) {
        if(channel >= mNumChannels || channel < 0){
            return 0;
        }
        if ("seconds".equalsIgnoreCase(mDelayUnit)) {
            return mDelays[channel] * 1000;
        }
        return mDelays[channel];
    }

    /**
     * Returns null when no channels were parsed. Otherwise it returns a new array of the same
     * length, dividing by 1000 unless the unit is "seconds", so 250 becomes 0.25.
     */
    public float[] getDelaysInSeconds() {
        if (mNumChannels <= 0) {
            return null;
        }
        float[] resultArray = new float[mNumChannels];

        int counter = 0;
        for (float delay : mDelays) {
            if ("seconds".equalsIgnoreCase(mDelayUnit)) {
                resultArray[counter++] = delay;
            } else {
                resultArray[counter++] = delay / 1000;
            }
        }

        return resultArray;
    }

    @Override
    public String getDisplayName(Context context) {
        if (context == null) {
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_delay);
        }
    }

    @Override
    public String getTitle() {
        return "Delay";
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            int lChannelsCount = object.getInt("channels_count");
            String lDelayUnit = object.getString("delay_unit");

            // The array is sized by channels_count, not by the JSON list. With a count of 2 and
            // delays [500, 250, 100], the third entry is skipped; a shorter list leaves the
            // remaining slots at 0.
            float[] lDelays = new float[lChannelsCount];
            JSONArray array = object.getJSONArray("delays");

            int i = 0;
            while (i < array.length()) {
                if (i < lChannelsCount) {
                    lDelays[i] = (float) array.getDouble(i);
                }
                i++;
            }

            mNumChannels = lChannelsCount;

            mDelayUnit = lDelayUnit;

            mDelays = lDelays;
        } catch (JSONException e) {
            //ignore
        }
    }
}
