/*
 * Resource ids for the two icons named play and pause.
 */
package com.galvolix.audiocutter;

public abstract class R$drawable {
    public static final int aud_cut_ic_pause = 2131230846;
    public static final int aud_cut_ic_play = 2131230847;
}
