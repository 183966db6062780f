/*
 * String resource identifiers for this package, resolved with getString or passed wherever a
 * Context accepts a string id. The values are inlined into referencing classes and must match the
 * app's resource table.
 */
package com.galvolix.audiovideoconfig;

public abstract class R$string {
    public static final int avc_audio_bitrate = 2131886244;
    public static final int avc_audio_quality = 2131886247;
    public static final int avc_audio_quality_hint = 2131886248;
    public static final int avc_audio_settings = 2131886249;
    public static final int avc_current = 2131886253;
    public static final int avc_edit_audio_settings_title = 2131886256;
    public static final int avc_edit_video_settings_title = 2131886257;
    public static final int avc_format_rotation = 2131886258;
    public static final int avc_frame_rate_hint = 2131886261;
    public static final int avc_invalid_media_type_format = 2131886263;
    public static final int avc_main_frame_size = 2131886265;
    public static final int avc_no_change = 2131886266;
    public static final int avc_no_rotation = 2131886267;
    public static final int avc_save = 2131886273;
    /**
     * AVCToolBarActivity titles its toolbar with this string on every setContentView.
     */
    public static final int avc_title = 2131886274;
    public static final int avc_video_settings = 2131886281;
}
