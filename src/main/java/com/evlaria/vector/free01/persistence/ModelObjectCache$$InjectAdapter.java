/*
 * Dagger singleton binding for ModelObjectCache: get() calls the no-argument constructor, sets the
 * ObjectGraph field and then injects members declared by the ReferenceObjectCache superclass. Both
 * dependencies are recorded for field injection, since the constructor takes none.
 */
package com.evlaria.vector.free01.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertypeBinding;

  public ModelObjectCache$$InjectAdapter() {
    super("com.evlaria.vector.free01.persistence.ModelObjectCache", "members/com.evlaria.vector.free01.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    // Requested as a library binding that need not have injections, so a superclass without
    // injectable fields still links.
    supertypeBinding = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // The graph must be set before the cache is used, because put() injects cached PostConstruct
    // objects through it.
    object.applicationGraph = applicationGraph.get();
    supertypeBinding.injectMembers(object);
  }
}
