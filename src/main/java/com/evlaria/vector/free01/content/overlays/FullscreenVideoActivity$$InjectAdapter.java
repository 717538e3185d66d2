/*
 * Wires FullscreenVideoActivity into a Dagger object graph. The constructor registers the class's
 * provider key and members key as a non-singleton binding. attach asks the Linker for the
 * FolioViewModel and InstantViewingUtils bindings and for DpsActivity's members binding;
 * getDependencies reports them, and get and injectMembers then use them. attach must run before
 * get or injectMembers, or the binding fields are still null.
 */
package com.evlaria.vector.free01.content.overlays;

import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    super("com.evlaria.vector.free01.content.overlays.FullscreenVideoActivity", "members/com.evlaria.vector.free01.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.evlaria.vector.free01.instantviewing.InstantViewingUtils", FullscreenVideoActivity.class);
    // Requests the members key rather than the provider key, so injectMembers can run
    // DpsActivity's own field injection on the same object.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.evlaria.vector.free01.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are listed as members-injection dependencies because none of them is
    // needed to construct the activity.
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    // Subclass fields are set first, then the supertype binding fills the inherited DpsActivity
    // fields.
    supertype.injectMembers(object);
  }

}
