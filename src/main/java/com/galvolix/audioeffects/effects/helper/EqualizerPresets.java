/*
 * Holds a fixed list of ten band values from 31 to 16000, eighteen named presets built once in a
 * static initializer, and a linear mapping between seek bar progress and decibel gain. The title
 * list and the map keys are the same eighteen strings, so each title from getPresetTitles finds a
 * value array in the map. The getters hand out the static arrays themselves rather than copies, so
 * a caller that writes into one changes it for every later caller.
 */
package com.galvolix.audioeffects.effects.helper;

import java.util.HashMap;
import java.util.Map;

public abstract class EqualizerPresets {
    /**
     * Ten values in ascending order; getBandCount returns this length, 10.
     */
    private static final Float[] BANDS = new Float[]{Float.valueOf(31.0f), Float.valueOf(63.0f), Float.valueOf(125.0f), Float.valueOf(250.0f), Float.valueOf(500.0f), Float.valueOf(1000.0f), Float.valueOf(2000.0f), Float.valueOf(4000.0f), Float.valueOf(8000.0f), Float.valueOf(16000.0f)};
    /**
     * Raw map from title to Float array, filled only by the static block below. getBandValuesFor
     * casts each value back to Float[].
     */
    private static final Map PRESETS = new HashMap();
    /**
     * The order here is the order getPresetTitles returns. Each entry must match a key put into
     * PRESETS below, or getBandValuesFor returns null for it.
     */
    private static final String[] PRESETS_TITLES = new String[]{"Flat", "Classical", "Club", "Dance", "Full Bass", "Full Bass and Treble", "Full Treble", "Headphones", "Large Hall", "Live", "Party", "Pop", "Reggae", "Rock", "Ska", "Soft", "Soft Rock", "Techno"};

    static {
        // Each preset array holds eleven values, one more than BANDS has entries. values is
        // pointed at a fresh array before each put, so no two presets share an array.
        Float[] values = new Float[]{Float.valueOf(12.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)};
        PRESETS.put("Flat", values);
        values = new Float[]{Float.valueOf(12.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(-7.2f), Float.valueOf(-7.2f), Float.valueOf(-7.2f), Float.valueOf(-9.6f)};
        PRESETS.put("Classical", values);
        values = new Float[]{Float.valueOf(6.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(8.0f), Float.valueOf(5.6f), Float.valueOf(5.6f), Float.valueOf(5.6f), Float.valueOf(3.2f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)};
        PRESETS.put("Club", values);
        values = new Float[]{Float.valueOf(5.0f), Float.valueOf(9.6f), Float.valueOf(7.2f), Float.valueOf(2.4f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(-5.6f), Float.valueOf(7.2f), Float.valueOf(-7.2f), Float.valueOf(0.0f), Float.valueOf(0.0f)};
        PRESETS.put("Dance", values);
        values = new Float[]{Float.valueOf(5.0f), Float.valueOf(-8.0f), Float.valueOf(9.6f), Float.valueOf(9.6f), Float.valueOf(5.6f), Float.valueOf(1.6f), Float.valueOf(-4.0f), Float.valueOf(-8.0f), Float.valueOf(-10.3f), Float.valueOf(-11.2f), Float.valueOf(-11.2f)};
        PRESETS.put("Full Bass", values);
        values = new Float[]{Float.valueOf(4.0f), Float.valueOf(7.2f), Float.valueOf(5.6f), Float.valueOf(0.0f), Float.valueOf(-7.2f), Float.valueOf(-4.8f), Float.valueOf(1.6f), Float.valueOf(8.0f), Float.valueOf(11.2f), Float.valueOf(12.0f), Float.valueOf(12.0f)};
        PRESETS.put("Full Bass and Treble", values);
        values = new Float[]{Float.valueOf(3.0f), Float.valueOf(-9.6f), Float.valueOf(-9.6f), Float.valueOf(-9.6f), Float.valueOf(-4.0f), Float.valueOf(2.4f), Float.valueOf(11.2f), Float.valueOf(16.0f), Float.valueOf(16.0f), Float.valueOf(16.0f), Float.valueOf(16.7f)};
        PRESETS.put("Full Treble", values);
        values = new Float[]{Float.valueOf(4.0f), Float.valueOf(4.8f), Float.valueOf(11.2f), Float.valueOf(5.6f), Float.valueOf(-3.2f), Float.valueOf(-2.4f), Float.valueOf(1.6f), Float.valueOf(4.8f), Float.valueOf(9.6f), Float.valueOf(12.8f), Float.valueOf(14.4f)};
        PRESETS.put("Headphones", values);
        values = new Float[]{Float.valueOf(5.0f), Float.valueOf(10.3f), Float.valueOf(10.3f), Float.valueOf(5.6f), Float.valueOf(5.6f), Float.valueOf(0.0f), Float.valueOf(-4.8f), Float.valueOf(-4.8f), Float.valueOf(-4.8f), Float.valueOf(0.0f), Float.valueOf(0.0f)};
        PRESETS.put("Large Hall", values);
        values = new Float[]{Float.valueOf(7.0f), Float.valueOf(-4.8f), Float.valueOf(0.0f), Float.valueOf(4.0f), Float.valueOf(5.6f), Float.valueOf(5.6f), Float.valueOf(5.6f), Float.valueOf(4.0f), Float.valueOf(2.4f), Float.valueOf(2.4f), Float.valueOf(2.4f)};
        PRESETS.put("Live", values);
        values = new Float[]{Float.valueOf(6.0f), Float.valueOf(7.2f), Float.valueOf(7.2f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(7.2f), Float.valueOf(7.2f)};
        PRESETS.put("Party", values);
        values = new Float[]{Float.valueOf(6.0f), Float.valueOf(-1.6f), Float.valueOf(4.8f), Float.valueOf(7.2f), Float.valueOf(8.0f), Float.valueOf(5.6f), Float.valueOf(0.0f), Float.valueOf(-2.4f), Float.valueOf(-2.4f), Float.valueOf(-1.6f), Float.valueOf(-1.6f)};
        PRESETS.put("Pop", values);
        values = new Float[]{Float.valueOf(8.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(-5.6f), Float.valueOf(0.0f), Float.valueOf(6.4f), Float.valueOf(6.4f), Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)};
        PRESETS.put("Reggae", values);
        values = new Float[]{Float.valueOf(5.0f), Float.valueOf(8.0f), Float.valueOf(4.8f), Float.valueOf(-5.6f), Float.valueOf(-8.0f), Float.valueOf(-3.2f), Float.valueOf(4.0f), Float.valueOf(8.8f), Float.valueOf(11.2f), Float.valueOf(11.2f), Float.valueOf(11.2f)};
        PRESETS.put("Rock", values);
        values = new Float[]{Float.valueOf(6.0f), Float.valueOf(-2.4f), Float.valueOf(-4.8f), Float.valueOf(-4.0f), Float.valueOf(0.0f), Float.valueOf(4.0f), Float.valueOf(5.6f), Float.valueOf(8.8f), Float.valueOf(9.6f), Float.valueOf(11.2f), Float.valueOf(9.6f)};
        PRESETS.put("Ska", values);
        values = new Float[]{Float.valueOf(5.0f), Float.valueOf(4.8f), Float.valueOf(1.6f), Float.valueOf(0.0f), Float.valueOf(-2.4f), Float.valueOf(0.0f), Float.valueOf(4.0f), Float.valueOf(8.0f), Float.valueOf(9.6f), Float.valueOf(11.2f), Float.valueOf(12.0f)};
        PRESETS.put("Soft", values);
        values = new Float[]{Float.valueOf(7.0f), Float.valueOf(4.0f), Float.valueOf(4.0f), Float.valueOf(2.4f), Float.valueOf(0.0f), Float.valueOf(-4.0f), Float.valueOf(-5.6f), Float.valueOf(-3.2f), Float.valueOf(0.0f), Float.valueOf(2.4f), Float.valueOf(8.8f)};
        PRESETS.put("Soft Rock", values);
        values = new Float[]{Float.valueOf(5.0f), Float.valueOf(8.0f), Float.valueOf(5.6f), Float.valueOf(0.0f), Float.valueOf(-5.6f), Float.valueOf(-4.8f), Float.valueOf(0.0f), Float.valueOf(8.0f), Float.valueOf(9.6f), Float.valueOf(9.6f), Float.valueOf(8.8f)};
        PRESETS.put("Techno", values);
    }

    /**
     * The returned array is the field itself, in display order.
     */
    public static String[] getPresetTitles() {
        return PRESETS_TITLES;
    }

    public static Float[] getBands() {
        return BANDS;
    }

    /**
     * Gives 10, the length of BANDS, not the eleven-value length of a preset array.
     */
    public static int getBandCount() {
        return BANDS.length;
    }

    /**
     * Returns null for any title not put in the static block, including a different letter case
     * such as "flat", because HashMap lookup matches keys exactly.
     */
    public static Float[] getBandValuesFor(String presetTitle) {
        return (Float[]) PRESETS.get(presetTitle);
    }

    /**
     * 0.1 dB per step, starting at -20 dB: progress 0 gives -20.0, 200 gives 0.0 and 400 gives
     * 20.0.
     */
    public static float progressTodB(int progress) {
        return ((float) progress) / 10.0f + -20.0f;
    }

    /**
     * Inverse of progressTodB. The int cast truncates toward zero rather than rounding, so 5.0 dB
     * gives (25.0 × 10) = 250, and 5.05 dB also gives 250.
     */
    public static int dBToProgress(float gain) {
        return (int) ((gain - -20.0f) * 10.0f);
    }
}
