/*
 * Registers FolioPreviewProvider with a Dagger object graph. attach looks up the bindings for its
 * three constructor arguments by their class-name keys, getDependencies reports them so the linker
 * can check the graph, and get builds the provider from them. attach has to run before get,
 * because the binding fields stay null until it does.
 */
package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements
        Provider<FolioPreviewProvider> {
    private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;

    public FolioPreviewProvider$$InjectAdapter() {
        // The keys are the fully qualified class name and its "members/" form; true marks the
        // binding as a singleton, which matches the @Singleton on the class.
        super("com.evlaria.vector.free01.library.preview.FolioPreviewProvider", "members/com.evlaria.vector.free01.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
    }

    @Override
    public void attach(Linker linker) {
        dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.evlaria.vector.free01.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", FolioPreviewProvider.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings go into getBindings and none into injectMembersBindings, because the
        // provider receives everything through its constructor and has no injected fields.
        getBindings.add(dependencyFactory);
        getBindings.add(signalFactory);
        getBindings.add(executor);
    }

    @Override
    public FolioPreviewProvider get() {
        return new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    }

}
