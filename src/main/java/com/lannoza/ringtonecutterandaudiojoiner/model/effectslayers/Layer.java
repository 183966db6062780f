/*
 * Base type of the audio effect layers and the factory that builds them from a string id plus
 * JSON. createFrom maps the id to a LayerType, creates the matching subclass, sets the enabled
 * flag and type, and then lets the subclass read its own fields in parseInfoFrom. Subclasses
 * supply a fixed title and a Context-based display name.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public abstract class Layer {

    /**
     * Starts true, but createFrom always overwrites it from the JSON.
     */
    private boolean mEnabled = true;

    private LayerType mType = Layer.LayerType.UNKNOWN;

    /**
     * Returns null when the JSON is null or when the id maps to no subclass; an empty or
     * unrecognized id gives UNKNOWN, which matches no case.
     */
    public static Layer createFrom(String id, JSONObject object) {
        if (object == null) {
            return null;
        }
        Layer layer = null;
        Layer.LayerType type = getTypeFromString(id);
        switch (type) {
            case TRIM:
                layer = new TrimLayer();
                break;
            case FADE:
                layer = new FadeLayer();
                break;
            case DELAY:
                layer = new DelayLayer();
                break;
            case SPEED:
                layer = new SpeedLayer();
                break;
            case AMPLIFY:
                layer = new AmplifyLayer();
                break;
            case EQUALIZE:
                layer = new EqualizeLayer();
                break;
            case ECHO:
                layer = new EchoLayer();
                break;
            case CHORUS:
                layer = new ChorusLayer();
                break;
            case FLANGER:
                layer = new FlangerLayer();
                break;
            case BASS:
                layer = new BassLayer();
                break;
            case TREBLE:
                layer = new TrebleLayer();
                break;
            case EARWAX:
                layer = new EarwaxLayer();
                break;
            case PITCH:
                layer = new PitchLayer();
                break;
        }
        if (layer != null) {
            // optBoolean yields false when "enabled" is absent or cannot be read as a boolean, so
            // a layer built here is disabled unless the JSON says otherwise.
            boolean enabled = object.optBoolean("enabled");
            layer.setEnabled(enabled);

            layer.setType(type);

            // Runs last, after type and enabled are set, so a subclass whose parse fails partway
            // still returns a layer carrying those two values.
            layer.parseInfoFrom(object);
        }
        return layer;
    }

    public static Layer.LayerType getTypeFromString(String id) {
        // Null and empty ids both map to UNKNOWN here, before any call on the string.
        if (TextUtils.isEmpty(id)) {
            return Layer.LayerType.UNKNOWN;
        }
        // Lower-casing and trimming let " Echo " match "echo".
        id = id.toLowerCase().trim();
        switch (id){
            case "trim":
                return Layer.LayerType.TRIM;
            case "fade":
                return Layer.LayerType.FADE;
            case "delay":
                return Layer.LayerType.DELAY;
            case "speed":
                return Layer.LayerType.SPEED;
            case "amplify":
                return Layer.LayerType.AMPLIFY;
            case "equalize":
                return Layer.LayerType.EQUALIZE;
            case "echo":
                return Layer.LayerType.ECHO;
            case "chorus":
                return Layer.LayerType.CHORUS;
            case "flanger":
                return Layer.LayerType.FLANGER;
            case "bass":
                return Layer.LayerType.BASS;
            case "treble":
                return Layer.LayerType.TREBLE;
            case "earwax":
                return Layer.LayerType.EARWAX;
            case "pitch":
                return Layer.LayerType.PITCH;
        }

        return Layer.LayerType.UNKNOWN;
    }

    /**
     * With a null Context, every subclass here falls back to getTitle.
     */
    public abstract String getDisplayName(Context context);

    public abstract String getTitle();

    public Layer.LayerType getType() {
        return mType;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    protected abstract void parseInfoFrom(JSONObject object);

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setType(Layer.LayerType type) {
        mType = type;
    }

    /**
     * The kinds of audio effect layers.
     */
    public enum LayerType {
        UNKNOWN,
        TRIM,
        FADE,
        DELAY,
        SPEED,
        AMPLIFY,
        EQUALIZE,
        ECHO,
        CHORUS,
        FLANGER,
        BASS,
        PITCH,
        TREBLE,
        EARWAX
    }
}
