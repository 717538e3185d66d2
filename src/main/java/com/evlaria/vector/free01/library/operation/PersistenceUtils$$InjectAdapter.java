/*
 * Provides the singleton PersistenceUtils by calling its no-argument constructor; it needs no
 * other bindings, so it overrides neither attach nor getDependencies.
 */
package com.evlaria.vector.free01.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * The injection adapter for the data persistence service. 
 *
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
  implements Provider<PersistenceUtils>
{
  public PersistenceUtils$$InjectAdapter()
  {
    super("com.evlaria.vector.free01.library.operation.PersistenceUtils", "members/com.evlaria.vector.free01.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  public PersistenceUtils get()
  {
    return new PersistenceUtils();
  }
}
