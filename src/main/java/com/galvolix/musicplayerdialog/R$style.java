/*
 * Theme resource id applied to both the player dialog and its error dialog.
 */
package com.galvolix.musicplayerdialog;

public abstract class R$style {
    public static final int MpTheme = 2131951956;
}
