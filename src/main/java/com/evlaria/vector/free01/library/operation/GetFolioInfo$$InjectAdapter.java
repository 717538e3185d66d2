/*
 * Fills the seven dependency fields of a GetFolioInfo instance from Dagger 1 bindings, then passes
 * the instance to the binding for its Operation superclass. The linker must call attach first to
 * resolve each binding by its type-name key. getDependencies then reports those bindings as
 * injection-time dependencies, and injectMembers reads the current value of each one. The adapter
 * has to live in the target's package because it assigns fields that have package access.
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
 * Injects the {@code @Inject} fields of {@link GetFolioInfo} and its superclass.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo>
      implements MembersInjector<GetFolioInfo> {
   private Binding<PersistenceManager> _persistenceManager;
   private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
   private Binding<EntitlementService> _entitlementService;
   private Binding<RenditionUtils> _renditionUtils;
   private Binding<DistributionService> _distributionService;
   private Binding<FolioFactory> _folioFactory;
   private Binding<SettingsService> _settingsService;
   /**
    * Uses a "members/" key, so this binding injects Operation's own fields instead of supplying an
    * instance.
    */
   private Binding<Operation> supertype;

   public GetFolioInfo$$InjectAdapter() {
      // A null provide key means this binding only injects members and never constructs a
      // GetFolioInfo. False marks it as not a singleton, and the class identifies the requester.
      super(null, "members/com.evlaria.vector.free01.library.operation.GetFolioInfo", false,
               GetFolioInfo.class);
   }

   /**
    * Used internally to link bindings/providers together at run time according
    * to their dependency graph.
    */
   @Override
   public void attach(Linker linker) {
      // Keys are fully qualified type names. The casts are unchecked because the linker returns
      // untyped bindings. All of these assignments must happen before injectMembers runs, or its
      // get() calls would dereference null fields.
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
               "com.evlaria.vector.free01.persistence.PersistenceManager", GetFolioInfo.class);
      _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
               "com.evlaria.vector.free01.purchasing.PurchasingServiceFactory",
               GetFolioInfo.class);
      _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
               "com.evlaria.vector.free01.entitlement.EntitlementService",
               GetFolioInfo.class);
      _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding(
               "com.evlaria.vector.free01.utils.RenditionUtils",
               GetFolioInfo.class);
      _distributionService = (Binding<DistributionService>) linker.requestBinding(
               "com.evlaria.vector.free01.distribution.DistributionService",
               GetFolioInfo.class);
      _folioFactory = (Binding<FolioFactory>) linker.requestBinding(
               "com.evlaria.vector.free01.model.FolioFactory", GetFolioInfo.class);
      _settingsService = (Binding<SettingsService>) linker.requestBinding(
               "com.evlaria.vector.free01.configuration.SettingsService", GetFolioInfo.class);
      // Passes a "members/" key plus two extra flags, unlike the plain provider lookups above.
      supertype = (Binding<Operation>) linker.requestBinding(
               "members/com.evlaria.vector.free01.library.operation.Operation",
               GetFolioInfo.class, false, true);
   }

   /**
    * Used internally to retrieve the dependencies needed for members injection.
    */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
      // Every binding goes into injectBindings and getBindings stays empty, since nothing is
      // needed to construct the object, only to fill it.
      injectBindings.add(_persistenceManager);
      injectBindings.add(_purchasingServiceFactory);
      injectBindings.add(_entitlementService);
      injectBindings.add(_renditionUtils);
      injectBindings.add(_distributionService);
      injectBindings.add(_folioFactory);
      injectBindings.add(_settingsService);
      injectBindings.add(supertype);
   }

   /**
    * Injects any {@code @Inject} annotated fields in the given
    * instance, proceeding up the ancestor tree.
    */
   @Override
   public void injectMembers(GetFolioInfo object) {
      object._persistenceManager = _persistenceManager.get();
      object._purchasingServiceFactory = _purchasingServiceFactory.get();
      object._entitlementService = _entitlementService.get();
      object._renditionUtils = _renditionUtils.get();
      object._distributionService = _distributionService.get();
      object._folioFactory = _folioFactory.get();
      object._settingsService = _settingsService.get();
      // Superclass fields are filled last, after this class's seven fields.
      supertype.injectMembers(object);
   }
}
