/*
 * Fills the injectable fields of an existing BaseFolioDownload through Dagger's member-injection
 * protocol. The linker first calls attach, which looks up one binding per injected field by the
 * dependency's fully qualified type name, plus one for the Operation superclass by its members
 * key. getDependencies then reports all of these bindings to the linker so the graph can be
 * checked and linked. Finally injectMembers copies each binding's value into the matching field
 * and passes the same object to the superclass binding. attach must run before injectMembers,
 * because every binding field starts out null.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.instantviewing.InstantDownloadUtils;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.utils.AlertUtils;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.NotificationHelper;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for BaseFolioDownload.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
      implements MembersInjector<BaseFolioDownload> {
   private Binding<DownloadManager> _downloadManager;
   private Binding<PersistenceUtils> _persistenceUtils;
   private Binding<OperationFactory> _operationFactory;
   private Binding<DistributionService> _distributionService;
   private Binding<NotificationHelper> _notificationHelper;
   private Binding<BitmapFactory> _bitmapFactory;
   private Binding<TrackerService> _trackerService;
   private Binding<BackgroundExecutor> _executor;
   private Binding<NetworkUtils> _networkUtils;
   private Binding<AlertUtils> _alertUtils;
   private Binding<FileUtils> _fileUtils;
   private Binding<InstantViewingUtils> _instantViewingUtils;
   private Binding<SettingsService> _settingsService;
   private Binding<InstantDownloadUtils> _instantDownloadUtils;
   private Binding<StreamFactory> _streamFactory;
   private Binding<FolioXmlReader> _folioXmlReader;
   private Binding<FolioPreviewProvider> _folioPreviewProvider;
   /**
    * Binding for Operation's own injected members; injectMembers delegates to it last, on the same
    * instance.
    */
   private Binding<Operation> supertype;

   /**
    * The null provide key means this binding offers no instances, only member injection under the
    * members key given here; false marks it as not a singleton, and BaseFolioDownload.class is
    * recorded as the class that requires it.
    */
   public BaseFolioDownload$$InjectAdapter() {
      super(null, "members/com.evlaria.vector.free01.library.operation.BaseFolioDownload", false,
            BaseFolioDownload.class);
   }

   @SuppressWarnings("unchecked")
   public void attach(Linker linker) {
      // The fields are assigned in a different order from their declarations, which does not
      // matter, since each one is looked up independently and BaseFolioDownload.class is passed as
      // the class that requires it.
      _persistenceUtils =
            (Binding<PersistenceUtils>) linker.requestBinding("com.evlaria.vector.free01.library.operation.PersistenceUtils",
                  BaseFolioDownload.class);
      _operationFactory =
            (Binding<OperationFactory>) linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationFactory",
                  BaseFolioDownload.class);
      _downloadManager =
            (Binding<DownloadManager>) linker.requestBinding("com.evlaria.vector.free01.library.operation.DownloadManager",
                  BaseFolioDownload.class);
      _distributionService =
            (Binding<DistributionService>) linker.requestBinding("com.evlaria.vector.free01.distribution.DistributionService",
                  BaseFolioDownload.class);
      _notificationHelper =
            (Binding<NotificationHelper>) linker.requestBinding("com.evlaria.vector.free01.utils.NotificationHelper",
                  BaseFolioDownload.class);
      _bitmapFactory =
            (Binding<BitmapFactory>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapFactory",
                  BaseFolioDownload.class);
      _trackerService =
            (Binding<TrackerService>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerService",
                  BaseFolioDownload.class);
      _executor =
            (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor",
                  BaseFolioDownload.class);
      _networkUtils =
            (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils",
                  BaseFolioDownload.class);
      _alertUtils =
            (Binding<AlertUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.AlertUtils",
                  BaseFolioDownload.class);
      _fileUtils =
            (Binding<FileUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", BaseFolioDownload.class);
      _instantViewingUtils =
            (Binding<InstantViewingUtils>) linker.requestBinding("com.evlaria.vector.free01.instantviewing.InstantViewingUtils",
                  BaseFolioDownload.class);
      _settingsService =
            (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService",
                  BaseFolioDownload.class);
      _instantDownloadUtils =
            (Binding<InstantDownloadUtils>) linker.requestBinding("com.evlaria.vector.free01.instantviewing.InstantDownloadUtils",
                  BaseFolioDownload.class);
      _streamFactory =
            (Binding<StreamFactory>) linker.requestBinding("com.evlaria.vector.free01.utils.factories.StreamFactory",
                  BaseFolioDownload.class);
      _folioXmlReader =
            (Binding<FolioXmlReader>) linker.requestBinding("com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader",
                  BaseFolioDownload.class);
      _folioPreviewProvider =
            (Binding<FolioPreviewProvider>) linker.requestBinding("com.evlaria.vector.free01.library.preview.FolioPreviewProvider",
                  BaseFolioDownload.class);
      // Unlike the field lookups, this one uses the members prefix and two extra flags. In Dagger
      // 1's Linker these are the must-have-injections and library flags, so a superclass without
      // injectable members does not break linking.
      supertype =
            (Binding<Operation>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation",
                  BaseFolioDownload.class, false, true);
   }

   /**
    * The getBindings set is left untouched because this binding provides no instances; every
    * dependency, the superclass binding included, is needed only when members are injected.
    */
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_persistenceUtils);
      injectMembersBindings.add(_operationFactory);
      injectMembersBindings.add(_downloadManager);
      injectMembersBindings.add(_distributionService);
      injectMembersBindings.add(_notificationHelper);
      injectMembersBindings.add(_bitmapFactory);
      injectMembersBindings.add(_trackerService);
      injectMembersBindings.add(_executor);
      injectMembersBindings.add(_networkUtils);
      injectMembersBindings.add(_alertUtils);
      injectMembersBindings.add(_fileUtils);
      injectMembersBindings.add(_instantViewingUtils);
      injectMembersBindings.add(_settingsService);
      injectMembersBindings.add(_instantDownloadUtils);
      injectMembersBindings.add(_streamFactory);
      injectMembersBindings.add(_folioXmlReader);
      injectMembersBindings.add(_folioPreviewProvider);
      injectMembersBindings.add(supertype);
   }

   @Override
   public void injectMembers(BaseFolioDownload baseFolioDownload) {
      // These assignments reach package-private fields directly, which works only because the
      // adapter sits in the same package as BaseFolioDownload; if attach has not run, the first
      // get call throws NullPointerException.
      baseFolioDownload._persistenceUtils = _persistenceUtils.get();
      baseFolioDownload._operationFactory = _operationFactory.get();
      baseFolioDownload._downloadManager = _downloadManager.get();
      baseFolioDownload._distributionService = _distributionService.get();
      baseFolioDownload._notificationHelper = _notificationHelper.get();
      baseFolioDownload._bitmapFactory = _bitmapFactory.get();
      baseFolioDownload._trackerService = _trackerService.get();
      baseFolioDownload._executor = _executor.get();
      baseFolioDownload._networkUtils = _networkUtils.get();
      baseFolioDownload._alertUtils = _alertUtils.get();
      baseFolioDownload._fileUtils = _fileUtils.get();
      baseFolioDownload._instantViewingUtils = _instantViewingUtils.get();
      baseFolioDownload._settingsService = _settingsService.get();
      baseFolioDownload._instantDownloadUtils = _instantDownloadUtils.get();
      baseFolioDownload._streamFactory = _streamFactory.get();
      baseFolioDownload._folioXmlReader = _folioXmlReader.get();
      baseFolioDownload._folioPreviewProvider = _folioPreviewProvider.get();
      // Superclass members are filled after the subclass's own fields.
      supertype.injectMembers(baseFolioDownload);
   }
}
