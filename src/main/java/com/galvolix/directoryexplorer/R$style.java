/*
 * DsdTheme is the fallback dialog theme when show receives zero.
 */
package com.galvolix.directoryexplorer;

public abstract class R$style {
    public static final int DsdTheme = 2131951914;
}
