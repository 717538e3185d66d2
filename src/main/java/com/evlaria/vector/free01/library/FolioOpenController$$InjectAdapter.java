/*
 * Supplies FolioOpenController instances to the dependency graph. get builds one with the
 * no-argument constructor, then injectMembers fills its SettingsService field from the binding
 * that attach resolved. attach must therefore run before get or injectMembers is used.
 */
package com.evlaria.vector.free01.library;

import com.evlaria.vector.free01.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController>
    implements Provider<FolioOpenController>, MembersInjector<FolioOpenController> {
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // Registering both a provide key and a members key lets the graph construct the controller as
    // well as inject it. true marks the binding singleton, matching the class's Singleton
    // annotation, so one shared controller is handed out.
    super("com.evlaria.vector.free01.library.FolioOpenController", "members/com.evlaria.vector.free01.library.FolioOpenController", true, FolioOpenController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object) {
    object._settingsService = _settingsService.get();
  }
}
