/*
 * Fills the injected thread-utility field of a CrossfadeView through Dagger. attach looks up the
 * binding by its key, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies the bound value into the view, so attach must run before injectMembers.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection adaptor for CrossfadeView
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // Registers only a members key, with no provider key, and is not a singleton.
    super(null, "members/com.evlaria.vector.free01.content.CrossfadeView", false, CrossfadeView.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(_threadUtils);
  }

  @Override
  public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }
}
