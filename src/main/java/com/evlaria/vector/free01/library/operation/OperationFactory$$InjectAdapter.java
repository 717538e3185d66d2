/*
 * Supplies OperationFactory instances to the object graph: attach looks up the ObjectGraph
 * binding, getDependencies reports it as a field dependency, and get builds a factory with the
 * no-argument constructor and then fills its _applicationGraph field through injectMembers. The
 * graph binding must be attached before get or injectMembers is called, since both read it.
 */
package com.evlaria.vector.free01.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The Dagger injection adapter for OperationFactory. 
 *
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
  implements Provider<OperationFactory>, MembersInjector<OperationFactory>
{
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter()
  {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // OperationFactory.
    super("com.evlaria.vector.free01.library.operation.OperationFactory", "members/com.evlaria.vector.free01.library.operation.OperationFactory", true, OperationFactory.class);
  }

  @SuppressWarnings("unchecked")
public void attach(Linker linker)
  {
    this._applicationGraph = ((Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", OperationFactory.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._applicationGraph);
  }

  public OperationFactory get()
  {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  public void injectMembers(OperationFactory object)
  {
    object._applicationGraph = ((ObjectGraph)this._applicationGraph.get());
  }
}
