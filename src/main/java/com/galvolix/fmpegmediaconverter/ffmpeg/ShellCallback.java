package com.galvolix.fmpegmediaconverter.ffmpeg;

/**
 * Receives what a running ffmpeg process does. Every method does nothing by default, so callers
 * override only what they need.
 */
public class ShellCallback {

    /**
     * The command line first, then each line ffmpeg writes to stderr.
     */
    public void shellOut(String line) {
    }

    public void onStartProcess(Process process) {
    }

    public void processComplete(int exitValue) {
    }
}
