/*
 * Integer view identifiers for this package, used with findViewById to reach widgets in an
 * inflated layout. As static final int constants they are inlined into every class that references
 * them, so a changed value reaches those classes only after they are recompiled. The numbers must
 * match the resource table built with the app.
 */
package com.galvolix.audiovideoconfig;

public abstract class R$id {
    public static final int audio_bitrate_settings = 2131296383;
    public static final int audio_bitrate_spinner = 2131296384;
    public static final int audio_bitrate_txt = 2131296385;
    public static final int audio_channels_spinner = 2131296386;
    public static final int audio_check = 2131296387;
    public static final int audio_check_toggle = 2131296388;
    public static final int audio_codec_spinner = 2131296389;
    public static final int audio_quality_hint = 2131296392;
    public static final int audio_settings = 2131296393;
    public static final int bit_depth_container = 2131296420;
    public static final int bit_depth_spinner = 2131296421;
    public static final int bitrate_mode_radio_group = 2131296422;
    public static final int cancel_action = 2131296452;
    public static final int cbr_mode_radio = 2131296454;
    public static final int done_action = 2131296526;
    public static final int done_divider = 2131296527;
    public static final int edit_action = 2131296546;
    public static final int edit_divider = 2131296547;
    public static final int frame_rate_settings = 2131296608;
    public static final int frame_size_spinner = 2131296609;
    public static final int lossy_bitrate_settings = 2131296668;
    public static final int sample_rate_spinner = 2131296838;
    /**
     * AVCToolBarActivity.setContentView looks this id up and needs it to resolve to a Toolbar in
     * whatever layout a subclass sets.
     */
    public static final int toolbar = 2131296977;
    public static final int txt_audio_bit_depth_value = 2131297005;
    public static final int txt_audio_bitrate_mode_value = 2131297006;
    public static final int txt_audio_bitrate_value = 2131297007;
    public static final int txt_audio_channels_value = 2131297008;
    public static final int txt_audio_codec_value = 2131297009;
    public static final int txt_audio_sample_rate_value = 2131297010;
    public static final int txt_frame_size_value = 2131297012;
    public static final int txt_video_codec_value = 2131297016;
    public static final int txt_video_format_value = 2131297017;
    public static final int txt_video_frame_rate_value = 2131297018;
    public static final int txt_video_quality_value = 2131297019;
    public static final int txt_video_rotation_value = 2131297020;
    public static final int vbr_mode_radio = 2131297026;
    public static final int video_check = 2131297028;
    public static final int video_codec_spinner = 2131297029;
    public static final int video_format_spinner = 2131297031;
    public static final int video_frame_rate_edit = 2131297033;
    public static final int video_quality_config = 2131297035;
    public static final int video_quality_spinner = 2131297036;
    public static final int video_rotation_spinner = 2131297037;
    public static final int video_settings = 2131297038;
}
