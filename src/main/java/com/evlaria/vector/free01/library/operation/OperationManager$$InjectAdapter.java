/*
 * Builds OperationManager through its constructor, passing in the BackgroundExecutor obtained from
 * the linked binding. attach must run before get so that the executor binding is set.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The Dagger injection adapter for the OperationManager.
 *
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager>
  implements Provider<OperationManager>
{
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter()
  {
    super("com.evlaria.vector.free01.library.operation.OperationManager", "members/com.evlaria.vector.free01.library.operation.OperationManager", true, OperationManager.class);
  }

  @SuppressWarnings("unchecked")
public void attach(Linker linker)
  {
    this.executor = ((Binding<BackgroundExecutor>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", OperationManager.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // The executor goes into getBindings rather than injectMembersBindings because it is a
    // constructor argument, not an injected field.
    getBindings.add(this.executor);
  }

  public OperationManager get()
  {
    return new OperationManager(this.executor.get());
  }
}
