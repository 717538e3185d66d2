/*
 * Builds ArticleCacheUtilities for Dagger and injects its two fields, FileUtils and StreamFactory.
 * attach looks up both dependency bindings by their class-name keys, and getDependencies reports
 * them as member-injection dependencies. get creates the object with the no-argument constructor
 * and then calls injectMembers, which copies each binding's current instance into the matching
 * field. attach must run before get or injectMembers, because until then both binding fields are
 * null.
 */
package com.evlaria.vector.free01.folioview.cache;

import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Constructor injector for {@link com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities} that uses @Inject annotations
 * to satisfy constructor and field dependencies for ArticleCacheUtilities.
 */
public final class ArticleCacheUtilities$$InjectAdapter extends Binding<ArticleCacheUtilities>
        implements MembersInjector<ArticleCacheUtilities>, Provider<ArticleCacheUtilities> {

    // Fields
    private Binding<FileUtils> _fileUtils;
    private Binding<StreamFactory> _streamFactory;

    // Constructor
    public ArticleCacheUtilities$$InjectAdapter() {
        // The first key is used to provide instances, the second to inject members into an
        // existing object, and true marks the binding as a singleton, matching @Singleton on the
        // class.
        super("com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities",
                "members/com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities",
                true,
                ArticleCacheUtilities.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils",
                ArticleCacheUtilities.class);
        _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.evlaria.vector.free01.utils.factories.StreamFactory",
                ArticleCacheUtilities.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_streamFactory);
    }

    @Override
    public ArticleCacheUtilities get() {
        ArticleCacheUtilities result = new ArticleCacheUtilities();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ArticleCacheUtilities object) {
        // Assigns the package-visible fields directly, so this adapter has to stay in the same
        // package as ArticleCacheUtilities.
        object._fileUtils = _fileUtils.get();
        object._streamFactory = _streamFactory.get();
    }

}
