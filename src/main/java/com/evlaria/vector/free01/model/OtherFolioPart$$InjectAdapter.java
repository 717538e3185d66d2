/*
 * Dagger binding that both creates and injects OtherFolioPart. get calls the package-private
 * no-argument constructor and then injectMembers. injectMembers only passes the object to
 * FolioPart's member injector, since OtherFolioPart declares no injected instance fields of its
 * own.
 */
package com.evlaria.vector.free01.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart> implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart> {
  private Binding<FolioPart> supertype;

  public OtherFolioPart$$InjectAdapter() {
    super("com.evlaria.vector.free01.model.OtherFolioPart", "members/com.evlaria.vector.free01.model.OtherFolioPart", false, OtherFolioPart.class);
  }

  @Override public void attach(Linker linker) {
    supertype = (Binding<FolioPart>) linker.requestBinding("members/com.evlaria.vector.free01.model.FolioPart", OtherFolioPart.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  /**
   * Instances made here come from the no-argument constructor, so their fields keep their defaults
   * until filled.
   */
  @Override public OtherFolioPart get() {
    OtherFolioPart result = new OtherFolioPart();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(OtherFolioPart object) {
    supertype.injectMembers(object);
  }
}
