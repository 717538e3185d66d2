/*
 * Supplies Dagger member injection for FolioParse. attach asks the Linker for the OperationFactory
 * binding and the Operation members binding. getDependencies reports both, and injectMembers fills
 * _operationFactory and then lets the Operation binding inject the inherited members, so attach
 * must run first.
 */
package com.evlaria.vector.free01.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger member injection definition for the FolioParse operation.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // The null provide key and the members/ key mean this binding only fills fields on an existing
    // FolioParse and never constructs one.
    super(null, "members/com.evlaria.vector.free01.library.operation.FolioParse", false, com.evlaria.vector.free01.library.operation.FolioParse.class);
  }

  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationFactory", com.evlaria.vector.free01.library.operation.FolioParse.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", com.evlaria.vector.free01.library.operation.FolioParse.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
