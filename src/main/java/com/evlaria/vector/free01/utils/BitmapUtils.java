/*
 * Estimates bitmap memory from width, height and pixel format, and builds decode options that
 * reuse an existing bitmap's memory. The size is width times height times bytes per pixel, with
 * ARGB_8888 as the default format.
 */
package com.evlaria.vector.free01.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() { /*do nothing*/ }

    public BitmapFactory.Options createOptionsToRecycle(Bitmap recyclable, int sampleSize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inBitmap asks the decoder to decode into the given bitmap's memory, and inMutable is set
        // because the decoder only reuses mutable bitmaps.
        options.inBitmap = recyclable;
        options.inSampleSize = sampleSize;
        options.inMutable = true;

        return options;
    }

    public int getEstimatedBitmapSizeInBytes (int width, int height){
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        // For example, 1920 by 1080 in ARGB_8888 gives 2,073,600 pixels times 4, which is
        // 8,294,400 bytes.
        int numPixels = width * height;
        int bytesPerPixel = getBytesPerPixel(config);
        return numPixels * bytesPerPixel;
    }

    public int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel = 0;

        // A null config throws NullPointerException at the switch, and any config not listed here
        // throws IllegalArgumentException.
        switch(config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;

            case RGB_565:
                bytesPerPixel = 2;
                break;

            case ARGB_4444:
                bytesPerPixel = 4;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    //two bytes per pixel before API 19
                    bytesPerPixel = 2;
                }
                break;

            case ARGB_8888:
                bytesPerPixel = 4;
                break;

            default:
                throw new IllegalArgumentException("Unsupported config: " + config);
        }

        return bytesPerPixel;
    }
}
