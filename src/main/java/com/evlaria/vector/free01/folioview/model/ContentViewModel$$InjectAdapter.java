package com.evlaria.vector.free01.folioview.model;

import com.evlaria.vector.free01.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code com.evlaria.vector.free01.folioview.model.ContentViewModel}.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // There is no provide key because the class is abstract. This binding only injects members and
    // is not a singleton.
    super(null, "members/com.evlaria.vector.free01.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  /**
   * Links bindings for {@code com.evlaria.vector.free01.folioview.model.ContentViewModel}.
   *
   * @param linker the linker to use to lookup super type bindings
   */
  @Override
  public void attach(Linker linker) {
    this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", ContentViewModel.class);
  }

  /**
   * Adds bindings for {@code com.evlaria.vector.free01.folioview.model.ContentViewModel}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> biff, Set<Binding<?>> linkables) {
    // The factory goes into the member-injection set because it is a field, not a constructor
    // argument.
    linkables.add(_signalFactory);
  }

  @Override
  public void injectMembers(ContentViewModel object) {
    // attach must run first, or _signalFactory is still null here.
    object._signalFactory = _signalFactory.get();
  }
}
