package com.galvolix.videotrimmer.interfaces;

/**
 * Told of the playback position: time and max in ms, scale in percent of max.
 */
public interface OnProgressVideoListener {
    void updateProgress(int time, int max, float scale);
}
