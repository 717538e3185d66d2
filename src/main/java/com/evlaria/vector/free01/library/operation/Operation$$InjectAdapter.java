/*
 * Lets Dagger both create an Operation and fill its three injected fields. attach has to run
 * before get or injectMembers, because until then the binding fields are null.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // The first key makes this binding a provider of Operation<T>. The second key lets it inject
    // the members of an existing instance, as LoadPreview's adapter does through its supertype
    // binding.
    super("com.evlaria.vector.free01.library.operation.Operation<T>", "members/com.evlaria.vector.free01.library.operation.Operation", false, Operation.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public Operation get() {
    // Uses the public no-argument constructor; postConstruct is not called here, so the signals
    // stay unset until it runs.
    Operation result = new Operation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Operation object) {
    // No supertype binding is requested, so these three fields are all that this adapter fills.
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
