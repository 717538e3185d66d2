/*
 * Fills the fields of a RegisterReceipt: injectMembers sets _entitlementService from its binding,
 * then hands the object to the Operation members binding so fields declared in the superclass are
 * injected too. With a null provide key and no get method, the graph cannot construct
 * RegisterReceipt itself; instances come from its constructor and are then injected.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * The Dagger injection adapter for the RegisterReceipt operation. 
 *
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt>
  implements MembersInjector<RegisterReceipt>
{
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter()
  {
    // False marks the binding as non-singleton.
    super(null, "members/com.evlaria.vector.free01.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  @SuppressWarnings("unchecked")
public void attach(Linker linker)
  {
    this._entitlementService = ((Binding<EntitlementService>)linker.requestBinding("com.evlaria.vector.free01.entitlement.EntitlementService", RegisterReceipt.class));
    this.supertype = ((Binding<Operation>)linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", RegisterReceipt.class, false, true));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._entitlementService);
    injectMembersBindings.add(this.supertype);
  }

  public void injectMembers(RegisterReceipt object)
  {
    object._entitlementService = ((EntitlementService)this._entitlementService.get());
    this.supertype.injectMembers(object);
  }
}
