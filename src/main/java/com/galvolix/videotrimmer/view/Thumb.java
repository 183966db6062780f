package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvolix.videotrimmer.R;

import java.util.List;
import java.util.Vector;

/**
 * One end of the RangeSeekBarView selection: its index (0 = left, 1 = right), its value on the
 * 0..100 scale, its pixel position and the handle bitmap drawn beneath the timeline.
 */
public class Thumb {

    private int mIndex;
    private float mVal;
    private float mPos;
    private Bitmap mBitmap;

    private Thumb() {
    }

    /**
     * Always builds exactly two thumbs, index 0 and 1 in list order, each with its handle bitmap.
     */
    public static List<Thumb> initThumbs(Context context) {
        List<Thumb> thumbs = new Vector<>();
        for (int i = 0; i < 2; ++i) {
            Thumb th = new Thumb();
            th.mIndex = i;
            th.mBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.vtrim_thumb_handle);
            thumbs.add(th);
        }
        return thumbs;
    }

    public static int getWidthBitmap(List<Thumb> thumbs) {
        return thumbs.get(0).getWidthBitmap();
    }

    public static int getHeightBitmap(List<Thumb> thumbs) {
        return thumbs.get(0).mBitmap.getHeight();
    }

    public int getWidthBitmap() {
        return mBitmap.getWidth();
    }

    public int getIndex() {
        return mIndex;
    }

    public float getVal() {
        return mVal;
    }

    public void setVal(float val) {
        mVal = val;
    }

    public float getPos() {
        return mPos;
    }

    public void setPos(float pos) {
        mPos = pos;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
