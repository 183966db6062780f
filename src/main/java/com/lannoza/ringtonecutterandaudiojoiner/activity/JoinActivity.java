/*
 * Saves the join result. onSave opens an export dialog, and the chosen output file triggers one
 * FFmpeg command that concatenates every input's audio in list order into a 128k MP3. The
 * conversion job also gets the summed durations of all inputs as its expected length.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;
import com.lannoza.ringtonecutterandaudiojoiner.model.JoinMixMusic;

import java.util.List;

public class JoinActivity extends AbsJoinMixActivity {
    @Override
    public void onSave(final List audios) {
        showSaveDialog(audios);
    }

    private void showSaveDialog(final List<JoinMixMusic> audios) {
        String savePath = "RingtoneCutterandJoiner/Audio Join";

        // The default file name is the current time in milliseconds.
        String fileName = "" + System.currentTimeMillis();

        ExportFileDialog.show(getFragmentManager(), savePath, "join", fileName, "mp3", 0, new ExportFileDialog.ExportCallBack() {
            @Override
            public void onFileInfoSet(OutFile file) {
                startConvert(audios, file, savePath);
            }
        });
    }

    private void startConvert(List<JoinMixMusic> audios, OutFile file, String savePath) {
        MultiConvertActivity.ProcessBuilder builder = MultiConvertActivity.ProcessBuilder.obtain();
        Command command = getJoinFFMpegCommand(audios, file);

        // The sum is passed as the expected output length for the conversion job.
        int totalDuration = getTotalExpectedDuration(audios);

        builder.addCompatFfmpegProcess(command, file.path, totalDuration, savePath);
        convert(builder);
    }

    private Command getJoinFFMpegCommand(List<JoinMixMusic> audios, OutFile outFile) {
        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        // Inputs are added in list order, so input index i in the filter refers to the i-th list
        // item.
        for (JoinMixMusic item : audios) {
            builder.addCommand("-i", item.getPath());
        }

        String filter = "";
        for (int i = 0; i < audios.size(); i++) {
            // Builds one audio pad label per input. For 3 inputs this gives "[0:a][1:a][2:a]".
            filter += "[" + i + ":a]";
        }

        // Continuing the example, 3 inputs give "concat=n=3:v=0:a=1[a]", which is audio only with
        // no video output, labelled [a].
        filter += "concat=n=" + audios.size() + ":v=0:a=1[a]";
        builder.addCommand("-filter_complex", filter);
        // Only the concatenated [a] stream is written to the output.
        builder.addCommand("-map", "[a]");

        builder.addCommand("-acodec", "libmp3lame");
        // The bitrate is fixed at 128k for every join, unlike the equalizer, which reads the
        // source bitrate.
        builder.addCommand("-b:a", "128k");
        builder.addMetaData(outFile.title, outFile.artist, outFile.album);
        builder.finishCommand(outFile.path, true);
        return builder.build();
    }

    private int getTotalExpectedDuration(List<JoinMixMusic> audios) {
        int duration = 0;
        for (JoinMixMusic joinMusic : audios) {
            // Durations are added as ints, so an empty list gives 0.
            duration += joinMusic.getDuration();
        }

        return duration;
    }
}
