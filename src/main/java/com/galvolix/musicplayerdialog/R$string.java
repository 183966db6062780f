/*
 * String resource ids MusicPlayer uses for the error message, the chooser title and the two
 * storage-permission prompts.
 */
package com.galvolix.musicplayerdialog;

public abstract class R$string {
    public static final int mp_error_playing_music_message = 2131886457;
    public static final int mp_open_with = 2131886459;
    public static final int mp_permission_storage_perm_deny = 2131886460;
    public static final int mp_permission_storage_relational = 2131886461;
}
