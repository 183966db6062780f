/*
 * Draws a circular progress dial from supplied drawables and lets the user drag a finger around it
 * to set a value. onMeasure fixes the centre, ring radius and the bounds rectangles that onDraw
 * uses after translating the canvas to the centre. onTouchEvent turns finger positions into the
 * shared field angle, which onDraw uses to clip the active ring and rotate the indicator. Listener
 * callbacks receive that angle divided by maxSweepAngle.
 */
package com.lannoza.ringtonecutterandaudiojoiner.widget.circlebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleBar extends View {
	/**
	 * Ring radius, half the smaller measured side; every rectangle here is centred on the origin
	 * because onDraw translates to the view centre first.
	 */
	private int sideOfRing = 0;
	private float centerX = 0;
	private float centerY = 0;
	private Rect rectRing = new Rect();
	private RectF rectForPath = new RectF();
	private Rect rectBackground = new Rect();
	/**
	 * Insets the background from the ring and also sets the touch radius: only points closer than
	 * sideOfRing - margin to the centre can start or continue a drag.
	 */
	private int margin = 10;

	private boolean isCalculateDraw = false;
	private Path path = new Path();

	private Drawable ivRingNormal = null;
	private Drawable ivRingActive = null;
	private Drawable ivBackground = null;
	private Drawable ivCalculateDraw = null;

	private Drawable ivSelectedNormal = null;
	private Drawable ivSelectedPressed = null;

	private OnCircleBarRotatingListener circleBarRotatingListener = null;

	/**
	 * Degrees clockwise from the positive x axis, as Canvas measures them; a start of 130 plus a
	 * sweep of 290 ends at 420, which is 60.
	 */
	private int startAngle = 130;
	private int maxSweepAngle = 290;

	/**
	 * Current sweep measured from startAngle, held in 0..maxSweepAngle by touch handling and
	 * setProgressValue.
	 */
	private float angle = 290f;
	private float maxAngle = 290f;

	public float curAngle = 0;
	private boolean isPositionOne = false;
	private boolean isPositionTwo = false;

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Build.VERSION.SDK is a string, so it is parsed before comparing; the software layer
		// keeps canvas.clipPath in onDraw working where hardware acceleration would not.
		if (Integer.parseInt(Build.VERSION.SDK) > 13) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * The result is always 0..90, measured from the horizontal through the centre. Callers pick
	 * the quadrant.
	 */
	private float getDegrees(float x, float y) {
		// Example: a point 10 right and 10 above the centre is about 14.14 away, and asin(10 /
		// 14.14) gives 45.
		return (float) Math.toDegrees(Math.asin(Math.abs(y - centerY)
				/ getDistanceFromCenter(x, y)));

	}

	private float getDistanceFromCenter(float x, float y) {
		return (float) Math.sqrt(Math.pow(x - centerX, 2)
				+ Math.pow(y - centerY, 2));
	}

	/**
	 * Point on the ring's outer circle at the given angle, relative to the centre, matching the
	 * translated canvas.
	 */
	private PointF getPointF(double angle) {
		double angleInRadian = Math.toRadians(angle);
		double cx = sideOfRing * Math.cos(angleInRadian);
		double cy = sideOfRing * Math.sin(angleInRadian);
		return new PointF((float) cx, (float) cy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.translate(centerX, centerY);
		if (ivRingNormal != null && !rectRing.isEmpty()) {
			canvas.save();
			ivRingNormal.setBounds(rectRing);
			ivRingNormal.draw(canvas);
			canvas.restore();
		}
		if (ivRingActive != null && !rectRing.isEmpty()) {
			ivRingActive.setBounds(rectRing);
			canvas.save();
			path.reset();
			// Arc plus lines to the centre form a pie slice, so clipping shows only the swept part
			// of the active ring; start 130 with angle 145 shows 130 to 275.
			path.addArc(rectForPath, startAngle, angle);
			path.moveTo(0, 0);
			PointF pointF = getPointF(startAngle);
			path.lineTo(pointF.x, pointF.y);
			pointF = getPointF(startAngle + angle);
			path.lineTo(pointF.x, pointF.y);
			path.close();
			canvas.clipPath(path);
			ivRingActive.setBounds(rectRing);
			ivRingActive.draw(canvas);
			canvas.restore();
		}

		// background
		if (ivBackground != null && !rectBackground.isEmpty()) {
			canvas.save();
			ivBackground.setBounds(rectBackground);
			ivBackground.draw(canvas);
			canvas.restore();
		}

		// selected normal

		if (ivSelectedNormal != null && !rectBackground.isEmpty()) {
			canvas.save();
			ivSelectedNormal.setBounds(rectBackground);
			// Rotation is about the origin, which is the view centre after the translate, so the
			// indicator turns with the sweep.
			canvas.rotate(angle - 8);
			ivSelectedNormal.draw(canvas);
			canvas.restore();
		}

		if (isCalculateDraw) {

			if (ivCalculateDraw != null && !rectBackground.isEmpty()) {
				canvas.save();
				ivCalculateDraw.setBounds(rectBackground);
				ivCalculateDraw.draw(canvas);
				canvas.restore();
			}

			// selected pressed
			if (ivSelectedPressed != null && !rectBackground.isEmpty()) {
				canvas.save();
				ivSelectedPressed.setBounds(rectBackground);
				canvas.rotate(angle - 8);
				ivSelectedPressed.draw(canvas);
				canvas.restore();
			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int suggestedMinWidth = getSuggestedMinimumWidth();
		int suggestedMinHeight = getSuggestedMinimumHeight();
		final int w = View.getDefaultSize(suggestedMinWidth, widthMeasureSpec);
		final int h = View
				.getDefaultSize(suggestedMinHeight, heightMeasureSpec);

		// Using the smaller side keeps the ring inside both dimensions; centres use integer
		// division, so a width of 301 gives 150.
		final int side = Math.min(w, h);
		setMeasuredDimension(w, h);
		sideOfRing = side / 2;
		centerX = w / 2;
		centerY = h / 2;
		rectRing.set(-sideOfRing, -sideOfRing, sideOfRing, sideOfRing);
		rectForPath.set(rectRing);
		rectBackground.set(-sideOfRing + margin, -sideOfRing + margin,
				sideOfRing - margin, sideOfRing - margin);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Returning true even for presses outside the inner circle keeps later events coming;
			// they are then ignored until a press lands inside.
			if (getDistanceFromCenter(x, y) < sideOfRing - margin) {
				isCalculateDraw = true;
				if (circleBarRotatingListener != null) {
					circleBarRotatingListener.onStart(angle / maxSweepAngle);
				}
			}

			return true;
		case MotionEvent.ACTION_MOVE:
			if (isCalculateDraw) {
				if (getDistanceFromCenter(x, y) > sideOfRing - margin) {
					isCalculateDraw = false;
				} else if (getDistanceFromCenter(x, y) < sideOfRing - margin) {
					isCalculateDraw = true;
					// Each quadrant turns the 0..90 result into a Canvas angle, then subtracts
					// startAngle. With start 130: upper-right at 45 is 315, giving 185;
					// lower-right at 30 is written as 390 to continue past the wrap, giving 260;
					// lower-left at 60 is 120, giving -10, later clamped to 0. Points exactly on
					// an axis match no branch, so curAngle keeps its last value.
					if (x > centerX && y < centerY && !isPositionOne) {
						curAngle = 360 - startAngle - getDegrees(x, y);

					} else if (x < centerX && y < centerY && !isPositionOne
							&& !isPositionTwo) {
						curAngle = 180 - startAngle + getDegrees(x, y);

					} else if (x > centerX && y > centerY && !isPositionOne
							&& !isPositionTwo) {
						curAngle = 360 - startAngle + getDegrees(x, y);
					} else if (x < centerX && y > centerY && !isPositionTwo) {
						curAngle = 180 - startAngle - getDegrees(x, y);
					}
					angle = curAngle;
					if (angle > maxSweepAngle) {
						angle = maxSweepAngle;
					}

					if (angle < 0) {
						angle = 0;
					}
					maxAngle = angle;
					if (circleBarRotatingListener != null) {
						circleBarRotatingListener.selected(maxAngle
								/ maxSweepAngle);
					}

				}
			} else {
				return true;
			}

			break;
		case MotionEvent.ACTION_UP:
			// Ending the drag hides the pressed drawables on the redraw below before the final
			// fraction is reported.
			isPositionOne = isPositionTwo = isCalculateDraw = false;
			if (circleBarRotatingListener != null) {
				circleBarRotatingListener.onRelease(angle / maxSweepAngle);
			}
			break;
		// Other actions, such as cancel, return without redrawing.
		default:
			return true;
		}
		invalidate();
		return true;
	}

	/**
	 * angle is not rescaled, so the fraction reported for the same position changes.
	 */
	public void setMaxSweepAngle(int value) {
		maxSweepAngle = value;
		invalidate();
	}

	public void setOnCircleBarRotatingListener(
			OnCircleBarRotatingListener listener) {
		circleBarRotatingListener = listener;
	}

	public void setProgressBackgroundResId(int resId) {
		ivBackground = getResources().getDrawable(resId);
		invalidate();
	}

	public void setProgressRingActiveResId(int resId) {
		ivRingActive = getResources().getDrawable(resId);
		invalidate();
	}

	public void setProgressRingNormalResId(int resId) {
		ivRingNormal = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * The negated tests also catch NaN, which becomes 1; 0.5 with a sweep of 290 gives 145. No
	 * listener is called.
	 */
	public void setProgressValue(float ratio) {
		if (!(ratio <= 1f))
			ratio = 1;
		if (!(ratio >= 0))
			ratio = 0;
		angle = ratio * maxSweepAngle;
		invalidate();
	}

	public void setSelectedNormalIndResId(int resId) {
		ivSelectedNormal = getResources().getDrawable(resId);
		invalidate();
	}

	public void setSelectedPressedIndResId(int resId) {
		ivSelectedPressed = getResources().getDrawable(resId);
		invalidate();
	}

	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
		invalidate();
	}
}
