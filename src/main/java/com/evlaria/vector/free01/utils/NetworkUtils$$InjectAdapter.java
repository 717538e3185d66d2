/*
 * Supplies NetworkUtils to Dagger. attach() looks up a binding for each of the three constructor
 * arguments by key. getDependencies() reports them to the graph, and get() resolves each one and
 * calls the constructor. attach must run before get, or the fields are still null.
 */
package com.evlaria.vector.free01.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.evlaria.vector.free01.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The keys are the class's fully qualified name. The true flag marks the binding as a
    // singleton, matching @Singleton on NetworkUtils.
    super("com.evlaria.vector.free01.utils.NetworkUtils", "members/com.evlaria.vector.free01.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override public NetworkUtils get() {
    // The arguments must follow the constructor's order: signal factory, connectivity manager,
    // application.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }
}
