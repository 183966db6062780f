package com.galvolix.fmpegmediaconverter.ffmpeg;

/**
 * A media file and what {@link FmpegMgr#getInfo(ClipItem)} read of it from ffmpeg's output.
 * Fields that ffmpeg did not print stay null.
 */
public class ClipItem {
    public String path;
    public String duration;
    public long durationInMilli;
    public String videoCodec;
    public String frameSize;
    public String videoBitrate;
    public String frameRate;
    public String audioCodec;
    public String audioFrequency;
    public String audioMode;
    public String audioBitrate;
    public String rotate;

    public ClipItem(String path) {
        this.path = path;
    }

    public boolean isVideo() {
        return videoCodec != null;
    }

    public boolean hasAudio() {
        return audioCodec != null;
    }
}
