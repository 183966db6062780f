/*
 * Loads and scales bitmaps. getBitmap first decodes only the image bounds and picks a power-of-two
 * sample size with calculateInSampleSize. It then decodes at that reduced size, or at full size
 * when either requested bound is not positive. resizeBitmap scales a bitmap to fit inside a box
 * while keeping its aspect ratio.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

abstract class BitmapUtils {

    private static int calculateInSampleSize(BitmapFactory.Options options, int req_width, int req_height) {
        final int h = options.outHeight;
        final int w = options.outWidth;
        int in_sample_size = 1;
        if (h > req_height || w > req_width) {
            final int half_height = h / 2;
            final int half_width = w / 2;
            // Doubles the sample size while both halved sides still exceed the request. For
            // 4000x3000 and 500x500 it goes 1, 2, 4 and stops at 4, decoding to 1000x750.
            while ((half_height / in_sample_size) > req_height && (half_width / in_sample_size) > req_width) {
                in_sample_size *= 2;
            }
        }
        return in_sample_size;
    }

    static Bitmap getBitmap(String imagePath, int reqWidth, int reqHeight) throws FileNotFoundException {
        File file = new File(imagePath);
        // A missing file throws FileNotFoundException rather than returning null.
        if (file.exists()) {
            if (reqHeight > 0 && reqWidth > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(imagePath, options);
            } else {
                try {
                    return BitmapFactory.decodeFile(imagePath);
                } catch (Exception ignored) {
                    return null;
                }
            }
        } else {
            throw new FileNotFoundException();
        }
    }

    static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (null == bitmap) {
            return null;
        }
        Bitmap resized = bitmap;
        if (height > 0 && width > 0) {
            try {
                float w = bitmap.getWidth();
                float h = bitmap.getHeight();

                // The smaller scale factor is used so that both sides fit. For example, 1920x1080
                // into 640x640 uses 1/3, giving 640x360.
                resized = Bitmap.createScaledBitmap(bitmap, (int) (w * Math.min(width / w, height / h)),
                        (int) (h * Math.min(width / w, height / h)), true);
            } catch (Throwable e) {
                // On failure the original unscaled bitmap is returned.
                e.printStackTrace();
            }
        }
        return resized;
    }
}
