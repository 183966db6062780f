/*
 * Drawable resource ids that MusicPlayer uses for the play, pause and placeholder images.
 */
package com.galvolix.musicplayerdialog;

public abstract class R$drawable {
    public static final int mp_ic_pause = 2131231015;
    public static final int mp_ic_placeholder = 2131231016;
    public static final int mp_ic_play = 2131231017;
}
