/*
 * Supplies PreferencesService to Dagger. attach() requests the SharedPreferencesFactory binding by
 * name, getDependencies() reports it, and get() passes the resolved factory to the constructor.
 */
package com.evlaria.vector.free01.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.PreferencesService", "members/com.evlaria.vector.free01.utils.PreferencesService", true, PreferencesService.class);
  }

  /**
   * The linker must have a binding under this exact key, or the graph can't satisfy the
   * constructor.
   */
  @Override public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.evlaria.vector.free01.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override public PreferencesService get() {
    // Calling this before attach leaves the field null and throws.
    return new PreferencesService(sharedPreferencesFactory.get());
  }
}
