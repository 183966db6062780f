/*
 * String resource ids for the cutter's dialog titles, button labels, error messages and ringtone
 * type names. Each value is resolved to text through the app resources and is not itself the text.
 */
package com.galvolix.audiocutter;

public abstract class R$string {
    public static final int audcut_alert_ok_button = 2131886118;
    public static final int audcut_alert_title_failure = 2131886119;
    public static final int audcut_alert_title_success = 2131886120;
    public static final int audcut_end_marker = 2131886126;
    public static final int audcut_end_time = 2131886127;
    public static final int audcut_file_not_exist = 2131886129;
    public static final int audcut_file_save_title = 2131886132;
    public static final int audcut_no_space_error = 2131886134;
    public static final int audcut_no_unique_filename = 2131886135;
    public static final int audcut_permission_storage_perm_deny = 2131886137;
    public static final int audcut_permission_storage_relational = 2131886138;
    /**
     * audcut_play and audcut_stop are separate ids, so switching a label between the two states
     * means switching between these two values.
     */
    public static final int audcut_play = 2131886139;
    public static final int audcut_play_error = 2131886140;
    public static final int audcut_progress_dialog_loading = 2131886143;
    public static final int audcut_progress_dialog_saving = 2131886144;
    public static final int audcut_read_error = 2131886145;
    public static final int audcut_record_error = 2131886146;
    public static final int audcut_set_time_dialog_title = 2131886150;
    public static final int audcut_start_marker = 2131886151;
    public static final int audcut_start_time = 2131886152;
    public static final int audcut_stop = 2131886153;
    public static final int audcut_storage_permission_not_granted = 2131886154;
    public static final int audcut_time_seconds = 2131886155;
    public static final int audcut_too_small_error = 2131886156;
    /**
     * The four audcut_type_ ids have consecutive values, but nothing here ties that order to any
     * index, so each one is looked up by its own constant.
     */
    public static final int audcut_type_alarm = 2131886157;
    public static final int audcut_type_music = 2131886158;
    public static final int audcut_type_notification = 2131886159;
    public static final int audcut_type_ringtone = 2131886160;
    public static final int audcut_write_error = 2131886163;
}
