package com.evlaria.vector.free01.library;

import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instantiates the caching strategies used by the application's folio views dynamically.
 */
@Singleton
public class PreviewCachingStrategyFactory
{
    /** Instance of FolioPreviewProvider */
    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    /**
     * Constructor, used by dependency injection.
     */
    @Inject
    public PreviewCachingStrategyFactory() {
    }

    /**
     * Returns a new caching strategy instance to be applied to the specified cover grid view.
     * @param coverGridView the cover grid view the returned strategy will be bound to.
     * @return the new caching strategy instance.
     */
    public PreviewCachingStrategy create(CoverGridView coverGridView) {
        // Each call binds a new strategy to the given grid as a layout listener. All strategies
        // share the one injected preview provider.
        return new PreviewCachingStrategy(coverGridView, _folioPreviewProvider);
    }
}
