/*
 * Performs Dagger field injection for CustomVideoControls. attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies that binding's value into the view's _signalFactory field. attach must run
 * before injectMembers, because _signalFactory stays null until then.
 */
package com.evlaria.vector.free01.content.overlays;

import com.evlaria.vector.free01.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing field injections for com.evlaria.vector.free01.content.overlays.CustomVideoControls.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter() {
    // A null provide key with only a "members/" key means this binding injects fields of existing
    // instances and never constructs them; false marks it as not a singleton.
    super(null, "members/com.evlaria.vector.free01.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", CustomVideoControls.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    object._signalFactory = _signalFactory.get();
  }
}
