/*
 * Layout resource id that MusicPlayer inflates as the player dialog's content.
 */
package com.galvolix.musicplayerdialog;

public abstract class R$layout {
    public static final int mp_player_dialog = 2131492996;
}
