/*
 * Dagger binding that creates FileUtils through its constructor, passing in the
 * ExternalIntentHandler that attach gets from the linker.
 */
package com.evlaria.vector.free01.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.evlaria.vector.free01.utils.FileUtils}.
 */
public final class FileUtils$$InjectAdapter
        extends Binding<FileUtils>
        implements Provider<FileUtils> {
    private Binding<ExternalIntentHandler> externalIntentHandler;

    public FileUtils$$InjectAdapter() {
        super("com.evlaria.vector.free01.utils.FileUtils",
                "members/com.evlaria.vector.free01.utils.FileUtils", true,
                FileUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "com.evlaria.vector.free01.utils.ExternalIntentHandler",
                FileUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings,
            Set<Binding<?>> dependencies) {
        // The handler binding goes into the injectBindings set. get reads it, so attach must have
        // run before get is called.
        injectBindings.add(externalIntentHandler);
    }

    @Override
    public FileUtils get() {
        // Each call builds a new FileUtils with the handler the binding currently provides.
        return new FileUtils(externalIntentHandler.get());
    }
}
