/*
 * Injects the service fields of a LibraryUpdate that was already constructed elsewhere, then has
 * the Operation superclass inject its own fields. The linker must call attach first, because it
 * resolves each dependency key into a binding and stores it in this adapter's fields.
 * getDependencies then reports every one of those bindings to the linker as a members-injection
 * dependency. injectMembers reads the current value of each binding into the matching field of the
 * target and finishes by injecting the superclass members.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<LibraryUpdate> implementation which satisfies
 * Dagger's required API for compile-time code generation.  Do not modify directly.
 *
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager ;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory ;
  private Binding<EntitlementService> _entitlementService ;
  private Binding<RenditionUtils> _renditionUtils ;
  private Binding<DistributionService> _distributionService ;
  private Binding<FolioFactory> _folioFactory ;
  private Binding<SettingsService> _settingsService ;
  /**
   * Members-only binding for Operation. It is used to inject the fields that LibraryUpdate
   * inherits.
   */
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // A null provide key means this binding can only inject members and cannot create instances.
    // LibraryUpdate needs its library model as a constructor argument, so it is built elsewhere
    // and then passed to injectMembers.
    super(null, "members/com.evlaria.vector.free01.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.evlaria.vector.free01.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.evlaria.vector.free01.entitlement.EntitlementService", LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.RenditionUtils", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.evlaria.vector.free01.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.evlaria.vector.free01.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", LibraryUpdate.class);
    // Passing false for mustHaveInjections lets Operation resolve even if it declares no injected
    // fields of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", LibraryUpdate.class, false, true);
  }

  /**
   * Only injectMembersBindings is filled, since this adapter never provides instances through get.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Requires a prior attach call, because before it every binding field is null. The target fields
   * are package-visible, which is why this same-package class can assign them directly.
   */
  @Override public void injectMembers(LibraryUpdate object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Done after the subclass fields, so the inherited Operation dependencies are filled as well.
    supertype.injectMembers(object);
  }

}
