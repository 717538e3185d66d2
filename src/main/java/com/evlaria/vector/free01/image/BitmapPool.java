package com.evlaria.vector.free01.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.utils.BitmapUtils;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out mutable bitmaps and takes them back when their last reference is released, so that
 * bitmaps of the same size and config are decoded into again instead of allocated anew. The
 * bitmaps of the pool (handed out and free) are kept within a quarter of the heap limit; a bitmap
 * given back beyond that is recycled. Sampled decodes are wrapped but never pooled. Thread-safe.
 */
@Singleton
public class BitmapPool {
    private final BitmapUtils _bitmapUtils;
    private final long _maxPoolBytes = Runtime.getRuntime().maxMemory() / 4;
    /** Free bitmaps, oldest first. */
    private final List<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
    /** Bitmaps handed out that go back to the pool when released, with their size in bytes. */
    private final Map<Bitmap,Long> _pooledInUse = new IdentityHashMap<Bitmap,Long>();
    /** Bytes of the free bitmaps and of those in _pooledInUse. */
    private long _poolBytes = 0;

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils) {
        _bitmapUtils = bitmapUtils;
    }

    /**
     * A mutable bitmap of exactly this size and config with one reference: a free one of the pool,
     * or a new one. With erase, its pixels are cleared to transparent. Null if none can be had.
     */
    public synchronized RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean erase) {
        Bitmap bitmap = takeFreeBitmap(size, config);
        if (bitmap != null) {
            if (erase) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        } else {
            if (!canCreateBitmap(size.width, size.height, config)) {
                drain();
            }
            try {
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            } catch (OutOfMemoryError e) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory for %s", size);
                return null;
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap cannot create %s", size);
                return null;
            }
            _poolBytes += sizeOf(bitmap);
        }
        _pooledInUse.put(bitmap, sizeOf(bitmap));
        return new RefCountedBitmap(bitmap, this);
    }

    /**
     * Wraps a bitmap decoded at a sample size; it is recycled, not pooled, when released. Null for
     * a null bitmap (a failed decode).
     */
    public RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        if (bitmap == null) {
            return null;
        }
        RefCountedBitmap refCountedBitmap = new RefCountedBitmap(bitmap, this);
        refCountedBitmap.setOptions(options);
        return refCountedBitmap;
    }

    /** Wraps a copied PDF page bitmap; it joins the pool when released. */
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        RefCountedPdfBitmap refCountedBitmap = new RefCountedPdfBitmap(bitmap, this);
        refCountedBitmap.setOptions(options);
        _pooledInUse.put(bitmap, sizeOf(bitmap));
        _poolBytes += sizeOf(bitmap);
        return refCountedBitmap;
    }

    /** Whether a new bitmap of this size and config fits in the pool's budget. */
    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        return _poolBytes + _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) <= _maxPoolBytes;
    }

    /** Recycles every free bitmap. */
    public synchronized void drain() {
        for (Bitmap bitmap : _freeBitmaps) {
            _poolBytes -= sizeOf(bitmap);
            bitmap.recycle();
        }
        _freeBitmaps.clear();
    }

    /**
     * Recycles every free bitmap. With hasToDiscardAll, the bitmaps still handed out leave the
     * pool too, and are recycled when released.
     */
    public synchronized void releaseResources(boolean hasToDiscardAll) {
        drain();
        if (hasToDiscardAll) {
            for (Long bytes : _pooledInUse.values()) {
                _poolBytes -= bytes;
            }
            _pooledInUse.clear();
        }
    }

    /** Called when the last reference of a bitmap of this pool is released. */
    synchronized void onReleased(RefCountedBitmap refCountedBitmap) {
        Bitmap bitmap = refCountedBitmap.getBitmap();
        Long bytes = _pooledInUse.remove(bitmap);
        if (bytes != null) {
            if (!bitmap.isRecycled() && bitmap.isMutable() && _poolBytes <= _maxPoolBytes) {
                _freeBitmaps.add(bitmap);
                return;
            }
            _poolBytes -= bytes;
        }
        bitmap.recycle();
    }

    private Bitmap takeFreeBitmap(Dimension size, Bitmap.Config config) {
        Iterator<Bitmap> it = _freeBitmaps.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            if (bitmap.getWidth() == size.width && bitmap.getHeight() == size.height && bitmap.getConfig() == config) {
                it.remove();
                return bitmap;
            }
        }
        return null;
    }

    private long sizeOf(Bitmap bitmap) {
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
