/*
 * Builds the singleton FolioPreviewProviderDependencyFactory for Dagger in two phases: six
 * bindings feed its constructor, and a seventh, the ApplicationOpenHelper, is written into its
 * _helper field afterwards. attach resolves all seven by key, and getDependencies reports the
 * constructor bindings and the field binding in separate sets. get constructs the object and then
 * calls injectMembers. attach must run before get or injectMembers, because the binding fields are
 * only set there.
 */
package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.persistence.ApplicationOpenHelper;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;
    private Binding<FileUtils> fileUtils;
    private Binding<BitmapFactory> bitmapFactory;
    private Binding<StreamFactory> streamFactory;
    private Binding<DistributionService> distributionService;
    private Binding<ApplicationOpenHelper> helper;

    public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
        // The true argument marks the binding as a singleton, in line with @Singleton on the
        // factory class.
        super("com.evlaria.vector.free01.library.preview.FolioPreviewProviderDependencyFactory", "members/com.evlaria.vector.free01.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
        fileUtils = (Binding<FileUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
        bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
        streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.evlaria.vector.free01.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
        distributionService = (Binding<DistributionService>) linker.requestBinding("com.evlaria.vector.free01.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
        // The helper binding is requested like the others but is read only in injectMembers, never
        // passed to the constructor.
        helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.evlaria.vector.free01.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(signalFactory);
        getBindings.add(executor);
        getBindings.add(fileUtils);
        getBindings.add(bitmapFactory);
        getBindings.add(streamFactory);
        getBindings.add(distributionService);
        // The helper goes into injectMembersBindings instead of getBindings because it fills a
        // field rather than a constructor parameter.
        injectMembersBindings.add(helper);
    }

    @Override
    public FolioPreviewProviderDependencyFactory get() {
        FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
        // Injection follows construction, so _helper is still null while the constructor runs and
        // is set only before get returns. Factory methods that read _helper, such as
        // createDiskCache, need the instance returned from here.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioPreviewProviderDependencyFactory object) {
        // Can also be applied to an existing instance; it overwrites whatever _helper held before.
        object._helper = helper.get();
    }

}
