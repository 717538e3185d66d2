package com.evlaria.vector.free01.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConnectivityBroadcastReceiver>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the ConnectivityBroadcastReceiver class static fields and ConnectivityBroadcastReceiver applications.
 * <li>Delegating injections to the fields' and methods' injection adapters.
 * <li>Transitively gathering this binding's dependencies.
 * </ul>
 */
public final class ConnectivityBroadcastReceiver$$InjectAdapter extends Binding<ConnectivityBroadcastReceiver> implements MembersInjector<ConnectivityBroadcastReceiver>, Provider<ConnectivityBroadcastReceiver> {
  private Binding<NetworkUtils> _networkUtils;

  public ConnectivityBroadcastReceiver$$InjectAdapter() {
    // The singleton flag is false because the system creates receiver instances, and each one is
    // injected separately.
    super("com.evlaria.vector.free01.utils.ConnectivityBroadcastReceiver", "members/com.evlaria.vector.free01.utils.ConnectivityBroadcastReceiver", false, ConnectivityBroadcastReceiver.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", ConnectivityBroadcastReceiver.class);
  }

  /**
   * Gets the set of all keys required to satisfy {@link #get()}, and
   * in turn their required bindings.
   *
   * @param getBindings Set of bindings to add all keys to
   * @param injectMembersBindings Set of members injection bindings to add all keys to
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field injection only, hence injectMembersBindings.
    injectMembersBindings.add(_networkUtils);
  }

  @Override public ConnectivityBroadcastReceiver get() {
    // Used only when the graph creates a receiver itself. Receivers made by the system skip this
    // and go through injectMembers.
    ConnectivityBroadcastReceiver result = new ConnectivityBroadcastReceiver();
    injectMembers(result);
    return result;
  }

  /**
   * This is what graph.inject(this) in onReceive reaches. Without it _networkUtils stays null.
   */
  @Override public void injectMembers(ConnectivityBroadcastReceiver object) {
    object._networkUtils = _networkUtils.get();
  }

}
