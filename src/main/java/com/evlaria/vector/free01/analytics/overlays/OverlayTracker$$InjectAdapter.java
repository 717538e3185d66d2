/*
 * Dagger members injector that fills the two injected fields of OverlayTracker. attach resolves
 * both bindings from the linker by their class-name keys, getDependencies reports them for graph
 * validation, and injectMembers copies the current instances into the tracker. attach must run
 * before injectMembers, otherwise the bindings are still null.
 */
package com.evlaria.vector.free01.analytics.overlays;

import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // The members key with no provide key registers this as a field-only injector; the tracker
    // itself is built by its own constructor.
    super(null, "members/com.evlaria.vector.free01.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerService", OverlayTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> bindings) {
    bindings.add(_folioViewUtils);
    bindings.add(_trackerService);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    // Direct field writes work because both fields are non-private and this adapter sits in the
    // same package.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
