package com.evlaria.vector.free01.folioview.model;

import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.evlaria.vector.free01.folioview.model.FolioViewModel}.
 * Injects instances of {@code com.evlaria.vector.free01.folioview.model.FolioViewModel}.
 * Note that this object does not support method injection.
 *
 * @see FolioViewModel
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel>
    implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  /**
   * Creates a binding to {@code com.evlaria.vector.free01.folioview.model.FolioViewModel}.
   */
  public FolioViewModel$$InjectAdapter() {
    // Both keys name FolioViewModel. True marks the binding a singleton, matching @Singleton on
    // the class.
    super("com.evlaria.vector.free01.folioview.model.FolioViewModel", "members/com.evlaria.vector.free01.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  /**
   * Links bindings for {@code com.evlaria.vector.free01.folioview.model.FolioViewModel}.
   *
   * @param linker the linker to use to lookup super type bindings
   */
  @Override
  public void attach(Linker linker) {
    // attach must run before get, or these bindings are still null.
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", FolioViewModel.class);
  }

  /**
   * Adds bindings for {@code com.evlaria.vector.free01.folioview.model.FolioViewModel}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the first set because they are constructor arguments, not injected fields.
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  /**
   * Returns a new {@code com.evlaria.vector.free01.folioview.model.FolioViewModel}, 
   * with all injectable fields injected. Constructor injection is used 
   * preferentially over field injection.
   */
  @Override
  public FolioViewModel get() {
    // Each call builds a new instance. Reuse of a single instance depends on the singleton flag
    // passed in the constructor.
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  }
}
