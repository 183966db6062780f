/*
 * Holds the state of one ffmpeg conversion job: its command, output path, title, progress in
 * milliseconds, status and uid. create builds a fresh job without status or uid. obtain copies
 * every field but shares the same Command object. clone copies the Command through its own clone
 * and keeps uid and status, but leaves convertedTimeInMs at zero. writeToParcel and the Parcel
 * constructor must keep the same field order. status travels as its ordinal, with -1 standing for
 * null.
 */
package com.galvolix.fmpegmediaconverter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.ipaulpro.afilechooser.utils.FileUtils;

public class FFmpegProcess implements Parcelable, Cloneable {

    public int totalDurationInMs;
    public int convertedTimeInMs;
    public Command command;
    public String outPath;
    public String processTitle;
    /**
     * Ordinals of these constants are written to parcels, so reordering or inserting constants
     * changes which status a parcel reads back as.
     */
    public enum Status {
        SUCCESS, FAIL, NO_LEFT_SPACE_ERROR,  CANCEL, RUNNING, PENDING, MIGRATING, MIGRATED
    }
    public Status status;
    public String uid;

    public FFmpegProcess() {
    }

    public static FFmpegProcess create(Command command, String outPath, int totalDurationInMs) {
        FFmpegProcess ffmpegProcess = new FFmpegProcess();
        ffmpegProcess.command = command;
        ffmpegProcess.outPath = outPath;
        ffmpegProcess.totalDurationInMs = totalDurationInMs;
        ffmpegProcess.processTitle = FileUtils.getNameWithExtension(outPath);
        return ffmpegProcess;
    }

    public static FFmpegProcess obtain(FFmpegProcess src) {
        if (src == null) return null;
        FFmpegProcess process = new FFmpegProcess();
        process.status = src.status;
        process.totalDurationInMs = src.totalDurationInMs;
        process.convertedTimeInMs = src.convertedTimeInMs;
        process.uid = src.uid;
        process.command = src.command;
        process.outPath = src.outPath;
        process.processTitle = src.processTitle;
        return process;
    }

    @Override
    public FFmpegProcess clone() {
        // Throws NullPointerException when command is null, since command.clone() is called
        // unconditionally.
        FFmpegProcess newProcess =FFmpegProcess.create(command.clone(),outPath,totalDurationInMs);
        newProcess.uid = uid;
        newProcess.status = status;
        return newProcess;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in the Parcel constructor exactly, or later fields
        // are read from the wrong positions.
        dest.writeParcelable(this.command, flags);
        dest.writeString(this.outPath);
        dest.writeInt(this.totalDurationInMs);
        dest.writeInt(this.convertedTimeInMs);
        dest.writeString(this.processTitle);
        dest.writeString(this.uid);
        // Null status is encoded as -1 because an ordinal is never negative.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
    }

    protected FFmpegProcess(Parcel in) {
        this.command = in.readParcelable(Command.class.getClassLoader());
        this.outPath = in.readString();
        this.totalDurationInMs = in.readInt();
        this.convertedTimeInMs = in.readInt();
        this.processTitle = in.readString();
        this.uid = in.readString();
        int tmpStatus = in.readInt();
        // For example, 0 maps back to SUCCESS and 4 to RUNNING, while -1 restores null.
        this.status = tmpStatus == -1 ? null : Status.values()[tmpStatus];
    }

    public static final Parcelable.Creator<FFmpegProcess> CREATOR = new Parcelable.Creator<FFmpegProcess>() {
        @Override
        public FFmpegProcess createFromParcel(Parcel source) {
            return new FFmpegProcess(source);
        }

        @Override
        public FFmpegProcess[] newArray(int size) {
            return new FFmpegProcess[size];
        }
    };
}
