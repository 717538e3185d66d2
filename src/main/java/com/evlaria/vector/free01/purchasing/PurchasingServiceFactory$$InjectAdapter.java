/*
 * Creates and injects PurchasingServiceFactory for Dagger 1. get builds the factory with its
 * no-argument constructor, then injectMembers sets _settingsService from the binding that attach
 * requested.
 */
package com.evlaria.vector.free01.purchasing;

import com.evlaria.vector.free01.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;

  public PurchasingServiceFactory$$InjectAdapter() {
    // Registers both a provide key and a members key; true marks it as a singleton, matching the
    // class's @Singleton.
    super("com.evlaria.vector.free01.purchasing.PurchasingServiceFactory", "members/com.evlaria.vector.free01.purchasing.PurchasingServiceFactory", true, com.evlaria.vector.free01.purchasing.PurchasingServiceFactory.class);
  }

  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", PurchasingServiceFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
  }

  @Override public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    // Injection runs right after construction, so _settingsService is set before any caller gets
    // the factory.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PurchasingServiceFactory object) {
    object._settingsService = _settingsService.get();
  }
}
