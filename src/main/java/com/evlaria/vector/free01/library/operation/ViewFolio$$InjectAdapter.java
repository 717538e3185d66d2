/*
 * Lets Dagger's linker inject ViewFolio. attach resolves the FolioOpenController binding and the
 * Operation members binding, and getDependencies lists both as members-injection dependencies.
 * injectMembers sets the controller field, then hands the object to the Operation binding for the
 * inherited fields. attach must run first, since the binding fields start out null.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.library.operation.ViewFolio", false, com.evlaria.vector.free01.library.operation.ViewFolio.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.evlaria.vector.free01.library.FolioOpenController", com.evlaria.vector.free01.library.operation.ViewFolio.class);
    // The Operation binding is requested as needing no injections of its own and as coming from a
    // library.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", com.evlaria.vector.free01.library.operation.ViewFolio.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.evlaria.vector.free01.library.operation.ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
