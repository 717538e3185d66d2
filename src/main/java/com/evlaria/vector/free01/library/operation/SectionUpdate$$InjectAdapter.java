/*
 * Dagger binding that both provides SectionUpdate instances and injects their fields. attach
 * resolves the FolioFactory binding and the members binding of BaseSectionDownload, and
 * getDependencies reports both as members-injection dependencies. get builds an instance with the
 * no-argument constructor and injects it. injectMembers sets _folioFactory first, then hands the
 * object to the supertype binding for inherited fields.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated Dagger Injection adapater for {@link SectionUpdate}
 *
 */
public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {

    private Binding<FolioFactory> _folioFactory;
    private Binding<BaseSectionDownload> supertype;

    public SectionUpdate$$InjectAdapter() {
        // Registered under both the provide key and the members key, with the singleton flag
        // false, so every get call creates a new instance.
        super("com.evlaria.vector.free01.library.operation.SectionUpdate", "members/com.evlaria.vector.free01.library.operation.SectionUpdate", false, SectionUpdate.class);
    }

    @Override
    public void attach(Linker linker) {
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.evlaria.vector.free01.model.FolioFactory", SectionUpdate.class);
        supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SectionUpdate get() {
        SectionUpdate result = new SectionUpdate();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SectionUpdate object) {
        object._folioFactory = _folioFactory.get();
        supertype.injectMembers(object);
    }

}
