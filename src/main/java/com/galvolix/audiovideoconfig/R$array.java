/*
 * Array resource identifier, inlined as a constant wherever it is referenced.
 */
package com.galvolix.audiovideoconfig;

public abstract class R$array {
    public static final int avc_quality_modes = 2130903040;
}
