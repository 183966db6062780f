/*
 * Callbacks for a range seek bar that report the start, movement and stop of a single thumb, and
 * movement or stop of both min and max values together.
 */
package com.galvolix.audioeffects.audiopreview.rangeseekbar;

public interface AudioPreviewOnRangeSeekBarListener {
    void onSeek(AudioPreviewRangeSeekBar bar, int thumbIndex, float value);

    void onSeekBoth(AudioPreviewRangeSeekBar bar, int thumbIndex, float minValue, float maxValue);

    void onSeekStart(AudioPreviewRangeSeekBar bar, int thumbIndex, float value);

    void onSeekStop(AudioPreviewRangeSeekBar bar, int thumbIndex, float value);

    void onStopSeekBoth(AudioPreviewRangeSeekBar bar, float minValue, float maxValue);
}
