package com.evlaria.vector.free01.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A bitmap shared by reference count. It starts with one reference, held by whoever got it from
 * the BitmapPool; each retain() adds one and each release() gives one back. When the last one is
 * given back, the bitmap returns to the pool (or is recycled).
 */
public class RefCountedBitmap {
    private final Bitmap _bitmap;
    private final BitmapPool _pool;
    private int _refCount = 1;
    private Rect _viewport = null;
    private float _scalingFactor = 1f;
    private android.graphics.BitmapFactory.Options _options = null;

    RefCountedBitmap(Bitmap bitmap, BitmapPool pool) {
        _bitmap = bitmap;
        _pool = pool;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public synchronized void retain() {
        _refCount++;
    }

    /**
     * @throws IllegalStateException if every reference was already given back
     */
    public void release() {
        final boolean isLastReference;
        synchronized (this) {
            if (_refCount <= 0) {
                throw new IllegalStateException("RefCountedBitmap released more often than retained");
            }
            _refCount--;
            isLastReference = _refCount == 0;
        }
        if (isLastReference) {
            _pool.onReleased(this);
        }
    }

    /** The part of the content that the bitmap shows; null when it shows all of it. */
    public Rect getViewport() {
        return _viewport;
    }

    public void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    /** The scale at which the content was rendered into the bitmap; 1 by default. */
    public float getScalingFactor() {
        return _scalingFactor;
    }

    public void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    /** The options the bitmap was decoded with; null when it was drawn rather than decoded. */
    public void setOptions(android.graphics.BitmapFactory.Options options) {
        _options = options;
    }
}
