/*
 * Layout identifiers, inlined into callers, for inflation or setContentView.
 */
package com.galvolix.audiovideoconfig;

public abstract class R$layout {
    public static final int avc_media_config = 2131492929;
    public static final int avc_spinner_item = 2131492930;
}
