package com.ixdelin.mobile.module.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decoding of local images at a bounded size.
 */
public class BitmapUtils {

    /**
     * Decodes the file at path, sampled down by powers of two while both sides stay at least
     * reqWidth x reqHeight: a 4000x3000 photo with a 540x960 bound is read at 2000x1500.
     * Null when the file is not an image.
     */
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
