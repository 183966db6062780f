/*
 * Callbacks from CircleBar carrying the sweep as a fraction of its maximum.
 */
package com.lannoza.ringtonecutterandaudiojoiner.widget.circlebar;

public interface OnCircleBarRotatingListener {
	public void onStart(float progress);
	public void selected(float progress);
	public void onRelease(float progress);
}
