/*
 * Dagger binding that creates ExternalIntentHandler instances and sets their tracker field. During
 * linking, attach asks the linker for the TrackerService binding and getDependencies reports it.
 * get and injectMembers then read that binding, so attach must run before either of them.
 */
package com.evlaria.vector.free01.utils;

import com.evlaria.vector.free01.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.evlaria.vector.free01.utils.ExternalIntentHandler}.
 */
public final class ExternalIntentHandler$$InjectAdapter
        extends Binding<ExternalIntentHandler>
        implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
    private Binding<TrackerService> _trackerService;

    public ExternalIntentHandler$$InjectAdapter() {
        // Passes the provide key, the members-injection key, a singleton flag of true matching the
        // @Singleton class, and the class used when requesting bindings.
        super("com.evlaria.vector.free01.utils.ExternalIntentHandler",
                "members/com.evlaria.vector.free01.utils.ExternalIntentHandler", true,
                ExternalIntentHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        _trackerService = (Binding<TrackerService>) linker
                .requestBinding("com.evlaria.vector.free01.analytics.TrackerService", ExternalIntentHandler.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings,
            Set<Binding<?>> dependencies) {
        dependencies.add(_trackerService);
    }

    @Override
    public ExternalIntentHandler get() {
        ExternalIntentHandler result = new ExternalIntentHandler();
        // get builds with the no-argument constructor and then injects the field here.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ExternalIntentHandler object) {
        // Assigning the field directly works because this adapter is in the same package as the
        // package-private field.
        object._trackerService = _trackerService.get();
    }
}
