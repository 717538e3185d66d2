package com.evlaria.vector.free01.utils;

import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AlertUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the AlertUtils class static fields and AlertUtils applications.
 * <li>Delegating injections to the fields' and methods' injection adapters.
 * <li>Transitively gathering this binding's dependencies.
 * </ul>
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    // The singleton flag true matches @Singleton. The keys are the class name, so they must follow
    // any rename or move.
    super("com.evlaria.vector.free01.utils.AlertUtils", "members/com.evlaria.vector.free01.utils.AlertUtils", true, AlertUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Looked up by fully qualified name strings, which must name the same types as the @Inject
    // fields in AlertUtils.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.evlaria.vector.free01.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  /**
   * Gets the set of all keys required to satisfy {@link #get()}, and
   * in turn their required bindings.
   *
   * @param getBindings Set of bindings to add all keys to
   * @param injectMembersBindings Set of members injection bindings to add all keys to
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field injections, so they are listed as members bindings. get() needs nothing
    // more because the constructor takes no arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override public AlertUtils get() {
    // Construct with the no-arg constructor, then fill the fields, so nothing injected is
    // available inside the constructor.
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Also used to inject instances created elsewhere. Field order does not matter because the
   * fields do not depend on each other.
   */
  @Override public void injectMembers(AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
