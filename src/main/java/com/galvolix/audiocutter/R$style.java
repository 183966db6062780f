/*
 * Style resource ids for the cutter's alert dialog theme and a dialog base theme.
 */
package com.galvolix.audiocutter;

public abstract class R$style {
    public static final int AudCutAlertTheme = 2131951629;
    public static final int Theme_AppCompat_Light_Dialog_MinWidth = 2131952189;
}
