/*
 * Supplies and injects NativeLibraryFragment for a Dagger 1 object graph. The Linker first calls
 * attach, which resolves one Binding per injected field using the field's type-name key.
 * getDependencies then reports those same bindings so the graph can link them. Finally, get and
 * injectMembers pull an instance from each binding and write it straight into the fragment's
 * package-private fields. attach must run before get or injectMembers, because until then every
 * dependency field here is null.
 */
package com.evlaria.vector.free01;

import com.evlaria.vector.free01.analytics.TrackerServiceUtils;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.library.PreviewCachingStrategyFactory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.model.LibraryViewModel;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.utils.AlertUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.PreferencesService;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as the binding for the fragment type, as its members injector and as a Provider at once, so
 * the graph can either build a new fragment or fill the fields of an existing one.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  /**
   * The first key is used to provide whole fragments and the second, with the members/ prefix, to
   * inject an existing one. false marks the binding as not a singleton, so each get call yields a
   * new fragment, and the class is recorded as the one requiring it.
   */
  public NativeLibraryFragment$$InjectAdapter() {
    super("com.evlaria.vector.free01.NativeLibraryFragment", "members/com.evlaria.vector.free01.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Looks up each dependency by its fully qualified type name, with no qualifier, and passes the
   * fragment class as the requester.
   */
  @Override
  public void attach(Linker linker) {
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.evlaria.vector.free01.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.evlaria.vector.free01.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.evlaria.vector.free01.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.evlaria.vector.free01.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.evlaria.vector.free01.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Every dependency goes into injectMembersBindings and none into getBindings, because the
   * fragment receives all of them through fields and its constructor takes no arguments.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  /**
   * Builds a fragment through its no-argument constructor, then fills its fields through
   * injectMembers before returning it.
   */
  @Override
  public NativeLibraryFragment get() {
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Asks each binding for its value and assigns it directly; this works only because the adapter
   * shares the fragment's package and the target fields are not private. No assignment here reads
   * another field, so the order of the lines does not matter.
   */
  @Override
  public void injectMembers(NativeLibraryFragment object) {
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
