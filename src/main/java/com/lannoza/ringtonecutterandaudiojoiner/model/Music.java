/*
 * Holds one audio file's path, display name, duration, size and probe metadata. createFrom fills
 * it from a ClipItem and takes the name from Utils.retrieveMediaTitle, so a MediaStore title is
 * preferred over the file name. Most string setters turn null into an empty string, and some also
 * treat the text "null" as empty. Getters for fields that were never set still return null.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model;

import android.content.Context;
import android.text.TextUtils;

import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lannoza.ringtonecutterandaudiojoiner.helper.Utils;

import java.io.File;

public class Music {
    private String path;
    private String name;
    /**
     * Milliseconds, copied from ClipItem.durationInMilli. MixActivity compares these values to
     * find the longest input.
     */
    private long duration;
    private long size;
    /**
     * createFrom never sets this, so it stays 0 unless setAlbumId is called.
     */
    private long albumId;
    private String format;
    private String audioBitrate;
    private String audioChannel;
    private String durationStr;
    private String audioCodec;
    private String audioSampleRate;


    /**
     * Unlike JoinMixMusic.createFrom, this keeps clips without audio; only a null clip returns
     * null.
     */
    public static Music createFrom(Context context, ClipItem clipItem) {
        if (clipItem == null) return null;

        Music music = new Music();
        music.setPath(clipItem.path);
        music.setName(Utils.retrieveMediaTitle(context, clipItem.path));
        music.setDuration(clipItem.durationInMilli);

        music.setAudioBitrate(clipItem.audioBitrate);
        music.setAudioCodec(clipItem.audioCodec);
        music.setDuration(clipItem.durationInMilli);
        music.setDurationStr(clipItem.duration);
        music.setAudioSampleRate(clipItem.audioFrequency);
        music.setAudioChannel(clipItem.audioMode);

        String extension = FileUtils.getExtension(clipItem.path);
        // Strips the leading dot, so ".wav" becomes "wav". Empty or one-character values are kept.
        extension = TextUtils.isEmpty(extension) || extension.length() <= 1 ? extension : extension.substring(1);
        music.setFormat(extension);
        File file = new File(clipItem.path);
        // Size in bytes; 0 if the file is missing.
        music.setSize(file.length());
        return music;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(String audioBitrate) {
        // Only null is replaced here; the text "null" is stored as is.
        this.audioBitrate = audioBitrate == null ? "" : audioBitrate;
    }

    public String getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(String audioChannel) {
        // Ignores case, so both null and any spelling of "null" from the probe become an empty
        // string.
        this.audioChannel = audioChannel == null || audioChannel.equalsIgnoreCase("null") ? "" : audioChannel;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec == null ? "" : audioCodec;
    }

    public String getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(String audioSampleRate) {
        this.audioSampleRate = audioSampleRate == null || audioSampleRate.equalsIgnoreCase("null") ? "" : audioSampleRate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDurationStr(String durationStr) {
        this.durationStr = durationStr == null ? "" : durationStr;
    }

    public void setFormat(String format) {
        this.format = format == null || format.equalsIgnoreCase("null") ? "" : format;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Stored without normalizing, so a null name stays null.
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
