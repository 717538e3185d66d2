package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Folio;

import java.util.Collection;

/**
 * A preview provider that can also be filled and trimmed. The prefetcher checks isCached before
 * loading and stores loaded previews with cachePreview. It calls trimCache at the start of each
 * run so only folios in its list remain.
 */
public interface PreviewCache extends PreviewProvider {
    /**
     * Stores the given preview in the underlying cache. If the descriptor is already cached, the cache will not replace it.
     * @param bitmapRefCounter A ref counted bitmap to cache.
     * @param descriptor The descriptor to cache.
     * @return Whether the preview was stored in the cache successfully.
     */
    boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor);

    /**
     * Determines whether a preview is cached. 
     * @param descriptor The descriptor to check for.
     * @return Whether the descriptor has been cached.
     */
    boolean isCached(PreviewDescriptor descriptor);

    /**
     * Trims the cache to only save data for the given folios. To avoid the loss of data if the caller is un-responsive to interrupts,
     * it is a good idea to check for interrupts on the executing thread as often as possible, and raise an InterruptedException if the thread
     * has been interrupted.
     * @param foliosToKeep A collection of folios to keep cached.
     * @throws InterruptedException if the thread is interrupted in the process.
     */
    void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException;
}
