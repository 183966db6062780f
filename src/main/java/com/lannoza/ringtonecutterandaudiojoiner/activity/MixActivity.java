/*
 * Mixes several audio files into one MP3 by running an FFmpeg amix command through
 * MultiConvertActivity's process builder. onSave first asks for output file details with
 * ExportFileDialog. Its callback calls startConvert, which builds the command and works out the
 * expected duration as the longest input, then hands both to convert. The order of the input list
 * fixes the labels [0:a] to [n-1:a] that the filter refers to.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;
import com.lannoza.ringtonecutterandaudiojoiner.model.JoinMixMusic;

import java.util.List;

public class MixActivity extends AbsJoinMixActivity {
    /**
     * Adds one "-i" per file, then the filter, the output map, 128k MP3 encoding and metadata
     * tags. For two inputs the filter is "[0:a][1:a]amix=inputs=2:duration=longest[a]".
     */
    private Command getMixFFMpegCommand(List<JoinMixMusic> musics, OutFile outFile) {
        StringBuilder inputLabels = new StringBuilder();

        Command.Builder commandBuilder = new Command.Builder();
        commandBuilder.startCommand();
        for (JoinMixMusic music : musics) {
            commandBuilder.addCommand("-i", music.getPath());
        }

        // Label i refers to the i-th "-i" added above, so both loops must walk the list in the
        // same order.
        for (int i = 0; i < musics.size(); i++) {
            inputLabels.append("[");
            inputLabels.append(i);
            inputLabels.append(":a]");
        }

        // duration=longest keeps the mix running until the longest input ends, which is why the
        // expected duration is the maximum.
        String filterString = inputLabels + "amix=inputs=" + musics.size() + ":duration=longest[a]";
        commandBuilder.addCommand("-filter_complex", filterString);
        commandBuilder.addCommand("-map", "[a]");
        commandBuilder.addCommand("-acodec", "libmp3lame");
        commandBuilder.addCommand("-b:a", "128k");
        commandBuilder.addMetaData(outFile.title, outFile.artist, outFile.album);
        commandBuilder.finishCommand(outFile.path, true);

        return commandBuilder.build();
    }

    /**
     * Returns the largest duration, in the milliseconds that ClipItem supplies, cast to int. An
     * empty list gives 0.
     */
    private int getTotalExpectedDuration(List<JoinMixMusic> musics) {
        int duration = 0;
        for (JoinMixMusic music : musics) {
            if (music.getDuration() > duration) {
                duration = (int) music.getDuration();
            }
        }
        return duration;
    }

    private void startConvert(final List<JoinMixMusic> musics, OutFile outFile, String relativeDirectory) {
        MultiConvertActivity.ProcessBuilder builder = MultiConvertActivity.ProcessBuilder.obtain();

        Command command = getMixFFMpegCommand(musics, outFile);

        int totalDuration = getTotalExpectedDuration(musics);
        builder.addCompatFfmpegProcess(command, outFile.path, totalDuration, relativeDirectory);

        convert(builder);
    }

    @Override
    public void onSave(final List<JoinMixMusic> joinMixMusics) {
        final String relativeDirectory = "RingtoneCutterandJoiner/Audio Mix";
        // The current time in milliseconds is the default file name, so repeated saves get
        // different names.
        final String name = "" + System.currentTimeMillis();
        ExportFileDialog.show(getFragmentManager(), relativeDirectory, "mix", name, "mp3", 0, new ExportFileDialog.ExportCallBack() {
            @Override
            public void onFileInfoSet(OutFile outFile) {
                startConvert(joinMixMusics, outFile, relativeDirectory);
            }
        });
    }
}
