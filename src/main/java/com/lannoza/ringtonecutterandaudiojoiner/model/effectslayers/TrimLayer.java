/*
 * Describes a trim range as start and end positions in milliseconds plus an optional path string,
 * read from JSON; the duration is derived from the two positions.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;

import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TrimLayer extends Layer{

    private long mStart = 0;
    private long mEnd = 0;
    private String mTrimPath;

    @Override
    public String getDisplayName(Context context) {
        if(context==null){
            return getTitle();
        } else {
            return context.getString(R.string.audeffect_trim);
        }
    }

    /**
     * Computed directly as end minus start, so start 1000 and end 4500 give 3500, and an end
     * before the start gives a negative value.
     */
    public long getDurationInMs() {
        return mEnd - mStart;
    }

    public long getEndPosInMs() {
        return mEnd;
    }

    public long getStartPosInMs() {
        return mStart;
    }

    @Override
    public String getTitle() {
        return "Trim";
    }

    public String getTrimPath() {
        return mTrimPath;
    }

    @Override
    protected void parseInfoFrom(JSONObject object) {
        try {
            //in ms
            long lStart = object.getLong("start");
            //in ms
            long lEnd = object.getLong("end");
            // optString does not throw when "trimPath" is absent, so only the start and end keys
            // can stop the assignments.
            String lTrimPath = object.optString("trimPath");

            mStart = lStart;
            mEnd = lEnd;
            mTrimPath = lTrimPath;
        } catch (JSONException e){
            //ignore
        }
    }
}
