/*
 * Colour identifier that ExplorerDialog resolves to tint its folder-name input.
 */
package com.galvolix.directoryexplorer;

public abstract class R$color {
    public static final int dsd_ColorAccent = 2131099805;
}
