/*
 * Layout resource ids for the cutter's converter screen, editor, save dialog and time-setting
 * dialog; the four values are consecutive.
 */
package com.galvolix.audiocutter;

public abstract class R$layout {
    public static final int aud_cut_activity_cutter_audio_converter = 2131492920;
    public static final int aud_cut_editor = 2131492921;
    public static final int aud_cut_file_save = 2131492922;
    public static final int aud_trim_set_time = 2131492923;
}
