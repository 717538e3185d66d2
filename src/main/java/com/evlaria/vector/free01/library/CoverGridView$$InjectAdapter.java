/*
 * Fills the four injected fields of CoverGridView from the Dagger 1 graph. attach resolves a
 * binding for each field type, getDependencies lists them all as member-injection dependencies,
 * and injectMembers assigns each binding's value. With no provide key, the graph never constructs
 * the view; the view's constructors call inject on themselves.
 */
package com.evlaria.vector.free01.library;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.utils.AssetUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code CoverGridView}.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.library.CoverGridView", false, CoverGridView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach must run before injectMembers, since each binding field is null until then.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.AssetUtils", CoverGridView.class);
  }

  /**
   * Used internally obtain dependencies for an injectable type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  /**
   * Injects the member fields of {@code CoverGridView}.
   */
  @Override
  public void injectMembers(CoverGridView object) {
    // No supertype injector follows, so only these four package-private fields are set.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }
}
