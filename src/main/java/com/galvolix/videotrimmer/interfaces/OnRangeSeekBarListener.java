/*
 * Callback contract a RangeSeekBarView uses to report thumb drags: start, move and stop for one
 * thumb by index, plus moving and releasing both thumbs together.
 */
package com.galvolix.videotrimmer.interfaces;

import com.galvolix.videotrimmer.view.RangeSeekBarView;

public interface OnRangeSeekBarListener {
    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);
    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);
    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
    void onSeekBoth(RangeSeekBarView rangeSeekBarView, int dif, float start, float end);
    void onStopSeekBoth(RangeSeekBarView rangeSeekBarView, float start, float end);
}
