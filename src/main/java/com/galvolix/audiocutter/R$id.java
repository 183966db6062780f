/*
 * View id constants for the audio cutter screens. Each value is passed to a view lookup to find
 * the matching widget in an inflated layout, and no two values are equal.
 */
package com.galvolix.audiocutter;

public abstract class R$id {
    /**
     * The whole list is alphabetical and the values rise with it, but not in consecutive steps, so
     * a new id cannot be assumed to be the next integer.
     */
    public static final int audcut_audio_converter_dialog_title = 2131296357;
    public static final int audcut_btn_cancel = 2131296359;
    public static final int audcut_btn_close = 2131296360;
    public static final int audcut_btn_reset = 2131296361;
    public static final int audcut_btn_save = 2131296362;
    public static final int audcut_cancel = 2131296363;
    public static final int audcut_endtext = 2131296364;
    public static final int audcut_endtext_content = 2131296365;
    public static final int audcut_ffwd = 2131296366;
    public static final int audcut_filename = 2131296367;
    public static final int audcut_info = 2131296368;
    public static final int audcut_play = 2131296369;
    public static final int audcut_progress = 2131296370;
    public static final int audcut_progress_bar = 2131296371;
    public static final int audcut_progress_container = 2131296372;
    public static final int audcut_rew = 2131296373;
    public static final int audcut_ringtone_type = 2131296374;
    public static final int audcut_save = 2131296375;
    public static final int audcut_starttext = 2131296376;
    public static final int audcut_starttext_content = 2131296377;
    public static final int audcut_tv_process_failed = 2131296380;
    public static final int audcut_zoomin = 2131296381;
    public static final int audcut_zoomout = 2131296382;
    public static final int btn_cancel = 2131296437;
    public static final int btn_ok = 2131296443;
    public static final int endmarker = 2131296558;
    /**
     * hh_value, mm_value and ss_value are three separate ids with values that are not adjacent, so
     * no one of them can be derived from another.
     */
    public static final int hh_value = 2131296622;
    public static final int mm_value = 2131296705;
    public static final int ss_value = 2131296913;
    public static final int startmarker = 2131296921;
    public static final int waveform = 2131297069;
}
