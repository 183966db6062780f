/*
 * View ids that MusicPlayer.onCreateView looks up in the inflated dialog layout to reach the album
 * art, the text fields, the play control and the seek bar.
 */
package com.galvolix.musicplayerdialog;

public abstract class R$id {
    public static final int album_art = 2131296333;
    public static final int artist = 2131296349;
    public static final int play = 2131296794;
    public static final int play_icon = 2131296796;
    public static final int seek_bar = 2131296874;
    public static final int time_progress = 2131296968;
    public static final int title = 2131296971;
}
