package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ordered ffmpeg argument list, excluding the binary path. Parcelable so it can be passed between
 * components; only string elements survive the parcel.
 */
public class Command implements Parcelable, Cloneable{
    private List mCommand;

    /**
     * The list is kept as given, not copied. A builder and the command it builds share one list.
     */
    private Command(List command){
        mCommand = command;
    }

    protected Command(Parcel in) {
        mCommand = in.createStringArrayList();
    }

    public static final Creator<Command> CREATOR = new Creator<Command>() {
        @Override
        public Command createFromParcel(Parcel in) {
            return new Command(in);
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    };

    @Override
    public Command clone(){
        // Copies the list so the clone can be edited without changing this command. The string
        // elements themselves are shared.
        return new Command(new ArrayList(mCommand));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list. runFmpegCommand inserts the binary path and "-y" into it, so running
     * a command changes it.
     */
    public List getCommand(){
        return mCommand;
    }

    public Builder toBuilder(){
        // The builder writes into this command's own list, so later additions show up in this
        // command.
        return new Builder(mCommand);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mCommand);
    }

    public static class Builder {
        private List command = new ArrayList();

        public Builder() {
        }

        public Builder(List command) {
            this.command = command;
        }

        /**
         * @param ffmpegCommands null safe, map of command names to command values
         * @return instance of Builder
         */
        public Builder addAll(Map ffmpegCommands) {
            if (ffmpegCommands == null || ffmpegCommands.isEmpty()) {
                return this;
            }

            for (Map.Entry command : (Set<Map.Entry>) ffmpegCommands.entrySet()) {
                addCommand((String) command.getKey(), (String) command.getValue());
            }
            return this;
        }

        /**
         * Adds command name and command value.
         * A leading "-" is added to the command name if missing.
         * <p>
         *
         * @param cmdName command name, ignored if null
         * @return instance of Builder
         */
        public Builder addCommand(String cmdName, String cmdArg) {
            if (cmdName == null) {
                return this;
            }
            if (!cmdName.startsWith("-")) {
                // For example "i" becomes "-i".
                cmdName = "".concat("-").concat(cmdName);
            }

            command.add(cmdName.trim());
            cmdArg = cmdArg == null ? null : cmdArg.trim();
            // A null argument is still appended as a null element, so names and values keep
            // alternating.
            command.add(cmdArg);
            return this;
        }

        /**
         * Adds COMMAND NAMES ONLY to list. A leading "-" is added if missing,
         * use addCommand(String cmdName, String cmdValue); for simplicity
         *
         * @param cmdName only cmdValue name
         * @return instance of Builder
         */
        public Builder addOption(String cmdName) {
            if (cmdName == null) {
                return this;
            }
            if (!cmdName.startsWith("-")) {
                cmdName = "".concat("-").concat(cmdName);
            }
            command.add(cmdName.trim());
            return this;
        }

        /**
         * Allows you to add custom values other than command name, cmdValue pair
         *
         * @param cmdValue command values eg `HuffYUV`
         * @return instance of Command.Builder
         */
        public Builder addValue(String cmdValue) {
            if (cmdValue == null) {
                return this;
            }
            command.add(cmdValue.trim());
            return this;
        }

        public Builder addMetaData(String title, String artist, String album) {
            // A null title, artist or album is written as the text "null" by string concatenation.
            addCommand("-metadata", "title=" + title);
            addCommand("-metadata", "artist=" + artist);
            addCommand("-metadata", "album=" + album);
            return this;
        }

        public Builder remove(int index) {
            // An out-of-range index is ignored rather than thrown.
            if (index < 0 || index >= command.size()) return this;
            command.remove(index);
            return this;
        }

        public int size() {
            return command.size();
        }

        public Builder startCommand() {
            // The thread count follows the device, e.g. 8 cores gives "-threads 8".
            int cores = Runtime.getRuntime().availableProcessors();
            addOption("-y");
            addCommand("-threads", "" + cores);
            return this;
        }

        public Builder finishCommand(String outPath, boolean needStrictExperimental) {
            if (needStrictExperimental) {
                addCommand("-strict", "experimental");
            }
            // The output path must be the last element, so this goes at the end. A null path adds
            // nothing.
            addValue(outPath);
            return this;
        }

        public Command build(){
            return new Command(command);
        }
    }
}
