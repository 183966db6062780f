/*
 * Color resource id constants used to look up the audio cutter's colors by name.
 */
package com.galvolix.audiocutter;

public abstract class R$color {
    public static final int audcut_grid_line = 2131099683;
    public static final int audcut_playback_indicator = 2131099684;
    public static final int audcut_selection_border = 2131099685;
    public static final int audcut_timecode = 2131099688;
    public static final int audcut_timecode_shadow = 2131099689;
    public static final int audcut_waveform_selected = 2131099691;
    public static final int audcut_waveform_unselected = 2131099692;
    /**
     * Each value is a resource id, not a color; it has to be resolved through the resources before
     * drawing.
     */
    public static final int audcut_waveform_unselected_bkgnd_overlay = 2131099693;
}
