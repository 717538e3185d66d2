/*
 * Dagger singleton binding for PersistenceManager: get() calls the no-argument constructor and
 * then fills its cache and open-helper fields from their own bindings.
 */
package com.evlaria.vector.free01.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    super("com.evlaria.vector.free01.persistence.PersistenceManager", "members/com.evlaria.vector.free01.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.evlaria.vector.free01.persistence.ModelObjectCache", PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.evlaria.vector.free01.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field-injection dependencies, since the constructor takes no arguments.
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override
  public PersistenceManager get() {
    // Fields are null until injectMembers runs right after construction.
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    // Both bindings are singletons, so every PersistenceManager shares one cache and one helper;
    // unlike the other adapters, no supertype members are injected.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}
