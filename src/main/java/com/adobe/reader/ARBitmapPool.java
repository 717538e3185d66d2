package com.adobe.reader;

import android.graphics.Bitmap;

import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.image.RefCountedBitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The bitmap source of the PDF engine. Page bitmaps come from the application's BitmapPool and are
 * held here until the engine gives them back or the pool is cleared.
 */
public class ARBitmapPool {
    private final BitmapPool _bitmapPool;
    private final Map<Bitmap, RefCountedBitmap> _bitmapsInUse = new HashMap<Bitmap, RefCountedBitmap>();

    public ARBitmapPool(BitmapPool bitmapPool) {
        _bitmapPool = bitmapPool;
    }

    /**
     * A mutable ARGB_8888 bitmap of the given size, or null when the pool cannot supply one.
     */
    public synchronized Bitmap getBitmap(int width, int height) {
        final RefCountedBitmap refCountedBitmap = _bitmapPool.getBitmap(new Dimension(width, height), Bitmap.Config.ARGB_8888, false);
        if (refCountedBitmap == null) {
            return null;
        }
        _bitmapsInUse.put(refCountedBitmap.getBitmap(), refCountedBitmap);
        return refCountedBitmap.getBitmap();
    }

    /**
     * Gives a bitmap from getBitmap back to the BitmapPool. One that was already given back is ignored.
     */
    public synchronized void releaseBitmap(Bitmap bitmap) {
        final RefCountedBitmap refCountedBitmap = _bitmapsInUse.remove(bitmap);
        if (refCountedBitmap != null) {
            refCountedBitmap.release();
        }
    }

    /**
     * PDF pages are rendered and copied one at a time, so the bitmaps handed out for earlier
     * documents are no longer needed.
     */
    public void onNewPDFDocument() {
        releaseAll();
    }

    public void releaseResource() {
        releaseAll();
    }

    public void clear() {
        releaseAll();
    }

    private synchronized void releaseAll() {
        for (RefCountedBitmap refCountedBitmap : _bitmapsInUse.values()) {
            refCountedBitmap.release();
        }
        _bitmapsInUse.clear();
    }
}
