/*
 * Creates the collaborators that FolioPreviewProvider needs: a memory cache, a disk cache, a
 * remote preview provider and prefetchers, handing on the shared services it was given. Six
 * services arrive through the constructor, while _helper is injected into its field afterwards and
 * is read only when building the disk cache's RecordManager. Each create method builds a new
 * object on every call and keeps no reference to it.
 */
package com.evlaria.vector.free01.library.preview;

import android.content.Context;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.persistence.ApplicationOpenHelper;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    /**
     * Field-injected, so it is null until the injector runs after the constructor; createDiskCache
     * must not be called before then.
     */
    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public FolioPreviewProviderDependencyFactory(
            SignalFactory signalFactory,
            BackgroundExecutor executor,
            FileUtils fileUtils,
            BitmapFactory bitmapFactory,
            StreamFactory streamFactory,
            DistributionService distributionService) {

        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    private static File getCacheDirectory() {
        // getDir creates the directory when it is absent, and MODE_PRIVATE limits access to this
        // app. The name is fixed, so every disk cache built by this factory uses the same
        // directory.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }

    public PreviewCache createDiskCache() {
        return new DiskPreviewCache(
                getCacheDirectory(),
                new DiskPreviewCache.RecordManager(_helper),
                _fileUtils,
                _streamFactory,
                _bitmapFactory,
                _executor);
    }

    public PreviewCache createMemoryCache() {
        // Returns a new instance on each call; FolioPreviewProvider calls this once in its
        // constructor.
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    public PreviewPrefetcher createPreviewPrefetcher(
            PreviewCache cache,
            FolioPreviewProvider fpp,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
            int portraitWidth,
            int landscapeWidth,
            List<Folio> foliosToCache,
            Orientation highPriorityOrientation) {

            // Only the signal factory and executor come from this factory. Everything else comes
            // from the caller, including the provider fpp and the folio list, which is passed on
            // as given.
            return new PreviewPrefetcher(
                    cache,
                    fpp,
                    priorityGenerator,
                    portraitWidth,
                    landscapeWidth,
                    foliosToCache,
                    highPriorityOrientation,
                    _signalFactory,
                    _executor);
    }
}
