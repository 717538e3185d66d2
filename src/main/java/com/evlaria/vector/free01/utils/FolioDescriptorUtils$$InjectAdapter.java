/*
 * Dagger binding that creates FolioDescriptorUtils and fills its library model field. attach gets
 * the LibraryModel binding from the linker and getDependencies reports it. get and injectMembers
 * read that binding, so linking must finish first.
 */
package com.evlaria.vector.free01.utils;

import com.evlaria.vector.free01.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.evlaria.vector.free01.utils.FolioDescriptorUtils}.
 */
public final class FolioDescriptorUtils$$InjectAdapter
        extends Binding<FolioDescriptorUtils>
        implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
    private Binding<LibraryModel> _libraryModel;

    public FolioDescriptorUtils$$InjectAdapter() {
        super("com.evlaria.vector.free01.utils.FolioDescriptorUtils",
                "members/com.evlaria.vector.free01.utils.FolioDescriptorUtils", true,
                FolioDescriptorUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        _libraryModel = (Binding<LibraryModel>) linker
                .requestBinding("com.evlaria.vector.free01.library.model.LibraryModel",
                        FolioDescriptorUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings,
            Set<Binding<?>> dependencies) {
        dependencies.add(_libraryModel);
    }

    @Override
    public FolioDescriptorUtils get() {
        // Builds with the empty constructor, then injects the field, so the model is set before
        // the instance is returned.
        FolioDescriptorUtils result = new FolioDescriptorUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioDescriptorUtils object) {
        // Assigns the package-private field directly, which works because this adapter is in the
        // same package.
        object._libraryModel = _libraryModel.get();
    }
}
