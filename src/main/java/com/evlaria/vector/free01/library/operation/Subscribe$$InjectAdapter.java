/*
 * Lets Dagger's linker fill the injected fields of Subscribe. attach resolves one binding for each
 * dependency, and getDependencies reports all of them as members-injection dependencies.
 * injectMembers copies each binding's value into the object, then passes the object to the
 * Operation binding so that the inherited injected fields are filled too. attach must run before
 * injectMembers, because until then the binding fields are null.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // A null provide key with only a members key means this binding can inject an existing
    // Subscribe but cannot construct one.
    super(null, "members/com.evlaria.vector.free01.library.operation.Subscribe", false, com.evlaria.vector.free01.library.operation.Subscribe.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.evlaria.vector.free01.entitlement.EntitlementService", com.evlaria.vector.free01.library.operation.Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.evlaria.vector.free01.model.FolioFactory", com.evlaria.vector.free01.library.operation.Subscribe.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", com.evlaria.vector.free01.library.operation.Subscribe.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.evlaria.vector.free01.library.operation.Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
