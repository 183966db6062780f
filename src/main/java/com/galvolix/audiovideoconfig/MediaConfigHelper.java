/*
 * Normalizes audio and video conversion settings against fixed tables of supported containers,
 * codecs, sample rates, bitrates, channels, bit depths and frame sizes, and turns audio settings
 * into ffmpeg command-line options. Settings travel as a raw Map with string keys such as
 * ARG_AUDIO_FORMAT. parseJson (reached through getSettingsFromJson) or getDefaultAudioSettings
 * fill that map, and getFFmpegAudioOptionsFromSettings reads it back into flag/value pairs. Each
 * getValid* method coerces one user-entered value to a listed entry or to the format's preferred
 * default. The nested VideoSettings and AudioSettings classes hold the lookup tables, which are
 * built once at class initialization; their getters lowercase and trim the key and answer an empty
 * list or a -1 index for anything unknown.
 */
package com.galvolix.audiovideoconfig;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and being abstract it is never instantiated directly.
 */
public abstract class MediaConfigHelper {

    /**
     * Frame-rate bounds as display text, "30.0" and "1.0"; getValidVideoFrameRate uses them for
     * clamped and unparseable rates.
     */
    final static String MAX_FRAME_RATE_FORMATTED;
    final static String MIN_FRAME_RATE_FORMATTED;

    static {
        // Locale.US keeps a period as the decimal separator whatever the device locale, so the
        // text stays readable by Float.parseFloat.
        MAX_FRAME_RATE_FORMATTED = String.format(Locale.US, "%.1f", 30f);
        MIN_FRAME_RATE_FORMATTED = String.format(Locale.US, "%.1f", 1f);
    }

    /**
     * Shrinks the frame in place so its longer side is at most maxSupportedSize, keeping the
     * aspect ratio and truncating the other side toward zero. A null point, a point with a
     * non-positive side, or a frame already within the limit is left unchanged. Example with a
     * limit of 1920: 4000x2000 has ratio 2.0, so x becomes 1920 and y becomes (int)(1920 * 0.5) =
     * 960. Portrait 1000x4000 has ratio 0.25, so y becomes 1920 and x becomes 480.
     */
    public static void constraintFrameSize(Point frameSize, int maxSupportedSize) {

        if(frameSize == null)
            return;

        double aspectRatio;
        if(frameSize.x > 0 && frameSize.y > 0) {
            aspectRatio = (double) frameSize.x / (double) frameSize.y;
        }
        else
            return;


        // Both tests include 1.0, so an oversized square frame takes the first branch and both
        // sides end at the limit.
        if (aspectRatio >= 1.0 && frameSize.x > maxSupportedSize) {
            frameSize.x = maxSupportedSize;
            frameSize.y = (int) ((double) frameSize.x * (1.0 / aspectRatio));
        }
        else if (aspectRatio <= 1.0 && frameSize.y > maxSupportedSize) {
            frameSize.y = maxSupportedSize;
            frameSize.x =  (int) ((double) frameSize.y * (aspectRatio));
        }
    }

    /**
     * Formats the index into a localized format string from the app's string resources; Locale.US
     * fixes how the number is written.
     */
    public static String formatRotation(Context context, int index) {
        final String formatString = context.getString(R$string.avc_format_rotation);
        return String.format(Locale.US, formatString, index);
    }

    /**
     * Fills settings with the defaults for an output audio format and returns that same map. When
     * inSetting is given, its other entries stay and only these keys are overwritten. An empty,
     * null or unlisted format falls back to aac. For each format that passes isValidAudioFormat,
     * every preferred index looked up below exists in its table, so the get(index) calls find an
     * entry. Example for "mp3": codec libmp3lame, sample rate "44100", channel "2", lossless
     * "false", mode "cbr", bitrate "128". Example for "flac": sample rate "48000", channel "2",
     * lossless "true", bit depth "24".
     */
    public static Map getDefaultAudioSettings(String format, Map inSetting) {

        if (TextUtils.isEmpty(format))
            format = "";

        Map settings = (inSetting == null) ? new HashMap() : inSetting;

        // Lowercased and trimmed so that lookups in the lowercase-keyed tables match input such as
        // "MP3 " as well as "mp3".
        String outputFormat = format.toLowerCase().trim();

        if(!AudioSettings.isValidAudioFormat(outputFormat))
            outputFormat = "aac";

        settings.put("ARG_AUDIO_FORMAT", outputFormat);

        // wav maps to an empty codec name, so its ARG_AUDIO_CODEC is "" and
        // getFFmpegAudioOptionsFromSettings later picks a pcm_ codec from the bit depth instead.
        String codecName = AudioSettings.getFfmpegCodecStr(outputFormat);
        settings.put("ARG_AUDIO_CODEC", codecName);

        String sampleRate = (String) AudioSettings
                .getSampleRates(outputFormat)
                .get(AudioSettings.getPreferredSampleRatesIndx(outputFormat));

        // Keeps only the number, e.g. "44100 Hz" becomes "44100", the form that ffmpeg's -ar
        // takes.
        settings.put("ARG_AUDIO_SAMPLE_RATE", sampleRate.split(" ")[0]);

        String preferredChannel = (String) AudioSettings
                .getSupportedChannels(outputFormat)
                .get(AudioSettings.getPreferredAudioChannelIndx(outputFormat));

        // Turns the channel name into a count. "mono" gives "1", and anything else gives "2"; the
        // channel tables hold only "mono" and "stereo", so that other value is always "stereo".
        String channel = "mono".equalsIgnoreCase(preferredChannel) ?
                String.valueOf(1) : String.valueOf(2);

        settings.put("ARG_AUDIO_CHANNEL", channel);

        // Lossless formats get a bit depth instead of a bitrate and mode.
        if(!AudioSettings.isLosslessAudioFormat(outputFormat)) {

            settings.put("ARG_AUDIO_IS_LOOSLESS", Boolean.toString(false));

            String bitrate = (String) AudioSettings
                    .getCbr(outputFormat)
                    .get(AudioSettings.getPreferredBitrateIndx(outputFormat,"cbr"));

            settings.put("ARG_BITRATE_MODE", "cbr".toLowerCase());
            // Strips the unit, e.g. "160 kbps" becomes "160kbps" and then "160";
            // getFFmpegAudioOptionsFromSettings appends "k" again.
            settings.put("ARG_BITRATE", bitrate.replace(" ", "").replace("kbps", ""));
        }
        else {
            settings.put("ARG_AUDIO_IS_LOOSLESS", Boolean.toString(true));

            String bitDepth = (String) AudioSettings
                    .getBitDepth(outputFormat)
                    .get(AudioSettings.getPreferredBitDepthIndx(outputFormat));

            // "24 Bit" becomes "24", the form that the bit-depth switch in
            // getFFmpegAudioOptionsFromSettings expects.
            settings.put("ARG_AUDIO_BIT_DEPTH", bitDepth.split(" ")[0]);
        }

        return settings;
    }

    /**
     * Translates a settings map into ffmpeg audio options keyed by flag: "-acodec", "-ar", "-ac",
     * then one of "-b:a", "-q:a" or "-sample_fmt". A LinkedHashMap keeps the flags in insertion
     * order. Example from the mp3 defaults: -acodec libmp3lame, -ar 44100, -ac 2, -b:a 128k.
     * Example from the wav defaults with depth "24": -ar 44100, -ac 2, -acodec pcm_s24le.
     */
    public static Map getFFmpegAudioOptionsFromSettings(Map inSettings) {

        Map<String, String> options = new LinkedHashMap<>();

        String codec = (String) inSettings.get("ARG_AUDIO_CODEC");
        String audioFormat = (String) inSettings.get("ARG_AUDIO_FORMAT");
        String bitrateMode = (String) inSettings.get("ARG_BITRATE_MODE");
        String bitrate = (String) inSettings.get("ARG_BITRATE");
        String quality = (String) inSettings.get("ARG_AUDIO_QUALITY");
        String bitDepth = (String) inSettings.get("ARG_AUDIO_BIT_DEPTH");
        String sampleRate = (String) inSettings.get("ARG_AUDIO_SAMPLE_RATE");
        String channel = (String)inSettings.get("ARG_AUDIO_CHANNEL");
        String isLossless = (String) inSettings.get("ARG_AUDIO_IS_LOOSLESS");

        // An empty codec, which the wav defaults carry, leaves -acodec out here; the wav branch
        // below may add it.
        if(!TextUtils.isEmpty(codec))
            options.put("-acodec", codec);

        options.put("-ar", sampleRate);

        options.put("-ac", channel);

        // Boolean.valueOf is true only for "true" in any letter case, so a missing or malformed
        // flag takes the lossy branch.
        if(!Boolean.valueOf(isLossless)) {

            // VBR passes the stored quality to -q:a. Any other mode, including a missing one, is
            // treated as CBR and sends the bitrate with a "k" suffix, e.g. "128" becomes "128k".
            if ("vbr".equalsIgnoreCase(bitrateMode)) {
                options.put("-q:a", quality);
            } else {
                options.put("-b:a", bitrate + "k");
            }
        }
        else {

            String sampleFormat = "";

            if("flac".equalsIgnoreCase(audioFormat) ) {

                // For flac, 16-bit selects s16 and 24-bit selects s32; any other depth adds no
                // -sample_fmt.
                switch (bitDepth) {
                    case "16":
                        sampleFormat = "s16";
                        break;
                    case "24":
                        sampleFormat = "s32";
                        break;
                }

                if(!TextUtils.isEmpty(sampleFormat))
                    options.put("-sample_fmt", sampleFormat);
            }

            else if("wav".equalsIgnoreCase(audioFormat)) {

                // For wav, the bit depth picks the PCM encoder rather than a sample format, e.g.
                // "24" gives pcm_s24le.
                switch (bitDepth) {
                    case "16":
                        sampleFormat = "s16le";
                        break;
                    case "24":
                        sampleFormat = "s24le";
                        break;
                    case "32":
                        sampleFormat = "s32le";
                        break;
                }

                // A put on a key that already exists in a LinkedHashMap keeps the key's original
                // position. So a codec set earlier is replaced in place; otherwise -acodec is
                // added after the other flags.
                if(!TextUtils.isEmpty(sampleFormat))
                    options.put("-acodec", "pcm_" + sampleFormat);
            }
        }

        return options;
    }

    /**
     * Classifies a "WxH" string: width less than height is PORTRAIT, equal sides are SQUARE, and a
     * wider frame is LANDSCAPE. Text that parseWH rejects, such as "" or "abc", also counts as
     * LANDSCAPE.
     */
    public static VideoSettings.ORIENTATION getOrientationFromFrameSize(String frameStr) {

        Point frameSize = parseWH(frameStr);
        if(frameSize == null)
            return VideoSettings.ORIENTATION.LANDSCAPE;

        return (frameSize.x < frameSize.y) ? VideoSettings.ORIENTATION.PORTRAIT :
                (frameSize.x == frameSize.y) ? VideoSettings.ORIENTATION.SQUARE : VideoSettings.ORIENTATION.LANDSCAPE;
    }

    /**
     * Returns null for null or empty input rather than an empty map; otherwise it returns the map
     * built by parseJson, which may be partial.
     */
    public static Map getSettingsFromJson(String configString) {
        return (TextUtils.isEmpty(configString)) ? null :
                parseJson(configString);
    }

    /**
     * Coerces a bit depth to one listed for the format, written as "N Bit". Only the first
     * space-separated token of the input counts, so "24 bit" and "24" are the same. A format
     * without a bit-depth table (lossy or unknown) returns that token as is, without " Bit". An
     * unlisted or non-numeric depth falls back to "24 Bit". Examples: ("wav", "32") gives "32
     * Bit"; ("flac", "32") and ("flac", "x") give "24 Bit"; ("mp3", "16 Bit") gives "16".
     */
    public static String getValidAudioBitDepth(String format, String bitDepth) {

        if (bitDepth == null)
            bitDepth = "";

        if (format == null)
            format = "";

        String outBitDepth;
        outBitDepth = bitDepth.toLowerCase().trim();

        format = format.toLowerCase().trim();
        // Splitting a trimmed string, even an empty one, yields at least one element, so index 0
        // is present.
        outBitDepth = outBitDepth.split(" ")[0];

        List bitDepthValue = AudioSettings.getBitDepth(format);
        int preferedIndx = AudioSettings.getPreferredBitDepthIndx(format);

        if ((bitDepthValue == null || bitDepthValue.isEmpty()))
            return outBitDepth;

        try {
            int value = Integer.parseInt(outBitDepth);
            // Listed entries are compared by their leading number, so "24 Bit" matches an input of
            // 24.
            for (Object aBitDepthVal : bitDepthValue) {
                int currVal = Integer.parseInt(((String) aBitDepthVal).toLowerCase().split(" ")[0]);
                if (value == currVal) {
                    return String.format(Locale.US, "%d Bit", value);
                }
            }
            if(preferedIndx >= 0)
                return String.format(Locale.US, "%d Bit", Integer.parseInt(((String) bitDepthValue.get(preferedIndx)).toLowerCase().split(" ")[0]));

            return outBitDepth;
        } catch (NumberFormatException e) {
            if(preferedIndx >= 0)
                return String.format(Locale.US, "%d Bit", Integer.parseInt(((String) bitDepthValue.get(preferedIndx)).toLowerCase().split(" ")[0]));

            return outBitDepth;
        }
    }

    /**
     * Coerces a bitrate against the format's table for the mode, using only the first token of the
     * input. In VBR mode the result is a whole table entry, e.g. ("mp3", "5", "vbr") gives "5 ( <
     * 150 kbps)", and an unlisted value gives the preferred entry. In CBR mode, amr and 3gp are
     * matched against their table. Other formats append " kb/s" to the input number, e.g. ("mp3",
     * "100", "cbr") gives "100 kb/s". A format with no table for the mode returns the bare token.
     */
    public static String getValidAudioBitrate(String format, String bitrate, String bitRateMode) {

        if (bitrate == null)
            bitrate = "";

        String outBitrate;
        outBitrate = bitrate.toLowerCase().trim();

        String formatStr = (format == null) ? "" : format;
        String bitrateModeStr = (bitRateMode == null) ? "" : bitRateMode;

        bitrateModeStr = bitrateModeStr.toLowerCase().trim();
        formatStr = formatStr.toLowerCase().trim();
        outBitrate = outBitrate.split(" ")[0];

        // Any mode other than "vbr", including an empty or null one, reads the CBR table.
        List values = ("vbr".equalsIgnoreCase(bitrateModeStr)) ?
                AudioSettings.getVbr(formatStr) : AudioSettings.getCbr(formatStr);

        if((values == null || values.isEmpty()))
            return outBitrate;

        int preferedIndx = AudioSettings.getPreferredBitrateIndx(formatStr,
                ("vbr".equalsIgnoreCase(bitrateModeStr)) ? bitrateModeStr : "cbr");
        try {

            // Non-numeric input such as "abc" goes to the catch, which returns the preferred
            // value. In VBR mode that is the whole entry; otherwise it is the entry's number plus
            // " kb/s", e.g. "160 kb/s" for aac.
            float bitrateVal = Float.parseFloat(outBitrate);
            if ("vbr".equalsIgnoreCase(bitrateModeStr)) {

                for (Object v : values) {

                    float mV = Float.parseFloat(((String) v).trim().split(" ")[0]);
                    if (bitrateVal == mV)
                        return (String) v;
                }

                if(preferedIndx >= 0)
                    outBitrate = (String) values.get(preferedIndx);

                return outBitrate;
            }

            // For amr and 3gp the preferred entry is "12.2 kbps", so an unlisted 13 gives "12.2
            // kb/s". Output uses "kb/s" while the table entries say "kbps".
            if ("amr".equalsIgnoreCase(formatStr) || "3gp".equalsIgnoreCase(formatStr)) {

                for (Object v : values) {

                    float mV = Float.parseFloat(((String) v).trim().split(" ")[0]);
                    if (bitrateVal == mV) {
                        return String.format(Locale.US, "%s kb/s", ((String) v).trim().split(" ")[0]);
                    }
                }

                if(preferedIndx >= 0)
                    outBitrate = ((String) values.get(preferedIndx)).split(" ")[0];

                return String.format(Locale.US, "%s kb/s", outBitrate);
            }

            return String.format(Locale.US, "%s kb/s", outBitrate);
        } catch (NumberFormatException e) {

            if(preferedIndx >= 0) {
                outBitrate = (String) values.get(preferedIndx);
                outBitrate = outBitrate.split(" ")[0];
                return ("vbr".equalsIgnoreCase(bitrateModeStr)) ? (String) values.get(preferedIndx) :
                        String.format(Locale.US, "%s kb/s", outBitrate);
            }
            return outBitrate;
        }
    }

    /**
     * Returns a supported bitrate mode in uppercase, "CBR" or "VBR". Formats with no mode table,
     * such as wav, flac or an unknown name, return the input lowercased and trimmed. A mode the
     * format lacks falls back to CBR: ("mp3", "vbr") gives "VBR", while ("aac", "vbr") gives
     * "CBR".
     */
    public static String getValidAudioBitrateMode(String format, String inMode) {

        String wFormat, outMode;
        if (format == null)
            format = "";

        if (inMode == null)
            inMode = "";

        wFormat = format.toLowerCase().trim();
        outMode = inMode.toLowerCase().trim();

        List values = AudioSettings.getSupportedBitrateMode(wFormat);

        if((values == null || values.isEmpty()))
            return outMode;

        for (Object value : values) {
            if (outMode.equalsIgnoreCase((String) value)) {
                return ((String) value).toUpperCase();
            }
        }

        return "cbr".toUpperCase();
    }

    /**
     * Returns a channel name that the format supports. Names match case-insensitively and come
     * back lowercased, e.g. "Stereo" gives "stereo". Counts are mapped too: "2" becomes "stereo"
     * where stereo is listed, and "1" always becomes "mono". Anything else, such as ("amr", "2"),
     * takes the preferred channel, which is stereo when listed and otherwise mono. A format with
     * no channel table gives "mono".
     */
    public static String getValidAudioChannel(String format, String inChannel) {
        String wFormat, outChannel;

        if (format == null)
            format = "";

        if (inChannel == null)
            inChannel = "";

        wFormat = format.toLowerCase().trim();
        outChannel = inChannel.toLowerCase().trim();

        int preferedIndx = AudioSettings.getPreferredAudioChannelIndx(wFormat);
        List channels = AudioSettings.getSupportedChannels(wFormat);

        if((channels == null || channels.isEmpty()))
            return "mono";

        for (Object chan : channels) {

            if (outChannel.equalsIgnoreCase((String) chan)) {
                return outChannel;
            }
        }

        //No exact match found.
        // Try interpolating it
        if (outChannel.equals("2") && channels.contains("stereo"))
            return "stereo";

        if (outChannel.equals("1"))
            return "mono";

        if(preferedIndx >= 0)
            return (String)AudioSettings.getSupportedChannels(wFormat).get(preferedIndx);

        return "mono";
    }

    /**
     * Coerces a sample rate to one the format lists, written as "N Hz", comparing the first token
     * of the input numerically. Unlisted or non-numeric rates fall back to the preferred rate.
     * Examples: ("amr", "44100") gives "8000 Hz", ("mp3", "22050 hz") gives "22050 Hz", and
     * ("flac", "x") gives "48000 Hz". A format without a rate table returns the bare token, e.g.
     * "44100" for "44100 Hz".
     */
    public static String getValidAudioSampleRate(String format, String inSampleRate) {

        if (format == null)
            format = "";

        if (inSampleRate == null)
            inSampleRate = "";

        String outSampleRate;
        outSampleRate = inSampleRate.toLowerCase().trim();

        format = format.toLowerCase().trim();
        outSampleRate = outSampleRate.split(" ")[0];

        List sampleRates = AudioSettings.getSampleRates(format);
        int preferedIndx = AudioSettings.getPreferredSampleRatesIndx(format);

        if((sampleRates == null || sampleRates.isEmpty()))
            return outSampleRate;

        try {
            int rate = Integer.parseInt(outSampleRate);
            int listedHz;
            for (Object listedRate : sampleRates) {
                listedHz = Integer.parseInt(((String) listedRate).toLowerCase().trim().split(" ")[0]);
                if (rate == listedHz) {
                    return String.format(Locale.US, "%d Hz", rate);
                }
            }

            if(preferedIndx >= 0)
                return String.format(Locale.US, "%d Hz", Integer.parseInt(((String) sampleRates.get(preferedIndx)).toLowerCase().trim().split(" ")[0]));

            return outSampleRate;

        } catch (NumberFormatException ex) {
            if(preferedIndx >= 0)
                return String.format(Locale.US, "%d Hz", Integer.parseInt(((String) sampleRates.get(preferedIndx)).toLowerCase().trim().split(" ")[0]));

            return outSampleRate;
        }
    }

    /**
     * Coerces a frame size to one the codec supports. The second argument goes through
     * getCodecFromFFmpegFormat, so "h264" and "h.264" both pick the h.264 sizes. The first "WxH"
     * digits in the first token are parsed and capped at 1920 on the longer side, then matched by
     * substring among the codec's labels for that orientation, e.g. "1280x720" gives "1280x720
     * (720p)". With no match, h.263 takes its preferred size, h.264 is rounded down to even sides
     * ("1281x721" gives "1280x720"), and other codecs keep the capped size.
     */
    public static String getValidFrameSize(String szFrameSize, String inputFormat) {

        if (szFrameSize == null)
            szFrameSize = "";

        if (inputFormat == null)
            inputFormat = "";

        String codec = VideoSettings.getCodecFromFFmpegFormat(inputFormat);
        String outFrameSize = szFrameSize.toLowerCase();

        outFrameSize = outFrameSize.trim();
        outFrameSize = outFrameSize.split(" ")[0];

        // The regex pulls the first width-x-height pair out of text such as "1280x720p", leaving
        // "1280x720".
        String w_h = "((\\d+)x(\\d+))";
        Pattern pattern = Pattern.compile(w_h, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(outFrameSize);

        if(matcher.find()) {
            outFrameSize = matcher.group(0);
        }
        else
            outFrameSize = "";

        Point szW_H = parseWH(outFrameSize);
        // Whatever failed to parse has LANDSCAPE orientation, so this gives "854X480 (480p)", or
        // "176x144 (QCIF)" for h.263.
        if(szW_H == null) {

            //Just get preferred size.
            return VideoSettings.getPreferredFrameSize(codec, getOrientationFromFrameSize(outFrameSize));
        }

        // For example, 4000x2000 becomes 1920x960 before the lookup.
        constraintFrameSize(szW_H, 1920);
        outFrameSize = String.format(Locale.US, "%dx%d", szW_H.x, szW_H.y);

        boolean isH263 = VideoSettings.FORMAT_H263.equalsIgnoreCase(codec);
        // The orientation comes from the capped size, so portrait input is compared with portrait
        // labels such as "720x1280 (720p)".
        List resolutions = VideoSettings.getFrameSizes(codec, getOrientationFromFrameSize(outFrameSize));
        if (resolutions == null) {
            resolutions = new ArrayList();
        }

        int len = resolutions.size();
        String cFrameSize;
        for (int i = 0; i < len; i++) {
            cFrameSize = (String)resolutions.get(i);
            if (TextUtils.isEmpty(outFrameSize))
                continue;

            // Labels are lowercased so that labels holding capitals still match.
            if (cFrameSize.toLowerCase().contains(outFrameSize)) {
                return cFrameSize;
            }
        }

        //No exact match found.
        //See if the video codec is h.263
        if (TextUtils.isEmpty(outFrameSize) || isH263) {
            return VideoSettings.getPreferredFrameSize(codec,getOrientationFromFrameSize(outFrameSize));
        }

        // Odd sides are truncated to the even number below, the same rounding getFrameSizes
        // applies to h.264 labels.
        if(VideoSettings.FORMAT_H264.equalsIgnoreCase(codec)) { //Values must be even.
            int width = szW_H.x;
            int height = szW_H.y;

            if((width % 2) != 0 || (height % 2) != 0) {

                if((width % 2) != 0) {
                    width = (width / 2) * 2;
                }

                if((height % 2) != 0) {
                    height = (height / 2) * 2;
                }

                return String.format(Locale.US, "%dx%d", width, height);
            }
        }

        return outFrameSize;
    }

    /**
     * codec is an ffmpeg codec name. ("webm", "libvpx") gives "vp8", and ("mp4", "libx264") gives
     * "h.264", the container's first codec. An unknown container returns the mapped codec.
     */
    public static String getValidVideoCodec(String container, String codec) {

        if (codec == null)
            codec = "";

        if (container == null)
            container = "";

        String inCodec, wContainer;

        wContainer = container.toLowerCase().trim();
        inCodec = VideoSettings.getCodecFromFFmpegFormat(codec.toLowerCase().trim());

        List codecs =
                VideoSettings.getVideoCodecs(wContainer);

        if (codecs.isEmpty())
            return inCodec;

        String prefCodec =
                VideoSettings.getPreferredVideoCodec(wContainer);


        // A name that maps into the container's list is kept, e.g. ("mp4", "h264") gives "h.264"
        // and ("mp4", "mpeg4") gives "mpeg4".
        if (!TextUtils.isEmpty(inCodec) && codecs.contains(inCodec))
            return inCodec;

        return prefCodec;
    }

    /**
     * Clamps a frame rate to the range 1 to 30 and appends " fps". A rate below 1 gives "1.0 fps",
     * and a rate above 30 or non-numeric text gives "30.0 fps". A whole number gets one decimal
     * ("24" gives "24.0 fps"), while a fractional rate keeps the text as typed ("29.97" gives
     * "29.97 fps").
     */
    public static String getValidVideoFrameRate(String rate) {

        if (rate == null)
            rate = "";

        String outRate;
        outRate = rate.toLowerCase().trim();

        outRate = outRate.split(" ")[0];

        Float fpValue;
        try {
            fpValue = Float.parseFloat(outRate);
            if (fpValue < 1f) {
                return MIN_FRAME_RATE_FORMATTED + " fps";
            } else if (fpValue > 30f) {
                return MAX_FRAME_RATE_FORMATTED + " fps";
            } else if (fpValue.intValue() == fpValue) {
                return String.format(Locale.US, "%.1f fps", fpValue);
            } else {
                return String.format(Locale.US, "%s fps", outRate);
            }

        } catch (NumberFormatException e) {
            return MAX_FRAME_RATE_FORMATTED + " fps";
        }
    }

    /**
     * Reduces a rotation to its remainder modulo 360, as text: "450" gives "90" and "720" gives
     * "0". Java's % keeps the sign, so "-90" stays "-90". Non-numeric input gives "0".
     */
    public static String getValidVideoRotation(String rotation) {

        if (rotation == null)
            rotation = "";

        String szRotation;
        szRotation = rotation.toLowerCase().trim();

        szRotation = szRotation.split(" ")[0];
        Integer iRotation;
        try {
            iRotation = Integer.parseInt(szRotation);
            return Integer.toString(iRotation % 360);
        } catch (NumberFormatException e) {
            return Integer.toString(0);
        }

    }

    /**
     * Reads the expected JSON layout into a settings map. The layout is a boolean "is_video", a
     * "video_info" object when that is true, and an "audio_info" object unless video_info says
     * has_audio is false. A missing key or an unconvertible value throws JSONException, which is
     * caught and printed, so the map comes back holding only the entries stored before the
     * failure. Example: is_video false with audio_info {is_lossless false, format "mp3",
     * bitrate_mode "cbr", bitrate "128k", ...} yields ARG_BITRATE "128".
     */
    private static Map parseJson(String configJson) {

        Map settings = new HashMap();

        try {
            JSONObject mainObj = new JSONObject(configJson);

            boolean videoPresent = mainObj.getBoolean("is_video");
            // Starts true so that an audio-only config always reads audio_info.
            boolean hasAudio = true;
            if (videoPresent) {
                JSONObject videoInfo = mainObj.getJSONObject("video_info");
                settings.put("ARG_VIDEO_FORMAT", videoInfo.getString("format"));
                settings.put("ARG_VIDEO_CODEC", videoInfo.getString("codec"));

                hasAudio = videoInfo.getBoolean("has_audio");
                settings.put("ARG_VIDEO_HAS_AUDIO", Boolean.toString(hasAudio));

                String quality = videoInfo.getString("quality");

                if (quality == null)
                    quality = "";

                try {
                    // Quality text is uppercased and matched against the enum, so "medium" gives
                    // "MEDIUM"; any other text gives "HIGH".
                    quality = Quality.valueOf(quality.toUpperCase().trim()).toString();
                } catch (IllegalArgumentException e) {
                    quality = Quality.HIGH.toString();
                }

                settings.put("ARG_VIDEO_QUALITY", quality);

                settings.put("ARG_VIDEO_FRAME_RATE", videoInfo.getString("frame_rate"));
                settings.put("ARG_VIDEO_ROTATION", videoInfo.getString("rotation"));
                settings.put("ARG_VIDEO_FRAME_SIZE", videoInfo.getString("scale"));
            }

            if (hasAudio) {

                JSONObject audioInfo = mainObj.getJSONObject("audio_info");

                boolean lossless = audioInfo.getBoolean("is_lossless");

                settings.put("ARG_AUDIO_IS_LOOSLESS", Boolean.toString(lossless));
                settings.put("ARG_AUDIO_FORMAT", audioInfo.getString("format"));
                settings.put("ARG_AUDIO_CODEC", audioInfo.getString("codec"));

                String settingsKey;
                String settingValue;
                if (!lossless) {
                    // The key starts as a placeholder. CBR switches it to ARG_BITRATE; otherwise
                    // the check below turns it into ARG_AUDIO_QUALITY, so the final put never
                    // overwrites the stored mode.
                    settingsKey = "ARG_BITRATE_MODE";
                    String bitrateMode = audioInfo.getString("bitrate_mode");
                    settings.put("ARG_BITRATE_MODE", bitrateMode);

                    if ("cbr".equalsIgnoreCase(bitrateMode)) {

                        //Bit rate only available with CBR.
                        settingsKey = "ARG_BITRATE";
                        // Removes every "k", so "128k" becomes "128";
                        // getFFmpegAudioOptionsFromSettings adds the suffix back.
                        settingValue = audioInfo.getString("bitrate").replace("k", "");
                    } else
                        settingValue = audioInfo.getString("quality");

                    settingsKey = ("ARG_BITRATE_MODE".equals(settingsKey)) ? "ARG_AUDIO_QUALITY" : settingsKey;
                } else {
                    // Lossless settings store a bit depth and no bitrate or mode.
                    settingsKey = "ARG_AUDIO_BIT_DEPTH";
                    settingValue = audioInfo.getString("bit_depth");
                }

                settings.put(settingsKey, settingValue);
                settings.put("ARG_AUDIO_SAMPLE_RATE", audioInfo.getString("sample_rate"));
                settings.put("ARG_AUDIO_CHANNEL", audioInfo.getString("channels"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return settings;
    }

    /**
     * Parses "WxH" into a Point. It returns null unless the first space-separated token splits on
     * "x" into exactly two positive integers. Case is ignored, so "480X854 (480p)" parses to
     * 480x854. Inputs such as "0x720", "1280x" and "1x2x3" give null.
     */
    public static Point parseWH(String szFrameSize) {

        if(szFrameSize == null)
            szFrameSize = "";

        String frameSize = szFrameSize.toLowerCase();

        frameSize = frameSize.split(" ")[0];

        Point w_hPoint = null;
        if(frameSize != null) {

            int width = -1, height = -1;

            String splitStr[] = frameSize.split("x");

            if (splitStr.length == 2)
                try {
                    width = Integer.parseInt(splitStr[0]);
                    height = Integer.parseInt(splitStr[1]);

                    // A zero or negative side resets both sides to -1 so that the check below
                    // yields null.
                    if (!(width > 0 && height > 0)) {
                        width = -1;
                        height = -1;
                    }

                } catch (NumberFormatException ignore) {

                }

            if (height > 0 && width > 0)
                w_hPoint = new Point(width, height);
        }

        return w_hPoint;
    }

    /**
     * Video quality levels; parseJson stores one of these names as ARG_VIDEO_QUALITY.
     */
    public enum Quality {
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * Static video tables. Containers map to codecs, and internal codec names (the FORMAT_
     * constants such as "h.264") map to frame-size bases and to the audio formats they accept.
     * getCodecFromFFmpegFormat and getFfmpegCodecStr convert between ffmpeg names and these
     * internal names.
     */
    public abstract static class VideoSettings {

        public static final String FORMAT_MP4 = "mp4";
        public static final String FORMAT_WEBM = "webm";
        public static final String FORMAT_3GP = "3gp";
        public static final String FORMAT_MPEG4 = "mpeg4";
        public static final String FORMAT_H264 = "h.264";
        public static final String FORMAT_VP8 = "vp8";
        public static final String FORMAT_H263 = "h.263";

        /**
         * SQUARE only changes the preferred size; getFrameSizes builds landscape labels for it.
         */
        public enum ORIENTATION {
            LANDSCAPE,
            PORTRAIT,
            SQUARE
        }

        /**
         * The containers that isSupportedFormat and getVideoFormats accept.
         */
        private static List sVideoFormats = new ArrayList<>(Arrays.asList(FORMAT_MP4, FORMAT_WEBM, FORMAT_3GP));
        /**
         * getPreferredVideoCodec returns the first codec of each list, so mp4 prefers h.264.
         */
        private static Map sVideoCodecs = new HashMap() {{
            put(FORMAT_MP4, new ArrayList(Arrays.asList(FORMAT_H264, FORMAT_MPEG4)));
            put(FORMAT_WEBM, new ArrayList(Arrays.asList(FORMAT_VP8)));
            put(FORMAT_3GP, new ArrayList(Arrays.asList(FORMAT_H263)));
        }};

        /**
         * Plain numbers are the shorter side of 16:9 frames, which getFrameSizes expands into "WxH
         * (Np)" labels; the h.263 sizes are fixed labels. The general list object is shared by
         * three codecs.
         */
        private static Map sFrameSize = new HashMap() {{

            List general = new ArrayList<>(Arrays.asList("1080", "720", "648", "576", "504", "480", "360", "288", "270", "180", "144"));
            List h263 = new ArrayList<>(Arrays.asList("128x96 (SQCIF)", "176x144 (QCIF)", "352x288 (CIF)",
                    "704x576 (4CIF)", "1408x1152 (16CIF)"));

            put(FORMAT_MPEG4, general);
            put(FORMAT_H264, general);
            put(FORMAT_H263, h263);
            put(FORMAT_VP8, general);
        }};
        /**
         * List order matters, because getSupportedAudioFormats drops the last entry for mpeg4 or
         * h.264 in a 3gp container.
         */
        private static Map sSupportedAudioFormats = new HashMap() {{
            List mpeg4_h264SuppAudio = new ArrayList<>(Arrays.asList(AudioSettings.FORMAT_AAC, AudioSettings.FORMAT_MP3));
            List h263SuppAudio = new ArrayList<>(Arrays.asList(AudioSettings.FORMAT_AMR));
            List vp8_vp9SuppAudio = new ArrayList<>(Arrays.asList(AudioSettings.FORMAT_OGG));

            put(FORMAT_MPEG4, mpeg4_h264SuppAudio);
            put(FORMAT_H264, mpeg4_h264SuppAudio);
            put(FORMAT_H263, h263SuppAudio);
            put(FORMAT_VP8, vp8_vp9SuppAudio);

        }};

        /**
         * Maps an ffmpeg codec name to the internal name used as a table key, e.g. "h264" to
         * "h.264", and "libvpx" or "libvpx-vp9" to "vp8". Other names come back lowercased and
         * trimmed, and null returns null.
         */
        static String getCodecFromFFmpegFormat(String codec) {

            String outVCodec;
            if( codec == null)
                return null;
            outVCodec = codec.toLowerCase().trim();

            switch (outVCodec) {
                case "h264":
                case "h.264":
                    outVCodec = FORMAT_H264;
                    break;
                case "h263":
                case "h.263":
                    outVCodec = FORMAT_H263;
                    break;
                case "mpeg4":
                    outVCodec = FORMAT_MPEG4;
                    break;

                case "libvpx-vp9":
                case "libvpx":
                    outVCodec = FORMAT_VP8;
                    break;

            }

            return outVCodec;
        }

        /**
         * The reverse mapping, from internal name to ffmpeg encoder: "vp8" or "vp9" becomes
         * "libvpx", and "h.264" becomes "h264". Unknown names pass through lowercased and trimmed,
         * and null returns null.
         */
        static String getFfmpegCodecStr(String inputCodec) {

            if(inputCodec == null)
                return null;

            String codecStr = inputCodec.toLowerCase().trim();

            switch (codecStr) {
                case FORMAT_VP8:
                case "vp9":
                    codecStr = "libvpx";
                    break;
                case FORMAT_H263:
                    codecStr = "h263";
                    break;
                case FORMAT_H264:
                    codecStr = "h264";
                    break;
                case FORMAT_MPEG4:
                    codecStr = "mpeg4";
                    break;
            }

            return codecStr;
        }

        /**
         * Builds frame-size labels for a codec and orientation. Each base number is the shorter
         * side, and the longer side is (int)(base * 1.7777778f), the 16:9 ratio. Portrait puts the
         * shorter side first; any other orientation, SQUARE included, puts it second. h.264 sides
         * are rounded down to even. Examples: "480" gives "852x480 (480p)" for h.264 and "853x480
         * (480p)" for vp8, and portrait "720" gives "720x1280 (720p)". Unknown or null codecs give
         * an empty list.
         */
        static List getFrameSizes(String codec, VideoSettings.ORIENTATION orientation) {

            if(codec == null)
                return new ArrayList();

            String outVCodec = getCodecFromFFmpegFormat(codec);
            List getSizes = (List) sFrameSize.get(outVCodec.toLowerCase());

            if(getSizes == null || getSizes.isEmpty())
                return new ArrayList();

            // h.263 sizes ignore orientation and come back as the stored labels.
            if(FORMAT_H263.equalsIgnoreCase(outVCodec))
                return getSizes;

            List sizes = new ArrayList();
            Point frameSize;
            for (int x = 0; x < getSizes.size(); x++) {
                frameSize = new Point();
                float scale = 1.7777778f;

                String val = (String)getSizes.get(x);
                int dim = Integer.parseInt(val);
                int otherDim = (int) (dim * scale);
                if (orientation == VideoSettings.ORIENTATION.PORTRAIT) {
                    frameSize.x = dim;
                    frameSize.y = otherDim;
                }
                else {
                    frameSize.x = otherDim;
                    frameSize.y = dim;
                }

                if(FORMAT_H264.equalsIgnoreCase(outVCodec)) { // Values must be even.
                    if((frameSize.y % 2) != 0) {
                        frameSize.y =  (frameSize.y / 2) * 2;
                    }
                    if((frameSize.x % 2) != 0) {
                        frameSize.x = (frameSize.x / 2) * 2;
                    }

                }
                sizes.add(String.format(Locale.US, "%dx%d (%sp)", frameSize.x, frameSize.y, val));

            }

            return sizes;
        }

        /**
         * Supplies the fallback frame size. h.263 gets "176x144 (QCIF)"; otherwise it depends on
         * orientation: "480x480" for square, "480X854 (480p)" for portrait, and "854X480 (480p)"
         * for landscape or null. The capital X still parses because parseWH lowercases its input.
         */
        static String getPreferredFrameSize(String codec, VideoSettings.ORIENTATION orientation) {

            if( null == codec)
                codec = "";

            String outCodec = VideoSettings.getCodecFromFFmpegFormat(codec);

            if(outCodec.equalsIgnoreCase(FORMAT_H263)) {
                return "176x144 (QCIF)";
            }
            else if(orientation == VideoSettings.ORIENTATION.SQUARE) {
                return "480x480";
            }
            else if(orientation == VideoSettings.ORIENTATION.PORTRAIT)
                return "480X854 (480p)";

            return "854X480 (480p)";
        }

        /**
         * The first codec of the container's list, or "" for an empty or unknown container.
         */
        static String getPreferredVideoCodec(String container) {
            if(TextUtils.isEmpty(container))
                return "";

            List codecs = getVideoCodecs(container.toLowerCase().trim());

            if(codecs.isEmpty())
                return "";

            return (String) codecs.get(0);
        }

        /**
         * Lists the audio formats a video codec accepts in a container, working on a copy of the
         * table list so the shared lists stay intact. mpeg4 and h.264 accept aac and mp3, but in a
         * 3gp container the last entry is dropped, leaving only aac. A null or unknown codec gives
         * an empty list.
         */
        static List getSupportedAudioFormats(String inputFormat, String inputCodec) {

            if(inputCodec == null)
                return new ArrayList();

            if(inputFormat == null)
                inputFormat = "";

            String outVCodec = getCodecFromFFmpegFormat(inputCodec);
            String format = inputFormat.toLowerCase().trim();

            List formats = (List) sSupportedAudioFormats.get(outVCodec.toLowerCase());
            if(formats == null)
                formats = new ArrayList();
            else
                formats = new ArrayList(formats);

            if(FORMAT_3GP.equalsIgnoreCase(format) &&
                    (FORMAT_MPEG4.equalsIgnoreCase(outVCodec) || FORMAT_H264.equalsIgnoreCase(outVCodec))) {

                // subList gives a view of the copied list, not of the table.
                formats = formats.subList(0, formats.size() - 1);
            }

            return formats;
        }

        /**
         * Returns the codecs a container can hold as a new list; unknown or null containers give
         * an empty one.
         */
        static List getVideoCodecs(String outFormat) {

            if(outFormat == null)
                return new ArrayList();

            String cmpFormat = outFormat.toLowerCase().trim();

            List codecs = (List) sVideoCodecs.get(cmpFormat);
            return (codecs == null) ? new ArrayList() : new ArrayList<>(codecs);
        }

        static List getVideoFormats() {
            return new ArrayList(sVideoFormats);
        }

        /**
         * Matches case-insensitively after trimming; null counts as unsupported.
         */
        static boolean isSupportedFormat(String format) {
            return format != null && sVideoFormats.contains(format.toLowerCase().trim());
        }
    }

    /**
     * Static audio tables keyed by lowercase format name, covering encoder, sample rates, bitrate
     * modes, channels, CBR and VBR bitrates, and bit depths. The getters find each format's
     * preferred entry by its index.
     */
    public abstract static class AudioSettings {

        public static final String FORMAT_AAC = "aac";
        public static final String FORMAT_M4A = "m4a";
        public static final String FORMAT_MP3 = "mp3";
        public static final String FORMAT_AMR = "amr";
        public static final String FORMAT_3GP = "3gp";
        public static final String FORMAT_OGG = "ogg";
        public static final String FORMAT_FLAC = "flac";
        public static final String FORMAT_WAV = "wav";

        /**
         * The formats that isValidAudioFormat accepts.
         */
        private static List sAudioFormats = new ArrayList(
                Arrays.asList(FORMAT_AAC, FORMAT_M4A, FORMAT_MP3, FORMAT_AMR, FORMAT_3GP,
                        FORMAT_OGG, FORMAT_FLAC, FORMAT_WAV));

        /**
         * Encoder names for ffmpeg's -acodec. wav's empty name makes
         * getFFmpegAudioOptionsFromSettings choose a pcm_ encoder from the bit depth.
         */
        private static HashMap sAudioCodec = new HashMap() {{
            put(FORMAT_AAC, "aac");
            put(FORMAT_M4A, "aac");
            put(FORMAT_MP3, "libmp3lame");
            put(FORMAT_AMR, "amr_nb");
            put(FORMAT_3GP, "amr_nb");
            put(FORMAT_OGG, "libvorbis");
            put(FORMAT_FLAC, "flac");
            put(FORMAT_WAV, "");
        }};

        /**
         * Built from two parallel lists: the format at position x gets the rate list at position
         * x, so both lists must keep the same length and order. aac and m4a share one list, as do
         * amr and 3gp.
         */
        private static HashMap sSampleRates = new HashMap() {{
            List aacSamples = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz",
                    "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz",
                    "48000 Hz", "96000 Hz"));
            List mp3Samples = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz",
                    "12000 Hz", "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz",
                    "48000 Hz"));
            List amrSamples = new ArrayList<>(Arrays.asList("8000 Hz"));
            List oggSamples = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz",
                    "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz",
                    "48000 Hz"));
            List wavSamples = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz",
                    "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz",
                    "48000 Hz", "96000 Hz"));
            List flacSamples = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz",
                    "12000 Hz", "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz",
                    "44100 Hz", "48000 Hz"));

            List outputFormats = new ArrayList<>(Arrays.asList(FORMAT_AAC, FORMAT_M4A, FORMAT_MP3,
                    FORMAT_AMR, FORMAT_3GP, FORMAT_OGG, FORMAT_WAV, FORMAT_FLAC));
            List<List> outputSampleRates = new ArrayList<>(Arrays.asList(aacSamples, aacSamples,
                    mp3Samples, amrSamples, amrSamples, oggSamples, wavSamples, flacSamples));

            for(int x = 0; x < outputFormats.size(); x++) {
                put(outputFormats.get(x), outputSampleRates.get(x));
            }
        }};

        /**
         * wav and flac have no entry, so getValidAudioBitrateMode passes their input through; only
         * mp3 allows VBR.
         */
        private static HashMap sBitrateModes = new HashMap() {{
            List cbrOnly = new ArrayList<>(Arrays.asList("cbr"));
            List cbr_vbr = new ArrayList<>(Arrays.asList("cbr","vbr"));

            put(FORMAT_AAC, cbrOnly);
            put(FORMAT_M4A, cbrOnly);
            put(FORMAT_OGG, cbrOnly);
            put(FORMAT_AMR, cbrOnly);
            put(FORMAT_3GP, cbrOnly);

            put(FORMAT_MP3, cbr_vbr);
        }};

        /**
         * Parallel lists, as in sSampleRates; amr and 3gp offer mono only.
         */
        private static HashMap sChannels = new HashMap() {{
            List acChannel = new ArrayList<>(Arrays.asList("mono", "stereo"));
            List amrChannel = new ArrayList<>(Arrays.asList("mono"));
            List mp3Channel = new ArrayList<>(Arrays.asList("mono", "stereo"));
            List wavChannel = new ArrayList<>(Arrays.asList("mono", "stereo"));
            List flacChannel = new ArrayList<>(Arrays.asList("mono", "stereo"));
            List oggChannel = new ArrayList<>(Arrays.asList("mono", "stereo"));


            List channels = new ArrayList<>(Arrays.asList(FORMAT_AAC,
                    FORMAT_M4A, FORMAT_MP3, FORMAT_3GP, FORMAT_AMR, FORMAT_WAV, FORMAT_FLAC, FORMAT_OGG));
            List<List> inChannels = new ArrayList<>(Arrays.asList(acChannel, acChannel, mp3Channel,
                    amrChannel, amrChannel, wavChannel, flacChannel, oggChannel));

            for(int x = 0; x < channels.size(); x++) {
                put(channels.get(x), inChannels.get(x));
            }
        }};

        /**
         * Parallel lists again. Each entry's leading number is what the validators parse, e.g.
         * 12.2 from "12.2 kbps".
         */
        private static HashMap sCbrModeBitrates = new HashMap() {{

            List aacBitRates = new ArrayList<>(Arrays.asList("24 kbps", "32 kbps", "48 kbps", "56 kbps",
                    "64 kbps", "112 kbps", "128 kbps", "160 kbps", "192 kbps", "224 kbps",
                    "256 kbps", "320 kbps"));

            List amrBitrates = new ArrayList<>(Arrays.asList("4.75 kbps", "5.15 kbps", "5.9 kbps",
                    "6.7 kbps", "7.4 kbps", "7.95 kbps", "10.2 kbps", "12.2 kbps"));

            List mp3Bitrates = new ArrayList<>(Arrays.asList("16 kbps", "24 kbps", "32 kbps",
                    "40 kbps", "48 kbps", "64 kbps", "80 kbps", "96 kbps", "112 kbps", "128 kbps",
                    "160 kbps", "192 kbps", "224 kbps", "256 kbps", "320 kbps"));

            List oggBitrates = new ArrayList<>(Arrays.asList("24 kbps", "32 kbps", "48 kbps",
                    "56 kbps", "64 kbps", "96 kbps", "112 kbps", "128 kbps", "144 kbps", "160 kbps",
                    "192 kbps", "224 kbps", "256 kbps", "288 kbps", "320 kbps"));

            List iFormats = new ArrayList<>(Arrays.asList(FORMAT_AAC, FORMAT_M4A, FORMAT_MP3,
                    FORMAT_AMR, FORMAT_3GP, FORMAT_OGG));

            List<List> inFormats = new ArrayList<>(Arrays.asList(aacBitRates, aacBitRates, mp3Bitrates,
                    amrBitrates, amrBitrates, oggBitrates));

            for(int x = 0; x < iFormats.size(); x++) {
                put(iFormats.get(x), inFormats.get(x));
            }

        }};

        /**
         * mp3 only. getValidAudioBitrate compares the leading digit of each entry with the input;
         * the rest of the entry is display text.
         */
        private static HashMap sVbrModeBitrates = new HashMap() {{

            List iFormats = new ArrayList<>(Arrays.asList(FORMAT_MP3));
            List<List> inFormats = new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("0 ( < 260 kbps)",
                    "1 ( < 250 kbps)", "2 ( < 210 kbps)", "3 ( < 195 kbps)", "4 ( < 185 kbps)",
                    "5 ( < 150 kbps)", "6 ( < 130 kbps)", "7 ( < 120 kbps)", "8 ( < 105 kbps)",
                    "9 ( < 85 kbps)"))));

            for(int x = 0; x < iFormats.size(); x++) {
                put(iFormats.get(x), inFormats.get(x));
            }

        }};

        /**
         * The keys of this map are the formats isLosslessAudioFormat treats as lossless: wav and
         * flac.
         */
        private static HashMap sBitDepth = new HashMap() {{
            List wavDepth = new ArrayList<>(Arrays.asList("16 Bit", "24 Bit", "32 Bit"));
            // flac lists no 32-bit depth, and getFFmpegAudioOptionsFromSettings emits flac sample
            // formats only for 16 and 24.
            List flacDepth = new ArrayList<>(Arrays.asList("16 Bit", "24 Bit"));

            put(FORMAT_WAV, wavDepth);
            put(FORMAT_FLAC, flacDepth);
        }};

        /**
         * Returns a new list, so callers cannot change the table.
         */
        static List getAudioFormats() {
            return new ArrayList(sAudioFormats);
        }

        /**
         * Copy of the format's bit depths; lossy, unknown or null formats give an empty list.
         */
        static List getBitDepth(String inFormat) {

            if(inFormat == null)
                return new ArrayList();

            String outFormat = inFormat.toLowerCase().trim();
            List values = (List) sBitDepth.get(outFormat);
            return (values == null) ? new ArrayList() : new ArrayList(values);
        }

        /**
         * Null is treated as "", which has no entry and so gives an empty list.
         */
        static List getCbr(String format) {

            if(format == null)
                format = "";

            String outputFormat = format.toLowerCase().trim();

            List temp = (List) sCbrModeBitrates.get(outputFormat);
            return (temp == null) ? new ArrayList() : new ArrayList<>(temp);
        }

        /**
         * Maps a format to its encoder name. A format not in the table comes back lowercased and
         * trimmed, and null behaves like "".
         */
        public static String getFfmpegCodecStr(String inputFormat) {

            if (inputFormat == null)
                inputFormat = "";

            String outputFormat = inputFormat.toLowerCase().trim();

            return (sAudioCodec.get(outputFormat) != null) ? (String)sAudioCodec.get(outputFormat) : outputFormat;
        }

        /**
         * Index of "stereo" when the format lists it, else of "mono"; -1 for a format with no
         * channel table.
         */
        static int getPreferredAudioChannelIndx(String format) {

            if(format == null)
                format = "";

            String outputFormat = format.toLowerCase().trim();

            List values = getSupportedChannels(outputFormat);
            return  (values.indexOf("stereo") != -1) ? values.indexOf("stereo") :
                    values.indexOf("mono");

        }

        /**
         * Index of "24 Bit", the preferred depth for both wav and flac; -1 for other formats.
         */
        static int getPreferredBitDepthIndx(String format) {

            if(format == null)
                format = "";

            String outputFormat = format.toLowerCase().trim();
            List values = getBitDepth(outputFormat);
            return values.indexOf("24 Bit");
        }

        /**
         * Preferred bitrate index. In CBR it points to "12.2 kbps" for amr and 3gp, "128 kbps" for
         * mp3 and "160 kbps" otherwise. In any other mode it points to "5 ( < 150 kbps)" in the
         * VBR table. The result is -1 when the entry is absent, as for wav, flac, non-mp3 VBR or
         * null arguments.
         */
        static int getPreferredBitrateIndx(String format, String bitrateMode) {

            if(format == null || bitrateMode == null)
                return -1;

            format = format.toLowerCase().trim();
            bitrateMode = bitrateMode.toLowerCase().trim();

            if("cbr".equalsIgnoreCase(bitrateMode)) {
                List list = getCbr(format);
                if(FORMAT_AMR.equalsIgnoreCase(format) || FORMAT_3GP.equalsIgnoreCase(format))
                    return list.indexOf("12.2 kbps");
                else
                    return (FORMAT_MP3.equalsIgnoreCase(format)) ? list.indexOf("128 kbps") : list.indexOf("160 kbps");
            }
            else
                return getVbr(format).indexOf("5 ( < 150 kbps)");


        }

        /**
         * Preferred sample rate: 8000 Hz for amr and 3gp, 48000 Hz for flac and 44100 Hz
         * otherwise; -1 when the format has no rate table.
         */
        static int getPreferredSampleRatesIndx(String format) {

            if(format == null)
                format = "";

            String sampleRate;

            if(FORMAT_AMR.equalsIgnoreCase(format) || FORMAT_3GP.equalsIgnoreCase(format))
                sampleRate = "8000 Hz";
            else if (FORMAT_FLAC.equalsIgnoreCase(format))
                sampleRate = "48000 Hz";
            else
                sampleRate = "44100 Hz";

            return getSampleRates(format).indexOf(sampleRate);
        }

        /**
         * Copy of the format's rates; null or unknown formats give an empty list.
         */
        static List getSampleRates(String format) {

            if(format == null)
                return new ArrayList();

            String outputFormat = format.toLowerCase().trim();

            List sampleRates = (List) sSampleRates.get(outputFormat);
            return (sampleRates == null) ? new ArrayList() : new ArrayList<>(sampleRates);
        }

        /**
         * Copy of the format's modes; wav, flac, unknown or null formats give an empty list.
         */
        static List getSupportedBitrateMode(String format) {

            if(format == null)
                return new ArrayList();

            String outputFormat = format.toLowerCase().trim();
            List modes = (List) sBitrateModes.get(outputFormat);
            return (modes == null) ? new ArrayList() : new ArrayList<>(modes);
        }

        /**
         * Copy of the format's channel names; unknown or null formats give an empty list.
         */
        static List getSupportedChannels(String format) {

            if(format == null)
                return new ArrayList();

            String outputFormat = format.toLowerCase().trim();

            List abChannels = (List) sChannels.get(outputFormat);
            return (abChannels == null) ? new ArrayList() : new ArrayList(abChannels);
        }

        /**
         * Only mp3 has a VBR table; every other format gives an empty list.
         */
        static List getVbr(String format) {
            if(format == null)
                return new ArrayList();

            String outputFormat = format.toLowerCase().trim();

            List temp = (List) sVbrModeBitrates.get(outputFormat);
            return (temp == null) ? new ArrayList() : new ArrayList<>(temp);
        }

        /**
         * Null is treated as "" and is not lossless.
         */
        static boolean isLosslessAudioFormat(String inputFormat) {

            if(inputFormat == null)
                inputFormat = "";

            String outputFormat = inputFormat.toLowerCase().trim();

            return sBitDepth.get(outputFormat) != null;
        }

        /**
         * True only for a non-empty name in the format list, ignoring letter case and surrounding
         * spaces.
         */
        public static boolean isValidAudioFormat(String inputFormat) {

            if(inputFormat == null)
                inputFormat = "";

            String outputFormat = inputFormat.toLowerCase().trim();

            boolean isAudio = !TextUtils.isEmpty(outputFormat)
                    && getAudioFormats().contains(outputFormat.toLowerCase().trim());

            return isAudio;
        }

    }

}
