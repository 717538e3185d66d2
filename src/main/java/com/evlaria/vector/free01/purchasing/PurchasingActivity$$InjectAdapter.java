/*
 * Fills PurchasingActivity's injected field for Dagger 1. attach requests bindings for
 * PurchasingServiceFactory and for the DpsFragmentActivity supertype's members, and
 * getDependencies reports both. injectMembers sets _purchasingServiceFactory and then injects the
 * supertype's members into the same object.
 */
package com.evlaria.vector.free01.purchasing;

import com.evlaria.vector.free01.utils.DpsFragmentActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of {@code PurchasingActivity}'s dependencies for {@code dagger} to use with its {@code ObjectGraph.get()}/{@code ObjectGraph.inject()} call.
 */

public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity> implements MembersInjector<PurchasingActivity> {
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<DpsFragmentActivity> supertype;

  public PurchasingActivity$$InjectAdapter() {
    // A null provide key means this binding can only inject members into an existing activity, not
    // create one; false marks it as not a singleton.
    super(null, "members/com.evlaria.vector.free01.purchasing.PurchasingActivity", false, com.evlaria.vector.free01.purchasing.PurchasingActivity.class);
  }

  @Override public void attach(Linker linker) {
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.evlaria.vector.free01.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
    // Asks for the supertype's members binding, so fields declared on DpsFragmentActivity are
    // injected too.
    supertype = (Binding<DpsFragmentActivity>) linker.requestBinding("members/com.evlaria.vector.free01.utils.DpsFragmentActivity", PurchasingActivity.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(PurchasingActivity object) {
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    // Runs after this class's own field is set, so both levels of the hierarchy are filled in one
    // call.
    supertype.injectMembers(object);
  }
}
