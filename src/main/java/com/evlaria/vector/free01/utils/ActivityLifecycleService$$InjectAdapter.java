package com.evlaria.vector.free01.utils;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ActivityLifecycleService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the ActivityLifecycleService class static fields and ActivityLifecycleService applications.
 * <li>Delegating injections to the fields' and methods' injection adapters.
 * <li>Transitively gathering this binding's dependencies.
 * </ul>
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // Arguments are the provide key, the members key, the singleton flag and the requiring class.
    // The keys are fully qualified class names, so renaming or moving the class means changing
    // these strings. true matches @Singleton on the class.
    super("com.evlaria.vector.free01.utils.ActivityLifecycleService", "members/com.evlaria.vector.free01.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Dependencies are looked up by string keys, and each must match a binding the graph provides.
    app = (Binding<MainApplication>) linker.requestBinding("com.evlaria.vector.free01.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", ActivityLifecycleService.class);
  }

  /**
   * Gets the set of all keys required to satisfy {@link #get()}, and
   * in turn their required bindings.
   *
   * @param getBindings Set of bindings to add all keys to
   * @param injectMembersBindings Set of members injection bindings to add all keys to
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in getBindings because they are constructor arguments and the class has no injected
    // fields.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override public ActivityLifecycleService get() {
    // attach must have run first, or app and signalFactory are still null here.
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }

}
