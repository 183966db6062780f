/*
 * Draws a two-handle range selector over a timeline strip and turns touch drags into listener
 * callbacks. Each thumb holds both a pixel position and a value on a 0 to 100 scale, and
 * scaleToPixel and pixelToScale convert between them across the span from mPixelRangeMin to
 * mPixelRangeMax, which onMeasure derives from the width, padding and thumb bitmap width.
 * onMeasure also places the thumbs at 0 and 100 on its first pass, so initMaxWidth, which records
 * their pixel distance as the widest allowed selection, gives a meaningful limit only after
 * measurement. ACTION_DOWN picks one thumb or the whole window, and ACTION_MOVE moves it while
 * keeping the pair ordered, inside the range and no wider than mMaxWidth.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galvolix.videotrimmer.R;
import com.galvolix.videotrimmer.interfaces.OnRangeSeekBarListener;

import java.util.ArrayList;
import java.util.List;

public class RangeSeekBarView extends View {
  /**
   * Values of mCurrentThumb: -1 means no drag is active, 0 and 1 are thumb indexes, and 2 means
   * the whole selected window is being dragged.
   */
  private static final int NO_ITEM_SELECT = -1;
  private static final int TWO_ITEM_SELECT = 2;

  private int mViewWidth;
  /**
   * Widest allowed pixel distance between the thumbs, set by initMaxWidth; it stays 0 until that
   * is called.
   */
  private float mMaxWidth;
  /**
   * Pixel bounds that thumb positions are clamped to; they leave one thumb bitmap width free on
   * each side so the bitmaps drawn outside the thumbs stay in view.
   */
  private float mPixelRangeMin;
  private float mPixelRangeMax;
  private float mThumbWidth;
  private float mThumbHeight;
  private int mHeightTimeLine;
  private final Paint mShadow = new Paint();
  private final Paint mLine = new Paint();
  /**
   * Set in init and cleared by the first onMeasure, so later measure passes do not reset thumbs
   * the user has already moved.
   */
  private boolean mFirstRun;
  private List<OnRangeSeekBarListener> mListeners;
  private List<Thumb> mThumbs;
  private float mLastTouchX;
  private int mCurrentThumb = NO_ITEM_SELECT;

  public RangeSeekBarView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Dims the parts of the timeline outside the selection: from the range start up to the left
   * thumb, and from the right thumb to the range end, each drawn only when that part has a
   * positive width.
   */
  private void drawShadow(Canvas canvas) {
    if (!mThumbs.isEmpty()) {
      for (Thumb th : mThumbs) {
        int index = th.getIndex();
        float pos = th.getPos();
        if (index == 0) {
          if (pos > mPixelRangeMin) {
            Rect shadowLeft = new Rect((int) mPixelRangeMin, 0, (int) pos, mHeightTimeLine);
            canvas.drawRect(shadowLeft, mShadow);
          }
        } else {
          if (pos < mPixelRangeMax) {
            Rect shadowRight = new Rect((int) pos, 0, (int) mPixelRangeMax, mHeightTimeLine);
            canvas.drawRect(shadowRight, mShadow);
          }
        }
      }
    }
  }

  private void drawThumbs(Canvas canvas) {
    if (!mThumbs.isEmpty()) {
      Thumb first = mThumbs.get(0);
      // The code treats index 0 as the left thumb and index 1 as the right one throughout.
      Thumb last = mThumbs.get(1);

      // Draw line top
      canvas.drawRect(first.getPos(), getPaddingTop(),
          last.getPos(), getPaddingTop() + 2, mLine);
      // Draw line bottom
      canvas.drawRect(first.getPos(), getPaddingTop() + mHeightTimeLine - 2,
          last.getPos(), getPaddingTop() + mHeightTimeLine, mLine);
      // Draw left bound
      canvas.drawRect(first.getPos(), getPaddingTop(),
          first.getPos() + 2, getPaddingTop() + mHeightTimeLine, mLine);
      // Draw right bound
      canvas.drawRect(last.getPos() - 2, getPaddingTop(),
          last.getPos(), getPaddingTop() + mHeightTimeLine, mLine);

      // Draw seek
      canvas.drawCircle(first.getPos(), ((float) getPaddingTop() + mHeightTimeLine) / 2f,
          mCurrentThumb == 0 ? 14 : 10, mLine);
      canvas.drawCircle(last.getPos(), ((float) getPaddingTop() + mHeightTimeLine) / 2f,
          mCurrentThumb == 1 ? 14 : 10, mLine);

      for (Thumb th : mThumbs) {
        if (th.getIndex() == 0) {
          // The left bitmap is drawn ending at the thumb position and the right one starting at
          // it, so both sit outside the selection, below the timeline; getClosestThumb uses hit
          // zones that lean the same way.
          canvas.drawBitmap(th.getBitmap(), th.getPos() - mThumbWidth,
              getPaddingTop() + mHeightTimeLine, null);
        } else {
          canvas.drawBitmap(th.getBitmap(), th.getPos(), getPaddingTop() + mHeightTimeLine, null);
        }
      }
    }
  }

  /**
   * Syncs a thumb's 0 to 100 value from its pixel position and reports it through onSeek; callers
   * set the position first.
   */
  private void calculateThumbValue(int index) {
    if (index < mThumbs.size() && !mThumbs.isEmpty()) {
      Thumb th = mThumbs.get(index);
      th.setVal(pixelToScale(th.getPos()));
      onSeek(this, index, th.getVal());
    }
  }

  private void calculateThumbPos(int index) {
    if (index < mThumbs.size() && !mThumbs.isEmpty()) {
      Thumb th = mThumbs.get(index);
      th.setPos(scaleToPixel(th.getVal()));
    }
  }

  /**
   * Linear mapping of a 0 to 100 value onto the pixel range, e.g. with min 40 and max 440, value
   * 25 gives 0.25 * 400 + 40 = 140; pixelToScale is its inverse.
   */
  private float scaleToPixel(float scaleValue) {
    return (scaleValue / 100) * (mPixelRangeMax - mPixelRangeMin) + mPixelRangeMin;
  }

  private float pixelToScale(float pixelValue) {
    float scale = (pixelValue - mPixelRangeMin) * 100 / (mPixelRangeMax - mPixelRangeMin);
    return scale;
  }

  /**
   * If moving one thumb by dx would widen the selection past mMaxWidth, the other thumb is dragged
   * along so the span stays exactly mMaxWidth, e.g. left at 100, right at 300, max 200, dx -10:
   * right moves to 290.
   */
  private void checkPositionThumb(Thumb leftThumb, Thumb rightThumb, float dx, boolean toLeft) {
    // Check and align Thumb
    if (toLeft && dx < 0) {
      if (rightThumb.getPos() - (leftThumb.getPos() + dx) > mMaxWidth) {
        rightThumb.setPos(leftThumb.getPos() + dx + mMaxWidth);
        setThumbPos(1, rightThumb.getPos());
      }
    } else if (!toLeft && dx > 0) {
      if (rightThumb.getPos() + dx - leftThumb.getPos() > mMaxWidth) {
        leftThumb.setPos(rightThumb.getPos() + dx - mMaxWidth);
        setThumbPos(0, leftThumb.getPos());
      }
    }
  }

  /**
   * Shifts the whole window by dx while trying to keep its width equal to distance. The edge in
   * the direction of travel is moved and clamped first, and the other edge follows from it. The
   * final clamps can still narrow the window when distance exceeds the range.
   */
  private void moveBothSeek(float dx, boolean toLeft, float distance) {
    Thumb thumbLeft = mThumbs.get(0);
    Thumb thumbRight = mThumbs.get(1);
    float posLeft = 0;
    float posRight = 0;
    if (toLeft) {
      posLeft = thumbLeft.getPos() + dx;
      if (posLeft < mPixelRangeMin) {
        posLeft = mPixelRangeMin;
      }
      posRight = posLeft + distance;
    } else {
      posRight = thumbRight.getPos() + dx;
      if (posRight > mPixelRangeMax) {
        posRight = mPixelRangeMax;
      }
      posLeft = posRight - distance;
    }

    if (posLeft < mPixelRangeMin) {
      posLeft = mPixelRangeMin;
    }
    if (posRight > mPixelRangeMax) {
      posRight = mPixelRangeMax;
    }

    thumbRight.setPos(posRight);
    // Both values are recomputed here instead of through setThumbPos, so a single onSeekBoth call
    // reports the new pair rather than two onSeek calls.
    thumbRight.setVal(pixelToScale(thumbRight.getPos()));

    thumbLeft.setPos(posLeft);
    thumbLeft.setVal(pixelToScale(thumbLeft.getPos()));

    onSeekBoth(this, thumbLeft.getVal(), thumbRight.getVal());

    invalidate();
  }

  /**
   * Thumb 0 is hit within 1.5 thumb widths to its left and 0.5 to its right, and thumb 1 the
   * reverse. E.g. width 20, left at 100, right at 110: x 85 hits only thumb 0, while x 105 hits
   * both. For that case the overlap check leaves it unresolved and the span test from 80 to 130
   * returns 2, a drag of both.
   */
  private int getClosestThumb(float curX) {
    int closestThumb = NO_ITEM_SELECT;

    if (!mThumbs.isEmpty()) {
      boolean notCloseToAnyThumb = true;
      boolean between = false;
      for (int i = 0; i < mThumbs.size(); i++) {
        double range = i == 0 ? 0.5 : 1.5;
        float upperBound = mThumbs.get(i).getPos() + (float) range * mThumbWidth;
        range = i == 0 ? 1.5 : 0.5;
        float lowerBound = mThumbs.get(i).getPos() - (float) range * mThumbWidth;

        if (curX >= lowerBound && curX <= upperBound) {
          if (notCloseToAnyThumb) {
            closestThumb = mThumbs.get(i).getIndex();
            notCloseToAnyThumb = false;
          } else {
            closestThumb = NO_ITEM_SELECT;
            between = true;
            break;
          }
        }
      }
      if (between) {
        // When the zones overlap, a touch clearly past either thumb's bitmap side still selects
        // that single thumb.
        if (curX <= mThumbs.get(0).getPos() - 0.5 * mThumbWidth) {
          closestThumb = 0;
        } else if (curX >= mThumbs.get(1).getPos() + 0.5 * mThumbWidth) {
          closestThumb = 1;
        }
      }

      if (closestThumb == NO_ITEM_SELECT) {
        // Touches between the thumbs, or within one bitmap width outside them, that hit no single
        // thumb select the whole window.
        if (curX >= mThumbs.get(0).getPos() - mThumbWidth
            && curX <= mThumbs.get(1).getPos() + mThumbWidth) {
          closestThumb = TWO_ITEM_SELECT;
        }
      }
    }
    return closestThumb;
  }

  private void init() {
    mThumbs = Thumb.initThumbs(getContext());

    mThumbWidth = Thumb.getWidthBitmap(mThumbs);
    mThumbHeight = Thumb.getHeightBitmap(mThumbs);
    mHeightTimeLine =
        getContext().getResources().getDimensionPixelOffset(R.dimen.vtrim_frames_video_height);

    setFocusable(true);
    setFocusableInTouchMode(true);
    mFirstRun = true;

    int shadowColor = ContextCompat.getColor(getContext(), R.color.vtrim_shadow_color);
    mShadow.setAntiAlias(true);
    mShadow.setColor(shadowColor);
    // Alpha 140 of 255 lets the frames under the shadow stay partly visible.
    mShadow.setAlpha(140);

    int lineColor = ContextCompat.getColor(getContext(), R.color.vtrim_line_color);
    mLine.setAntiAlias(true);
    mLine.setColor(lineColor);
  }

  /**
   * Listener dispatchers return early when no listener was ever added, since the list is created
   * lazily.
   */
  private void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
    if (mListeners == null) return;

    for (OnRangeSeekBarListener itemListener : mListeners) {
      itemListener.onSeek(rangeSeekBarView, index, value);
    }
  }

  private void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
    if (mListeners == null) return;

    for (OnRangeSeekBarListener itemListener : mListeners) {
      itemListener.onSeekStart(rangeSeekBarView, index, value);
    }
  }

  private void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
    if (mListeners == null) return;

    for (OnRangeSeekBarListener itemListener : mListeners) {
      itemListener.onSeekStop(rangeSeekBarView, index, value);
    }
  }

  private void onSeekBoth(RangeSeekBarView rangeSeekBarView, float leftValue, float rightValue) {
    if (mListeners == null) return;

    for (OnRangeSeekBarListener itemListener : mListeners) {
      // The current selection code is passed along, which is 2 for a window drag or 0 or 1 when a
      // single-thumb drag has reached mMaxWidth.
      itemListener.onSeekBoth(rangeSeekBarView, mCurrentThumb, leftValue, rightValue);
    }
  }

  private void onStopSeekBoth(RangeSeekBarView rangeSeekBarView, float leftValue, float rightValue) {
    if (mListeners == null) return;

    for (OnRangeSeekBarListener itemListener : mListeners) {
      itemListener.onStopSeekBoth(rangeSeekBarView, leftValue, rightValue);
    }
  }

  /**
   * Moves a thumb in pixels, then derives its value, notifies onSeek and schedules a redraw.
   */
  private void setThumbPos(int curThumb, float curX) {
    mThumbs.get(curThumb).setPos(curX);
    calculateThumbValue(curThumb);
    invalidate();
  }

  /**
   * Sets a thumb by value and derives its pixel position. Unlike seekThumb it does no ordering or
   * width checks and fires no listener.
   */
  public void setThumbValue(int index, float value) {
    mThumbs.get(index).setVal(value);
    calculateThumbPos(index);
    invalidate();
  }

  public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
    if (mListeners == null) {
      mListeners = new ArrayList<>();
    }
    mListeners.add(listener);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawShadow(canvas);
    drawThumbs(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int minW = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
    mViewWidth = resolveSizeAndState(minW, widthMeasureSpec, 1);

    // Height fits the timeline strip plus the thumb bitmaps drawn below it, plus vertical padding.
    int minH = getPaddingBottom() + getPaddingTop() + (int) mThumbHeight + mHeightTimeLine;

    int viewHeight = resolveSizeAndState(minH, heightMeasureSpec, 1);

    setMeasuredDimension(mViewWidth, viewHeight);

    mPixelRangeMin = mThumbWidth + getPaddingLeft();
    mPixelRangeMax = mViewWidth - mThumbWidth - getPaddingRight();

    if (mFirstRun) {
      for (int i = 0; i < mThumbs.size(); i++) {
        Thumb th = mThumbs.get(i);
        // First layout puts thumb 0 at value 0 and thumb 1 at value 100, i.e. at the two ends of
        // the pixel range.
        th.setVal(i * 100);
        th.setPos(scaleToPixel(th.getVal()));
      }
      mFirstRun = false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float curX = event.getX();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        mLastTouchX = curX;
        mCurrentThumb = getClosestThumb(curX);

        if (mCurrentThumb != TWO_ITEM_SELECT) {
          if (mCurrentThumb == NO_ITEM_SELECT) {
            Thumb thumbLeft = mThumbs.get(0);
            Thumb thumbRight = mThumbs.get(1);
            // A tap outside the current selection jumps the nearer thumb to the finger, but only
            // if the new span would not exceed mMaxWidth. Otherwise the touch is consumed with no
            // thumb selected, so the following moves are ignored.
            if (curX < thumbLeft.getPos() && curX >= mPixelRangeMin) {
              float distance = thumbRight.getPos() - curX;
              if (distance <= mMaxWidth) {
                setThumbPos(0, curX);
                mCurrentThumb = 0;
              } else {
                return true;
              }
            } else if (curX > thumbRight.getPos() && curX <= mPixelRangeMax) {
              float distance = curX - thumbLeft.getPos();
              if (distance <= mMaxWidth) {
                setThumbPos(1, curX);
                mCurrentThumb = 1;
              } else {
                return true;
              }
            } else {
              return true;
            }
          }

          Thumb th = mThumbs.get(mCurrentThumb);
          onSeekStart(this, mCurrentThumb, th.getVal());
          invalidate();
        }
        break;
      }

      case MotionEvent.ACTION_UP: {
        if (mCurrentThumb == NO_ITEM_SELECT) {
          break;
        }

        if (mCurrentThumb == TWO_ITEM_SELECT) {
          onStopSeekBoth(this, mThumbs.get(0).getVal(), mThumbs.get(1).getVal());
          break;
        }

        Thumb th = mThumbs.get(mCurrentThumb);

        onSeekStop(this, mCurrentThumb, th.getVal());
        mCurrentThumb = NO_ITEM_SELECT; //reset previous touch
        invalidate();
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        if (mCurrentThumb == NO_ITEM_SELECT) {
          return true;
        }

        // dx is measured from the last touch point this method recorded.
        float dx = curX - mLastTouchX;

        if (mCurrentThumb == TWO_ITEM_SELECT) {
          Thumb thumbLeft = mThumbs.get(0);
          Thumb thumbRight = mThumbs.get(1);
          float distance = thumbRight.getPos() - thumbLeft.getPos();
          boolean toLeft = dx < 0;

          moveBothSeek(dx, toLeft, distance);

          mLastTouchX = curX;
          return true;
        }

        Thumb currentThumb = mThumbs.get(mCurrentThumb);

        Thumb anotherThumb = mThumbs.get(mCurrentThumb == 0 ? 1 : 0);

        float pos = currentThumb.getPos() + dx;
        float distance = Math.abs(currentThumb.getPos() - anotherThumb.getPos());

        boolean maxIsReached = distance >= mMaxWidth;

        if (mCurrentThumb == 0) {
          boolean toLeft = dx < 0;

          // Dragging the left thumb further left once the span is already at the limit shifts the
          // whole window instead of growing it.
          if (toLeft && maxIsReached) {
            moveBothSeek(dx, true, mMaxWidth);
            mLastTouchX = curX;
            return true;
          }

          // The thumbs may meet but never cross; a position past the other thumb or the range edge
          // snaps to it. mLastTouchX is not advanced in these clamped branches, so the next dx is
          // measured from the last unclamped touch point.
          if (pos >= anotherThumb.getPos()) {
            currentThumb.setPos(anotherThumb.getPos());
          } else if (pos <= mPixelRangeMin) {
            currentThumb.setPos(mPixelRangeMin);
          } else {
            checkPositionThumb(currentThumb, anotherThumb, dx, true);

            currentThumb.setPos(currentThumb.getPos() + dx);
            mLastTouchX = curX;
          }
        } else {
          boolean toRight = dx > 0;

          if (toRight && maxIsReached) {
            moveBothSeek(dx, false, mMaxWidth);
            mLastTouchX = curX;
            return true;
          }

          if (pos <= anotherThumb.getPos()) {
            currentThumb.setPos(anotherThumb.getPos());
          } else if (pos >= mPixelRangeMax) {
            currentThumb.setPos(mPixelRangeMax);
          } else {
            checkPositionThumb(anotherThumb, currentThumb, dx, false);

            currentThumb.setPos(currentThumb.getPos() + dx);
            mLastTouchX = curX;
          }
        }

        // Sends onSeek with the thumb's new value on every move; the moveBothSeek paths return
        // earlier and report through onSeekBoth instead.
        setThumbPos(mCurrentThumb, currentThumb.getPos());
        invalidate();
        break;
      }

      default:
        return false;
    }
    return true;
  }

  /**
   * Moves a thumb to a 0 to 100 value from code. Out-of-range indexes are ignored, and a value
   * past the other thumb snaps to it. If the resulting span exceeds mMaxWidth, the whole window is
   * shifted by the difference from the current position.
   */
  public void seekThumb(int index, float value) {
    if (!(index < 0 || mThumbs == null || index >= mThumbs.size())) {
      Thumb moveThumb = mThumbs.get(index);
      Thumb anotherThumb = mThumbs.get(index == 0 ? 1 : 0);
      float newPos = scaleToPixel(value);
      float currentPos = moveThumb.getPos();

      if ((index == 0 && newPos > anotherThumb.getPos())
          || (index == 1 && newPos < anotherThumb.getPos())) {
        newPos = anotherThumb.getPos();
      }

      float distance = Math.abs(newPos - anotherThumb.getPos());
      if (distance > mMaxWidth) {
        float dx = newPos - currentPos;
        boolean toLeft = index == 0;
        moveBothSeek(dx, toLeft, mMaxWidth);
      } else {
        setThumbPos(index, newPos);
      }
    }
  }

  /**
   * Locks the current pixel span as the widest allowed selection, then reports both thumb values
   * through onSeekStop so listeners start with the initial range.
   */
  public void initMaxWidth() {
    mMaxWidth = mThumbs.get(1).getPos() - mThumbs.get(0).getPos();

    onSeekStop(this, 0, mThumbs.get(0).getVal());
    onSeekStop(this, 1, mThumbs.get(1).getVal());
  }

  /**
   * Returns the view's own thumb list, so changes made through it affect what is drawn and
   * hit-tested.
   */
  public List<Thumb> getThumbs() {
    return mThumbs;
  }
}
