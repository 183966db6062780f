/*
 * Extends the process model with relativeDirName, which create, clone and parceling carry
 * alongside the base fields. The parcel layout is the base layout followed by relativeDirName, so
 * writing and reading both delegate to the superclass first.
 */
package com.galvolix.fmpegmediaconverter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.ipaulpro.afilechooser.utils.FileUtils;

public class FFmpegProcessQ extends FFmpegProcess {

    public String relativeDirName;

    public FFmpegProcessQ() {
        super();
    }

    public static FFmpegProcessQ create(Command command, String outPath, int totalDurationInMs,String relativeDirName) {
        FFmpegProcessQ ffmpegProcess = new FFmpegProcessQ();
        ffmpegProcess.command = command;
        ffmpegProcess.outPath = outPath;
        ffmpegProcess.totalDurationInMs = totalDurationInMs;
        ffmpegProcess.processTitle = FileUtils.getNameWithExtension(outPath);
        ffmpegProcess.relativeDirName = relativeDirName;
        return ffmpegProcess;
    }

    @Override
    public FFmpegProcess clone() {
        // Like the base clone, this keeps uid and status but leaves convertedTimeInMs at zero, and
        // it requires a non-null command.
        FFmpegProcess newProcess = FFmpegProcessQ.create(command.clone(), outPath, totalDurationInMs,relativeDirName);
        newProcess.uid = uid;
        newProcess.status = status;
        return newProcess;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the base fields, so it must be read only after super(in) has consumed
        // them.
        dest.writeString(this.relativeDirName);
    }

    public FFmpegProcessQ(Parcel in) {
        super(in);
        this.relativeDirName = in.readString();
    }

    /**
     * Separate creator so that unparceling yields an FFmpegProcessQ and reads the trailing
     * relativeDirName.
     */
    public static final Parcelable.Creator<FFmpegProcessQ> CREATOR = new Parcelable.Creator<FFmpegProcessQ>() {
        @Override
        public FFmpegProcessQ createFromParcel(Parcel source) {
            return new FFmpegProcessQ(source);
        }

        @Override
        public FFmpegProcessQ[] newArray(int size) {
            return new FFmpegProcessQ[size];
        }
    };
}
