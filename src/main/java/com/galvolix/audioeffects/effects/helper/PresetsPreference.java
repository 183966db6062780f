/*
 * Keeps user presets for every effect type in one SharedPreferences string under key "effects".
 * That string holds a JSON object mapping each effect type to an array of {"preset_name", "data"}
 * objects. Every method parses the whole string, and each write rebuilds it and commits it
 * synchronously. Reads give an empty list or null when the storage is missing, empty or malformed.
 * Writes return false when the arguments are empty, when nothing changed, or when the commit
 * fails.
 */
package com.galvolix.audioeffects.effects.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetsPreference {
    private static PresetsPreference sInstance;
    private SharedPreferences mPref;

    private PresetsPreference(Context context) {
        this.mPref = context.getSharedPreferences(context.getPackageName() + ".PrefPresets", Context.MODE_PRIVATE);
    }

    /**
     * Caches one instance, created with the first context passed; later calls ignore their
     * context.
     */
    public static PresetsPreference from(Context context) {
        if (sInstance == null) {
            sInstance = new PresetsPreference(context);
        }
        return sInstance;
    }

    public List getPresetsNameFor(String effectType) {
        if (TextUtils.isEmpty(effectType)) {
            return Collections.emptyList();
        }
        if (!this.mPref.contains("effects")) {
            return Collections.emptyList();
        }
        List names = new ArrayList();
        String string = this.mPref.getString("effects", "");
        JSONArray presets;
        try {
            // A type with no array throws here, and that is reported as an empty list.
            presets = new JSONObject(string).getJSONArray(effectType);
            int i = 0;
            while (i < presets.length()) {
                JSONObject preset = presets.optJSONObject(i);
                if (preset != null) {
                    try {
                        // An entry without a name is skipped and logged, and the remaining names
                        // are still collected.
                        names.add(preset.getString("preset_name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
            return names;
        } catch (JSONException e) {
            return Collections.emptyList();
        }
    }

    public JSONObject getDataForPreset(String presetName, String effectType) {
        if (TextUtils.isEmpty(effectType) || TextUtils.isEmpty(presetName)) {
            return null;
        }
        // When "effects" is absent, the default "" cannot be parsed as a JSON object. The
        // exception is caught and the method returns null.
        String string = this.mPref.getString("effects", "");
        JSONArray presets;
        try {
            JSONObject preset;
            presets = new JSONObject(string).getJSONArray(effectType);
            for (int i = 0; i < presets.length(); i++) {
                preset = presets.optJSONObject(i);
                // The first entry with a matching name is returned. It is the whole entry, with
                // the values nested under "data".
                if (preset != null && TextUtils.equals(preset.optString("preset_name"), presetName)) {
                    return preset;
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * The argument order is name then type, the reverse of deletePreset and savePreset.
     */
    public boolean checkPresetExist(String presetName, String effectType) {
        return getDataForPreset(presetName, effectType) != null;
    }

    public boolean deletePreset(String effectType, String presetName) {
        if (TextUtils.isEmpty(effectType) || TextUtils.isEmpty(presetName)) {
            return false;
        }
        if (this.mPref.contains("effects")) {
            String string = this.mPref.getString("effects", "");
            try {
                JSONObject effects = new JSONObject(string);
                JSONArray oldPresets = effects.getJSONArray(effectType);
                JSONArray newPresets = new JSONArray();
                for (int i = 0; i < oldPresets.length(); i++) {
                    JSONObject preset = oldPresets.optJSONObject(i);
                    // Null slots are dropped along with the matching entries, so they also count
                    // toward the change in length.
                    if (!(preset == null || TextUtils.equals(preset.optString("preset_name"), presetName))) {
                        newPresets.put(preset);
                    }
                }
                // Putting null removes the effect entry once it has no presets left.
                effects.put(effectType, newPresets.length() == 0 ? null : newPresets);
                // Returns true only when at least one entry was dropped and the commit succeeded.
                // If the lengths are equal, the method returns false and nothing is written.
                return (newPresets.length() == oldPresets.length() || !this.mPref.edit().putString("effects", effects.toString()).commit()) ? false : true;
            } catch (JSONException e) {
            }
        } else {
            return false;
        }
        return false;
    }

    public boolean savePreset(String effectType, String presetName, JSONObject values) {
        return savePreset(effectType, Collections.singletonMap(presetName, values));
    }

    /**
     * Returns false for an empty type or a null or empty map, without reading or writing storage.
     */
    public boolean savePreset(String effectType, Map presets) {
        if (TextUtils.isEmpty(effectType) || presets == null || presets.isEmpty()) {
            return false;
        }
        String string = this.mPref.getString("effects", "");
        JSONObject effects;
        try {
            effects = new JSONObject(string);
        } catch (JSONException e) {
            // Storage that cannot be parsed is replaced by a new object, so this save discards
            // everything it held.
            effects = new JSONObject();
        }
        JSONArray oldPresets;
        try {
            oldPresets = effects.getJSONArray(effectType);
        } catch (JSONException e) {
            oldPresets = new JSONArray();
        }
        JSONArray newPresets = new JSONArray();
        // Copies the stored presets except those with a name being saved, so saving an existing
        // name replaces it and moves it to the end.
        for (int i = 0; i < oldPresets.length(); i++) {
            JSONObject preset = oldPresets.optJSONObject(i);
            if (!(preset == null || presets.containsKey(preset.optString("preset_name")))) {
                newPresets.put(preset);
            }
        }
        // New entries are appended after the kept ones. Each value is stored as given under
        // "data", next to its name.
        for (String presetName : (Set<String>) presets.keySet()) {
            JSONObject preset = new JSONObject();
            try {
                preset.put("preset_name", presetName);
                preset.put("data", presets.get(presetName));
                newPresets.put(preset);
            } catch (JSONException e) {
                return false;
            }
        }
        try {
            effects.put(effectType, newPresets);
        } catch (JSONException e) {
            return false;
        }
        // The result is the commit result, so false also covers a failed write.
        return this.mPref.edit().putString("effects", effects.toString()).commit();
    }
}
