package com.evlaria.vector.free01.content.overlays.binding;

import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OverlayBindingActionService>} implementation which satisfies
 * dependencies of instances, and also specifies which {@code Binding<Foo>}s
 * it requires.
 * <p/>
 * This Binding is a {@code Provider}, so it may be used to inject dependencies
 * whose type is either {@code OverlayBindingActionService} or {@code Provider<OverlayBindingActionService>}.
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService>
        implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
    /**
     * Constructor dependency, resolved before the instance is built.
     */
    private Binding<BackgroundExecutor> executorBinding;
    /**
     * Field dependency, assigned after construction.
     */
    private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

    public OverlayBindingActionService$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation.
        super("com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService",
                "members/com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService",
                true, OverlayBindingActionService.class);
    }

    /**
     * Calling {@code attach} will initialize all of this binding's fields.
     * This binding is then ready to be called upon to inject dependencies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor",
                OverlayBindingActionService.class);
        activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding(
                "com.evlaria.vector.free01.utils.ActivityLifecycleService",
                OverlayBindingActionService.class);
    }

    /**
     * Adds the constructor dependency to {@code getBindings} and the
     * injected field dependency to {@code injectMembersBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(executorBinding);
        injectMembersBindings.add(activityLifecycleServiceBinding);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<OverlayBindingActionService>}.
     */
    @Override
    public OverlayBindingActionService get() {
        // The constructor has already injected itself through the application graph and subscribed
        // to lifecycle signals, so the field is set before injectMembers runs.
        OverlayBindingActionService result = new OverlayBindingActionService(
                executorBinding.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code MembersInjector<OverlayBindingActionService>}.
     */
    @Override
    public void injectMembers(OverlayBindingActionService object) {
        // Written directly, which is why the field cannot be private.
        object._activityLifecycleService = activityLifecycleServiceBinding.get();
    }

}
