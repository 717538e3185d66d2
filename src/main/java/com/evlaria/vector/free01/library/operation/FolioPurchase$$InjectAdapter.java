/*
 * Supplies Dagger member injection for FolioPurchase. attach looks up bindings for the
 * entitlement, tracker, purchasing-factory and persistence services, plus the Operation members
 * binding. getDependencies reports all five so the linker can resolve them. injectMembers copies
 * each service into the matching package-private field and then delegates to the Operation binding
 * for inherited members. attach must run before injectMembers, since every binding field stays
 * null until then.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger member injection definition for the FolioPurchase operation.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.library.operation.FolioPurchase", false, com.evlaria.vector.free01.library.operation.FolioPurchase.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.evlaria.vector.free01.entitlement.EntitlementService", com.evlaria.vector.free01.library.operation.FolioPurchase.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerService", com.evlaria.vector.free01.library.operation.FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.evlaria.vector.free01.purchasing.PurchasingServiceFactory", com.evlaria.vector.free01.library.operation.FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", com.evlaria.vector.free01.library.operation.FolioPurchase.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", com.evlaria.vector.free01.library.operation.FolioPurchase.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into injectMembersBindings and none into getBindings, because this
    // adapter only fills fields on a FolioPurchase that already exists.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Each field receives whatever its binding's get() yields. The Operation binding runs last, so
   * the inherited members are injected after this class's own four fields.
   */
  @Override public void injectMembers(FolioPurchase object) {
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    supertype.injectMembers(object);
  }

}
