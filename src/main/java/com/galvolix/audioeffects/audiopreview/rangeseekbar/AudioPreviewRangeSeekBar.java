package com.galvolix.audioeffects.audiopreview.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.helper.EffectsLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The range seek bar component used to apply the end and start value also how to handle these values
 * for the already selected range.
 */
public class AudioPreviewRangeSeekBar extends View {
  private final Paint mInTrackPaint = new Paint();
  private final Paint mOutTrackPaint = new Paint();
  private final Paint mBorderPaint = new Paint();
  private final Paint mThumbPaint = new Paint();

  private List<AudioPreviewOnRangeSeekBarListener> mListeners;

  /**
   * The cap on the span in pixels. -1 means unset.
   */
  private float mMaxWidth = -1;

  private List<AudioPreviewRangeSeekThumb> mAudioPreviewRangeSeekThumbs;

  private int mCenterTrackHeight;
  private float mPixelRangeMin;
  private float mPixelRangeMax;
  private float mThumbWidth;
  private int mViewWidth;
  private float mLastTouchX;
  private int mBorderWidth;
  private int mNormalThumbWidth;
  private int mPressedThumbWidth;
  private int mHeightTimeLine;
  /**
   * -1 means no thumb, 0 the left thumb, 1 the right thumb, and 2 both as a block.
   */
  private int mCurrentThumb = -1;

  private boolean mFirstRun;
  private boolean mEnabled = true;

  public AudioPreviewRangeSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AudioPreviewRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void calculateThumbPos(int index) {
    if (index >= mAudioPreviewRangeSeekThumbs.size() || mAudioPreviewRangeSeekThumbs.isEmpty()) return;

    AudioPreviewRangeSeekThumb oT = mAudioPreviewRangeSeekThumbs.get(index);
    oT.setPos(scaleToPixel(oT.getVal()));
  }

  private void calculateThumbValue(int index) {
    if (index >= mAudioPreviewRangeSeekThumbs.size() || mAudioPreviewRangeSeekThumbs.isEmpty()) return;

    AudioPreviewRangeSeekThumb oT = mAudioPreviewRangeSeekThumbs.get(index);
    oT.setVal(pixelToScale(oT.getPos()));

    onSeek(this, index, oT.getVal());
  }

  /**
   * Check if the current moved thumb is in valid position or not <br>
   *   1/ If is left thumb, then it can't exceed the max width
   *                      and also the position must less than right thumb
   *      If is in the case of move left of right thumb, we need to move the right thumb also
   *                      to make sure the max width will not be reached
   *
   *   2/ If is right thumb, the position must no exceed the left thumb
   *                      and the distance of right and left thumb must not exceed the max width
   *      If exceeds the max width then left thumb must also be changed
   * @param thumb current moved thumb
   * @param relatedThumb the related thumb which need to move before (if exceed)
   * @param offset the moved offset
   * @param isLeft if the current moved thumb is left one or not
   */
  private void checkPositionThumb(AudioPreviewRangeSeekThumb thumb, AudioPreviewRangeSeekThumb relatedThumb, float offset, boolean isLeft) {
    // if is left thumb AND it is backing and the distance of two thumbs exceed the VALID MAX WIDTH
    // we need to check the right thumb position
    if (isLeft && offset < 0 && (relatedThumb.getPos() - (thumb.getPos() + offset)) > mMaxWidth) {
      // When the left thumb widens the range past mMaxWidth, the right thumb is pulled along so
      // the span stays exactly mMaxWidth. For example, left at 50 moving by -10 with a cap of 100
      // puts the right thumb at 140.
      relatedThumb.setPos(thumb.getPos() + offset + mMaxWidth);

      // setValue for the right thumb
      setThumbPos(1, relatedThumb.getPos());

    // if is right thumb AND it is moving to right side AND if the distance of two thumb exceed
    // the VALID MAX WIDTH --> we need to check the left thumb position
    } else if (!isLeft && offset > 0) {
      if ((relatedThumb.getPos() + offset) - thumb.getPos() > mMaxWidth) {
        // This mirrors the case above: the right thumb widening past the cap drags the left thumb
        // to right minus mMaxWidth.
        thumb.setPos(relatedThumb.getPos() + offset - mMaxWidth);

        // setValue for the left thumb
        setThumbPos(0, thumb.getPos());
      }
    }
  }

  private void drawThumbs(Canvas canvas) {

    if (mAudioPreviewRangeSeekThumbs.isEmpty()) {
      return;
    }

    AudioPreviewRangeSeekThumb leftThumb = mAudioPreviewRangeSeekThumbs.get(0);
    // Both drawing methods assume at least two thumbs and check only for an empty list.
    AudioPreviewRangeSeekThumb rightThumb = mAudioPreviewRangeSeekThumbs.get(1);

    // The border line is centered on the thumb. mBorderWidth / 2 is integer division, so a width
    // of 3 gives 1 px each side, 2 px in total.
    canvas.drawRect(
            leftThumb.getPos() - mBorderWidth / 2,
            getPaddingTop(),
            (leftThumb.getPos()) + mBorderWidth / 2,
            getPaddingTop() + mHeightTimeLine,
            mBorderPaint
    );
    canvas.drawRect(
            rightThumb.getPos() - mBorderWidth / 2,
            getPaddingTop(),
            (rightThumb.getPos()) + mBorderWidth / 2,
            getPaddingTop() + mHeightTimeLine,
            mBorderPaint
    );

    canvas.drawCircle(
            leftThumb.getPos(),
            getPaddingTop() + (float)mHeightTimeLine / 2,
            mCurrentThumb == 0 ? mPressedThumbWidth : mNormalThumbWidth,
            mThumbPaint
    );
    canvas.drawCircle(
            rightThumb.getPos(),
            getPaddingTop() + (float)mHeightTimeLine / 2,
            mCurrentThumb == 1 ? mPressedThumbWidth : mNormalThumbWidth,
            mThumbPaint
    );

  }

  /**
   * method used to draw the track
   * @param canvas the cavnas object
   */
  private void drawTracks(Canvas canvas) {
    if (mAudioPreviewRangeSeekThumbs.isEmpty()) {
      return;
    }

    // This is the vertical center shared by the track and the thumb circles.
    float halfHeight = getPaddingTop() + (float)mHeightTimeLine / 2;
    AudioPreviewRangeSeekThumb leftThumb = mAudioPreviewRangeSeekThumbs.get(0);
    AudioPreviewRangeSeekThumb rightThumb = mAudioPreviewRangeSeekThumbs.get(1);
    float leftX = leftThumb.getPos();
    float rightX = rightThumb.getPos();

    // draw the out of track
    if (leftX > mPixelRangeMin) {
      canvas.drawRect(
              mPixelRangeMin,
              halfHeight - mCenterTrackHeight / 2,
              leftX,
              halfHeight + mCenterTrackHeight / 2,
              mOutTrackPaint
      );
    }
    if (rightX < mPixelRangeMax) {
      canvas.drawRect(
              rightX,
              halfHeight - mCenterTrackHeight/2,
              mPixelRangeMax,
              halfHeight + mCenterTrackHeight/2,
              mOutTrackPaint
      );
    }
    // draw the in track
    if (leftX != rightX) {
      canvas.drawRect(leftX, halfHeight - mCenterTrackHeight/2, rightX, halfHeight + mCenterTrackHeight/2, mInTrackPaint);
    }
  }

  /**
   * get the closest thumb comparing the current touch event with the thumbs
   * @param x The position on the screen
   * @return 0 for the left thumb, 1 for the right thumb, 2 for both thumbs, -1 for none
   */
  private int getClosestThumb(float x) {
    if (mAudioPreviewRangeSeekThumbs.isEmpty()) {
      return -1;
    }

    int resultIndex = -1;
    boolean inRange = false;
    for (int i = 0; i < mAudioPreviewRangeSeekThumbs.size(); i++) {
      // The hit zone extends two thumb widths to each side of a thumb. With mThumbWidth 12, that
      // is a 48 px wide zone.
      float hitThumbR = mAudioPreviewRangeSeekThumbs.get(i).getPos() + mThumbWidth * 2;
      float hitThumbL = mAudioPreviewRangeSeekThumbs.get(i).getPos() - mThumbWidth * 2;
      Log.i("OnTouchRangeSeek::", "Closest: " + hitThumbR + ", " + hitThumbL + ", " + x);
      if (x >= hitThumbL && x <= hitThumbR) {
        Log.i("OnTouchRangeSeek::", "Closest: " + resultIndex);
        // If a second thumb is also hit, the single result is dropped and inRange records the
        // overlap.
        if (resultIndex > -1) {
          inRange = true;
          resultIndex = -1;
        } else {
          resultIndex = mAudioPreviewRangeSeekThumbs.get(i).getIndex();
        }
      }
    }

    // When both zones overlap, the left thumb is chosen only for a touch at least half a thumb
    // width left of it, and the right thumb likewise to the right. Otherwise the result stays -1
    // and falls through to the block check below.
    if (inRange) {
      // the touch hits both thumbs
      // we need to return the side by comparing the current touched point
      if (x <= (mAudioPreviewRangeSeekThumbs.get(0).getPos() - mThumbWidth*0.5)) {
        resultIndex = 0;
      } else if (x >= (mAudioPreviewRangeSeekThumbs.get(1).getPos() + mThumbWidth * 0.5)) {
        resultIndex = 1;
      }
    }

    if (resultIndex == -1) {
      // A touch between the thumbs, inclusive, drags both as a block (index 2). Anywhere else
      // returns -1.
      if (x >= mAudioPreviewRangeSeekThumbs.get(0).getPos() && x <= mAudioPreviewRangeSeekThumbs.get(1).getPos()) {
        resultIndex = 2;
      }
    }

    return resultIndex;
  }

  private void init() {
    // init the thumbs
    mAudioPreviewRangeSeekThumbs = AudioPreviewRangeSeekThumb.initThumbs();

    // init the width of thumb normal
    mNormalThumbWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.audpreview_range_seek_thumb_height_width);
    // init the width of pressed thumb
    mPressedThumbWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.audpreview_range_seek_pressed_thumb_height_width);
    // init border width
    mBorderWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.audpreview_range_seek_border_width);
    // init the height of the time line
    mHeightTimeLine = getContext().getResources().getDimensionPixelOffset(R.dimen.audpreview_range_seek_height);
    // set height of the center track
    mCenterTrackHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.audpreview_range_seek_center_track_height);

    // default thumb width
    mThumbWidth = mPressedThumbWidth;

    // focusable and focusable in touch
    setFocusable(true);
    setFocusableInTouchMode(true);

    mFirstRun = true;

    // init color for rang controls
    int inTrackColor = ContextCompat.getColor(getContext(), R.color.audpreview_preview_range_seek_in_track_color);
    mInTrackPaint.setAntiAlias(true);
    mInTrackPaint.setColor(inTrackColor);

    // init color for rang controls
    int outTrackColor = ContextCompat.getColor(getContext(), R.color.audpreview_preview_range_seek_out_track_color);
    mOutTrackPaint.setAntiAlias(true);
    mOutTrackPaint.setColor(outTrackColor);

    // init border color
    int borderColor = ContextCompat.getColor(getContext(), R.color.audpreview_range_seek_box_line_color);
    mBorderPaint.setAntiAlias(true);
    mBorderPaint.setColor(borderColor);

    // init the thumbs color
    int thumbColor = ContextCompat.getColor(getContext(), R.color.audpreview_range_seek_thumb_color);
    mThumbPaint.setAntiAlias(true);
    mThumbPaint.setColor(thumbColor);
  }

  /**
   * Move both thumbs
   */
  private void moveBothSeek(float offset, boolean isLeft, float distance) {
    // This shifts both thumbs while keeping their distance. The leading end is clamped first and
    // the other end is derived from it.
    AudioPreviewRangeSeekThumb leftThumb = mAudioPreviewRangeSeekThumbs.get(0);
    AudioPreviewRangeSeekThumb rightThumb = mAudioPreviewRangeSeekThumbs.get(1);

    float pL;
    float pR;
    // is moving to the left
    if (isLeft) {
      pL = leftThumb.getPos() + offset;
      if (pL < mPixelRangeMin) {
        pL = mPixelRangeMin;
      }
      pR = pL + distance;
    } else {
      pR = rightThumb.getPos() + offset;
      if (pR > mPixelRangeMax) {
        pR = mPixelRangeMax;
      }

      pL = pR - distance;
    }

    // The derived end can still leave the track when the distance exceeds the track, and these
    // clamps then shrink the span. For example, min 22, distance 300 and max 278 give 22..278.
    if (pL < mPixelRangeMin) {
      pL = mPixelRangeMin;
    }
    if (pR > mPixelRangeMax) {
      pR = mPixelRangeMax;
    }

    rightThumb.setPos(pR);
    rightThumb.setVal(pixelToScale(rightThumb.getPos()));

    leftThumb.setPos(pL);
    leftThumb.setVal(pixelToScale(leftThumb.getPos()));

    // call on move to listener
    onSeekBoth(this, leftThumb.getVal(), rightThumb.getVal());

    invalidate();
  }

  /**
   * on seek listener
   *
   * @param view The current view
   * @param i The current index of the view
   * @param time The current time
   */
  private void onSeek(AudioPreviewRangeSeekBar view, int i, float time) {
    if (mListeners == null) return;

    for (AudioPreviewOnRangeSeekBarListener r : mListeners) {
      r.onSeek(view, i, time);
    }
  }

  /**
   * Call on move both listener
   *
   * @param view The current view
   * @param tL the left thumb position
   * @param tR the right thumb position
   */
  private void onSeekBoth(AudioPreviewRangeSeekBar view, float tL, float tR) {
    if (mListeners == null) return;

    for (AudioPreviewOnRangeSeekBarListener r : mListeners) {
      // Listeners receive mCurrentThumb as it is at call time, which is -1 when called from
      // seekThumb outside a drag.
      r.onSeekBoth(view, mCurrentThumb, tL, tR);
    }
  }

  /**
   * Call on seek start listener
   *
   * @param view The current view
   * @param i The current index
   * @param time The current time
   */
  private void onSeekStart(AudioPreviewRangeSeekBar view, int i, float time) {
    if (mListeners == null) return;

    for (AudioPreviewOnRangeSeekBarListener r : mListeners) {
      r.onSeekStart(view, i, time);
    }
  }

  /**
   * Call on seek stop listener
   *
   * @param view The current view
   * @param i The current index
   * @param time The current time
   */
  private void onSeekStop(AudioPreviewRangeSeekBar view, int i, float time) {
    if (mListeners == null) return;

    for (AudioPreviewOnRangeSeekBarListener r : mListeners) {
      r.onSeekStop(view, i, time);
    }
  }

  /**
   * Call on stop seeking event
   *
   * @param view The current view
   * @param tL the left thumb position
   * @param tR the right thumb position
   */
  private void onStopSeekBoth(AudioPreviewRangeSeekBar view, float tL, float tR) {
    if (mListeners == null) return;

    for (AudioPreviewOnRangeSeekBarListener r : mListeners) {
      r.onStopSeekBoth(view, tL, tR);
    }
  }

  /**
   * convert a pixel value into a value of thumb
   * @param pixelValue the pixel position of current thumb
   */
  private float pixelToScale(float pixelValue) {
    // Maps a pixel position on the track to the 0..100 scale used for thumb values. With
    // mPixelRangeMin 22 and mPixelRangeMax 278, pixel 150 gives 100 * 128 / 256 = 50. It is only
    // meaningful after onMeasure has set a non-empty range.
    float output = 100.0f * (pixelValue - mPixelRangeMin) / (mPixelRangeMax - mPixelRangeMin);
    return output;
  }

  /**
   * convert the value to the pixel position
   * @param scaleValue the value of current thumb
   */
  private float scaleToPixel(float scaleValue) {
    // This is the inverse of pixelToScale. With the same range 22..278, the value 50 gives 22 +
    // 0.5 * 256 = 150.
    float output = mPixelRangeMin + (scaleValue / 100) * (mPixelRangeMax - mPixelRangeMin);
    return output;
  }

  /**
   * set the pos of thumb
   * @param index the index of current thumb
   * @param s the position description of current thumb
   */
  private void setThumbPos(int index, float s) {
    mAudioPreviewRangeSeekThumbs.get(index).setPos(s);
    calculateThumbValue(index);

    invalidate();
  }

  public void addOnRangeSeekBarListener(AudioPreviewOnRangeSeekBarListener listener) {
    // The list is created on first registration. The same listener added twice is notified twice.
    if (mListeners == null) {
      mListeners = new ArrayList<>();
    }

    mListeners.add(listener);
  }

  public float getThumbValue(int index) {
    // The returned value is on the 0..100 scale.
    return mAudioPreviewRangeSeekThumbs.get(index).getVal();
  }

  public void initMaxWidth() {
    // This freezes the current pixel span as the cap. Call it after the thumbs are positioned.
    // Later drags cannot widen the range beyond this span.
    mMaxWidth = mAudioPreviewRangeSeekThumbs.get(1).getPos() - mAudioPreviewRangeSeekThumbs.get(0).getPos();
    EffectsLogger.i("MaxWidth:", mMaxWidth + ", " + mAudioPreviewRangeSeekThumbs.get(0).getVal() + ", " + mAudioPreviewRangeSeekThumbs.get(1).getVal());
  }

  /**
   * @return Checks if the SeekBar view is enabled
   */
  @Override
  public boolean isEnabled() {
    return mEnabled;
  }

  /**
   * onDraw method called by system when need to draw the views
   * @param canvas the canvas object
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    drawTracks(canvas);
    drawThumbs(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    mViewWidth = resolveSizeAndState(
            getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
            widthMeasureSpec,
            1
    );
    int mViewHeight = resolveSizeAndState(
            getPaddingBottom() + getPaddingTop() + mHeightTimeLine,
            heightMeasureSpec,
            1
    );

    // set the measured dimension to system after calculating them
    setMeasuredDimension(mViewWidth, mViewHeight);

    // set the pos of two thumbs
    mPixelRangeMin = mThumbWidth + getPaddingLeft();
    // The track is inset by one thumb width inside the padding, so a thumb at either end still
    // fits in the view. For example, width 300, padding 10 and thumb width 12 give a range of
    // 22..278.
    mPixelRangeMax = mViewWidth - mThumbWidth - getPaddingRight();

    // if max width is not set yet
    // we set max width as default max allowed
    if (mMaxWidth <= 0) {
      // A value of 0 or less means no cap has been set yet, so the whole track is allowed. A cap
      // already set by initMaxWidth is kept across later measures.
      mMaxWidth = mPixelRangeMax - mPixelRangeMin;
    }

    // -- initialize the thumbs
    if (mFirstRun) {
      // Only on the first measure are the thumbs placed at values 0 and 100 (i * 100). Later
      // measures leave pixel positions as they are.
      for (int i = 0; i < mAudioPreviewRangeSeekThumbs.size(); i++) {
        AudioPreviewRangeSeekThumb oT = mAudioPreviewRangeSeekThumbs.get(i);
        oT.setVal(i * 100f);
        oT.setPos(scaleToPixel(oT.getVal()));
        Log.i("OnTouchRangeSeek::", "init::thumb: " + i + ": " + oT.getPos());
      }

      mFirstRun = false;
    }
  }

  /**
   * The handler method for touch events, forcusing on three types of events <br>
   *    1/ ACTION_DOWN: catch the events which occur by pressing on the screen <br>
   *    2/ ACTION_MOVE : catch the events which occur by moving the touch on the screen <br>
   *    3/ ACTION_UP: catch the events which occur by releasing the touch on the screen <br>
   *
   * @param event The current touch event
   * @return The handler value
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While disabled, touches are consumed but ignored.
    if (!mEnabled) {
      return true;
    }

    final float touchX = event.getX();
    // The action is compared unmasked, so only these plain single-pointer actions match.
    // Everything else returns false.
    final int action = event.getAction();

    Log.i("OnTouchRangeSeek::", "called");

    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        // mLastTouchX is the reference for delX. Clamped moves below do not update it, so the next
        // delX is measured from the last unclamped point.
        mLastTouchX = touchX;
        mCurrentThumb = getClosestThumb(touchX);
        Log.i("OnTouchRangeSeek::", "ACTION_DOWN: " + mCurrentThumb);

        // Start listeners fire only for a single thumb. A block drag has no start callback.
        if (mCurrentThumb != 2 && mCurrentThumb != -1) {
          AudioPreviewRangeSeekThumb thumb = mAudioPreviewRangeSeekThumbs.get(mCurrentThumb);
          onSeekStart(this, mCurrentThumb, thumb.getVal());
          invalidate();
        }
        return true;
      }

      case MotionEvent.ACTION_MOVE: {
        if (mCurrentThumb == -1) {
          return true;
        }

        final float delX = touchX - mLastTouchX;
        // is moving both ends simultaneously
        if (mCurrentThumb == 2) {
          moveBothSeek(
                  delX,
                  delX < 0,
                  mAudioPreviewRangeSeekThumbs.get(1).getPos() - mAudioPreviewRangeSeekThumbs.get(0).getPos());

          mLastTouchX = touchX;
          return true;
        } else {
          // the moved thumb and the other one
          final AudioPreviewRangeSeekThumb thumb = mAudioPreviewRangeSeekThumbs.get(mCurrentThumb);
          final AudioPreviewRangeSeekThumb relatedThumb = mAudioPreviewRangeSeekThumbs.get(mCurrentThumb == 0 ? 1 : 0);

          final float pixelToMove = thumb.getPos() + delX;
          // This is true when the span already equals or exceeds the cap.
          final boolean isReachedMaxWidth = mAudioPreviewRangeSeekThumbs.get(1).getPos() - mAudioPreviewRangeSeekThumbs.get(0).getPos() >= mMaxWidth;
          Log.i("isReachedMaxWidth", (mAudioPreviewRangeSeekThumbs.get(1).getPos() - mAudioPreviewRangeSeekThumbs.get(0).getPos()) + ", " + mMaxWidth);

          if (mCurrentThumb == 0) {
            boolean isMovingLeft = delX < 0;
            boolean isReachedBound = thumb.getPos() == mPixelRangeMin;

            // With the span at the cap, a negative delX on the left thumb shifts the whole block
            // instead of widening it. If the thumb already sits at mPixelRangeMin, nothing moves.
            if (isMovingLeft && isReachedMaxWidth) {
              if (isReachedBound) {
                return true;
              } else {
                moveBothSeek(delX, true, mMaxWidth);
                mLastTouchX = touchX;

                return true;
              }
            }

            // The left thumb may meet the right one, giving a zero-width range, but never passes
            // it or mPixelRangeMin.
            if (pixelToMove >= relatedThumb.getPos()) {
              thumb.setPos(relatedThumb.getPos());
            } else if (pixelToMove <= mPixelRangeMin) {
              thumb.setPos(mPixelRangeMin);
            } else {
              // check if the position is valid or not
              checkPositionThumb(thumb, relatedThumb, delX, true);

              // set the new position for the thumb
              thumb.setPos(thumb.getPos() + delX);
              mLastTouchX = touchX;
            }
          } else {
            boolean isMovingRight = delX > 0;
            boolean isReachedBound = thumb.getPos() == mPixelRangeMax;
            // This mirrors the left-thumb case, using a positive delX and mPixelRangeMax.
            if (isMovingRight && isReachedMaxWidth) {
              if (isReachedBound) {
                return true;
              } else {
                moveBothSeek(delX, false, mMaxWidth);
                mLastTouchX = touchX;

                return true;
              }
            }

            // The right thumb may meet the left one but never passes it or mPixelRangeMax.
            if (pixelToMove <= relatedThumb.getPos()) {
              thumb.setPos(relatedThumb.getPos());
            } else if (pixelToMove >= mPixelRangeMax) {
              thumb.setPos(mPixelRangeMax);
            } else {
              checkPositionThumb(relatedThumb, thumb, delX, false);
              thumb.setPos(thumb.getPos() + delX);
              mLastTouchX = touchX;
            }
          }

          // update the pos for thumb
          setThumbPos(mCurrentThumb, thumb.getPos());
          invalidate();
        }
        return true;
      }

      case MotionEvent.ACTION_UP: {
        if (mCurrentThumb == -1) {
          return true;
        }

        if (mCurrentThumb == 2) {
          onStopSeekBoth(this, mAudioPreviewRangeSeekThumbs.get(0).getVal(), mAudioPreviewRangeSeekThumbs.get(1).getVal());
          mCurrentThumb = -1;
          return true;
        }

        // get the stop song time and seek listener related to the current thumb stopped
        AudioPreviewRangeSeekThumb sT = mAudioPreviewRangeSeekThumbs.get(mCurrentThumb);
        onSeekStop(this, mCurrentThumb, sT.getVal());

        mCurrentThumb = -1;
        invalidate();
        return true;
      }
    }

    // the sistem default handler for touch
    return false;
  }

  /**
   * Проверка когда пользователь передвигает один из концов.<br>
   * 1/ Если левый конец шире предела (MAX_WIDTH), переместить правый в нужную позицию.<br>
   *  Если правый конец шире предела, переместить левый в нужную позицию.<br>
   *
   * @param index Текущий передвигаемый конец
   * @param time Время, соответствующее новой позиции
   */
  public void seekThumb(int index, float time) {
    // Out-of-range indices and an unset thumb list are ignored.
    if (index < 0 || mAudioPreviewRangeSeekThumbs == null || index >= mAudioPreviewRangeSeekThumbs.size()) return;

    // получение связанного конца
    final AudioPreviewRangeSeekThumb fT = mAudioPreviewRangeSeekThumbs.get(index);
    final AudioPreviewRangeSeekThumb sT = mAudioPreviewRangeSeekThumbs.get(index == 0 ? 1 : 0);

    // получение новой позиции, соответствующей времени
    float pixelToMove = scaleToPixel(time);
    float fTPos = fT.getPos();

    // A target that crosses the other thumb is clamped to meet it.
    if ((index == 0 && pixelToMove > sT.getPos()) || (index == 1 && pixelToMove < sT.getPos())) {
      pixelToMove = sT.getPos();
    }

    // если левый конец шире предела (MAX_WIDTH)
    if (Math.abs(pixelToMove - sT.getPos()) > mMaxWidth) {
      // переместить правый конец в нужную позицию
      float distance = pixelToMove - fTPos;

      // вызвать передвижение обоих концов
      moveBothSeek(distance, index == 0, mMaxWidth);

      // -- нет необходимости вызыать onSeekListeners
      return;
    }

    setThumbPos(index, pixelToMove);
  }

  public void setBorderColor(int borderColor) {
    mBorderPaint.setColor(borderColor);
    invalidate();
  }

  /**
   * Sets the SeekBar view to enabled state
   *
   * @param enabled {@link boolean}
   */
  @Override
  public void setEnabled(boolean enabled) {
    // Only the view's own flag changes, and that flag gates touch handling.
    mEnabled = enabled;
  }

  public void setInTrackColor(int color) {
    mInTrackPaint.setColor(color);
    invalidate();
  }

  public void setOutTrackColor(int color) {
    mOutTrackPaint.setColor(color);
    invalidate();
  }

  public void setThumbColor(int thumbColor) {
    mThumbPaint.setColor(thumbColor);
    invalidate();
  }

  public void setThumbValue(int index, float value) {
    // The value is on the 0..100 scale and is not clamped. The position is recomputed and no
    // listener is notified.
    mAudioPreviewRangeSeekThumbs.get(index).setVal(value);
    calculateThumbPos(index);
    invalidate();
  }
}
