package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * In-memory preview cache keyed by folio id. Each folio holds a short list of entries told apart
 * by width, height, orientation and preview version. All public methods are synchronized on this
 * instance.
 */
class MemoryPreviewCache implements PreviewCache {
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        // The version is the folio's current preview version for the requested orientation. After
        // it changes, older entries for the folio no longer match, but they stay retained until
        // trimCache drops the folio.
        int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();
        RefCountedBitmap previewBitmap = null;

        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folio.getId());
        if (cacheEntries != null) {
            // check every cache entry for our params
            for (CacheEntry entry : cacheEntries) {
                if (entry.width == width && entry.height == height && entry.orientation == orientation &&
                    entry.version == version) {
                    // we found the match!
                    previewBitmap = entry.bitmapRefCounter;
                    break;
                }
            }
        }

        // Null on a miss. The bitmap is returned without an extra retain; the cache's own retain
        // keeps it alive.
        return previewBitmap;
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor) {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();

        String folioId = folio.getId();
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folioId);

        boolean alreadyCached = false;

        // do not try to cache something that is already cached.

        if (cacheEntries != null) {
            // look for an existing entry for this descriptor
            for (CacheEntry entry : cacheEntries) {
                // A duplicate descriptor is neither stored twice nor retained again, so each entry
                // holds exactly one retain.
                if (height == entry.height && width == entry.width && orientation == entry.orientation && version == entry.version) {
                    alreadyCached = true;
                    break;
                }
            }
        } else {
            cacheEntries = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, cacheEntries);
        }

        if (!alreadyCached) {
            // The cache takes its own reference here. It is dropped in uncachePreviewsByFolioId.
            bitmapRefCounter.retain();
            cacheEntries.add(new CacheEntry(bitmapRefCounter, orientation, width, height, version));
        }

        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        // This calls the synchronized getPreview while already holding the same lock, which Java
        // monitors allow re-entering.
        return getPreview(descriptor) != null;
    }

    @Override
    public synchronized void trimCache(Collection<Folio> foliosToKeep) {
        // get the set of foliosIds to keep
        Set<String> foliosIdsToKeep = new HashSet<String>(foliosToKeep.size());
        for (Folio f : foliosToKeep) {
            foliosIdsToKeep.add(f.getId());
        }

        // Ids are collected first because removing from the map while iterating its key set would
        // throw ConcurrentModificationException.
        List<String> cacheKeysToDelete = new ArrayList<String>();
        // add all the cache entries for folios we no longer care about to the list for deletion.
        for (String folioId : _folioIdToCacheEntries.keySet()) {
            if (!foliosIdsToKeep.contains(folioId)) {
                cacheKeysToDelete.add(folioId);
            }
        }

        // delete the cache entries for folios we no longer care about.
        for (String folioId : cacheKeysToDelete) {
            uncachePreviewsByFolioId(folioId);
        }
    }

    private synchronized void uncachePreviewsByFolioId(String folioId) {
        // Releases each entry's bitmap once, balancing the single retain taken when it was cached.
        // Ids with no entries are ignored.
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.remove(folioId);
        if (cacheEntries != null) {
            // release the bitmap of every removed cache entry
            for (CacheEntry entry : cacheEntries) {
                entry.bitmapRefCounter.release();
            }
        }
    }

    /**
     * Lump together the parameters we may want to use to identify an entry in the memory cache.
     */
    private static class CacheEntry {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version; // the version of the preview in the library model; entries of other versions don't match.

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
}
