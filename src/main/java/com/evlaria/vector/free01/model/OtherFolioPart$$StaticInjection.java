/*
 * Dagger static injection that resolves the PersistenceManager binding in attach and stores it in
 * OtherFolioPart._persistenceManager in inject. OtherFolioPart.getDao needs this field set before
 * its first call.
 */
package com.evlaria.vector.free01.model;

import com.evlaria.vector.free01.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class OtherFolioPart$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", OtherFolioPart.class);
  }

  @Override public void inject() {
    OtherFolioPart._persistenceManager = _persistenceManager.get();
  }
}
