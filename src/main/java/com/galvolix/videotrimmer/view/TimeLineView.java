/*
 * Fills a horizontal strip with square video-frame thumbnails sized to fit the view's width. When
 * the width changes, onSizeChanged records the base padding once and calls loadFrames. loadFrames
 * clears the children, bumps a generation counter and decodes on a background task. That task
 * reads the duration, picks a frame count and thumb width, posts padding to the main thread, then
 * decodes evenly spaced frames and passes each to addBitmap. setVideo only stores the Uri, so it
 * must be called before a width change triggers loading.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.galvolix.videotrimmer.R;
import com.galvolix.videotrimmer.utils.BackgroundExecutor;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimeLineView extends LinearLayout {

    private Uri mVideoUri;
    private int mHeightView;
    private int mThumbWidth, mThumbHeight;
    private MediaMetadataRetriever mMediaRetriever;
    private List mBitmapList = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private int mWidth;
    /**
     * -1 means the base padding has not been captured yet, so the extra centering padding is
     * always added to the layout's own padding rather than stacked on earlier extra padding.
     */
    private int mPaddingLeft = -1;
    private int mPaddingRight = -1;
    /**
     * Set only by cancel and never cleared after init, so once set it stops the running task at
     * its next check and makes every later load return at once.
     */
    private boolean mCancelled;
    // Counts strip rebuilds; a task or posted view of an older rebuild sees a newer value and stops.
    private volatile int mGeneration;

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Views may only be added on the main thread, so the ImageView is built in a posted runnable.
     * The generation is checked again when it runs, dropping a thumb whose rebuild was superseded
     * after posting.
     */
    private void addBitmap(final Bitmap bitmap, final int generation) {
        if (mCancelled) {
            return;
        }
        synchronized (TimeLineView.this) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (generation != mGeneration) {
                        return;
                    }
                    ImageView imageView = new ImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                    LayoutParams params = new LayoutParams(mThumbWidth, mThumbHeight);
                    addView(imageView, params);
                }
            });
        }
    }

    private void loadFrames() {
        // With no Uri or no measured width there is nothing to lay out, and the strip keeps its
        // current children.
        if (mVideoUri == null || mWidth <= 0) {
            return;
        }
        removeAllViews();
        // Each rebuild gets a new generation, and older tasks compare against it and stop adding
        // views or padding.
        final int generation = ++mGeneration;
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    if (mCancelled) {
                        return;
                    }
                    final List frameList = new ArrayList();
                    // Kept in a field so the finally block can release it. It only supplies the
                    // duration, because frames come from FMCUtils.
                    mMediaRetriever = new MediaMetadataRetriever();
                    try {
                        final String path = FileUtils.getPath(getContext(), mVideoUri);

                        if(TextUtils.isEmpty(path)){
                            return;
                        }
                        final File originalFile = new File(path);

                        mMediaRetriever.setDataSource(originalFile.getAbsolutePath());
                    } catch (RuntimeException e) {
                        return;
                    }
                    if (mCancelled) {
                        return;
                    }
                    long duration;
                    try {
                        // A missing or non-numeric duration makes parseLong throw, which ends the
                        // task with an empty strip.
                        duration = Long.parseLong(mMediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // Thumbs start as squares with the configured strip height.
                    mThumbWidth = mHeightView;
                    mThumbHeight = mHeightView;

                    // Shrink the thumbs so they fill the width, centering the remainder with padding
                    int frameCount = mWidth / mThumbWidth;
                    // Example: width 1030, height 120 gives 8 thumbs with 70 left, so 9 thumbs of
                    // 1030/9 = 114. That fills 1026, and the remaining 4 becomes 2 extra padding
                    // on each side.
                    if (mWidth % mThumbWidth > 0) {
                        frameCount++;
                        mThumbWidth = mWidth / frameCount;
                        final int padding = (mWidth % mThumbWidth) / 2;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == mGeneration) {
                                    setPadding(mPaddingLeft + padding, getPaddingTop(), mPaddingRight + padding, getPaddingBottom());
                                }
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == mGeneration) {
                                    setPadding(mPaddingLeft, getPaddingTop(), mPaddingRight, getPaddingBottom());
                                }
                            }
                        });
                    }

                    // Example: a 9000 ms video with 9 frames gives a step of 1000, so frames are
                    // taken at 0, 1000, … 8000. The first thumb shows the start, and the last is
                    // one step before the end.
                    float timeStep = duration / (float) frameCount;
                    String videoPath = FileUtils.getPath(getContext(), mVideoUri);
                    for (int i = 0; i < frameCount; i++) {
                        if (mCancelled) {
                            return;
                        }
                        // Adding 0.5 before the cast rounds to the nearest unit instead of
                        // truncating.
                        long time = (long) (i * timeStep + 0.5f);

                        final Bitmap bitmap = FMCUtils.getVideoFrame(getContext(), videoPath, time, mThumbWidth, mThumbHeight);

                        frameList.add(bitmap);
                        if (mCancelled) {
                            return;
                        }

                        // Stops once a newer rebuild has begun, so two strips never interleave
                        // their thumbs.
                        if (generation != mGeneration) {
                            return;
                        }
                        addBitmap(bitmap, generation);
                    }
                } catch (Throwable e) {
                    // Errors go to the default uncaught-exception handler instead of ending
                    // quietly on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                } finally {
                    if (mMediaRetriever != null) {
                        try {
                            mMediaRetriever.release();
                        } catch (RuntimeException | IOException e) {
                        }
                    }
                }
            }
        });
    }

    private void init() {
        mCancelled = false;
        setOrientation(LinearLayout.HORIZONTAL);
        // Pixel height of the strip, used as both sides of each thumb before width fitting.
        mHeightView = getContext().getResources().getDimensionPixelOffset(R.dimen.vtrim_frames_video_height);
    }

    public void cancel() {
        mCancelled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width matters to the layout, so height-only changes do not rebuild the strip.
        if (w != oldw) {
            mWidth = w;
            // Captured on the first size change, before any centering padding has been applied.
            if (mPaddingLeft == -1) {
                mPaddingLeft = getPaddingLeft();
                mPaddingRight = getPaddingRight();
            }
            loadFrames();
        }
    }

    public void setVideo(Uri videoUri) {
        mVideoUri = videoUri;
    }

}
