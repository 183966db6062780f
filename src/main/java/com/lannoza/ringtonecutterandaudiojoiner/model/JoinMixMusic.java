/*
 * Audio entry for the join and mix lists, built from ClipItem probe data. createFrom rejects null
 * clips and clips without audio, copies the clip's metadata and strips the leading dot from the
 * extension. getId is based on the object instance rather than the path, so two entries for the
 * same file get separate ids.
 */
package com.lannoza.ringtonecutterandaudiojoiner.model;

import android.content.Context;
import android.text.TextUtils;

import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lannoza.ringtonecutterandaudiojoiner.helper.Utils;

import java.io.File;

public class JoinMixMusic extends Music {
    public static JoinMixMusic createFrom(Context context, ClipItem clipItem) {
        if (clipItem == null || !clipItem.hasAudio()) return null;

        JoinMixMusic joinMixMusic = new JoinMixMusic();
        joinMixMusic.setPath(clipItem.path);
        joinMixMusic.setName(Utils.retrieveMediaTitle(context, clipItem.path));
        joinMixMusic.setDuration(clipItem.durationInMilli);

        joinMixMusic.setAudioBitrate(clipItem.audioBitrate);
        joinMixMusic.setAudioCodec(clipItem.audioCodec);
        joinMixMusic.setDuration(clipItem.durationInMilli);
        joinMixMusic.setDurationStr(clipItem.duration);
        joinMixMusic.setAudioSampleRate(clipItem.audioFrequency);
        joinMixMusic.setAudioChannel(clipItem.audioMode);

        String extension = FileUtils.getExtension(clipItem.path);
        // ".mp3" becomes "mp3". An empty or one-character extension is kept unchanged.
        extension = TextUtils.isEmpty(extension) || extension.length() <= 1 ? extension : extension.substring(1);
        joinMixMusic.setFormat(extension);
        File file = new File(clipItem.path);
        // File.length gives 0 when the file does not exist.
        joinMixMusic.setSize(file.length());
        return joinMixMusic;
    }

    public long getId() {
        return System.identityHashCode(this);
    }
}
