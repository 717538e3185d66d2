/*
 * Dagger binding for LibraryActivity. It resolves eight field bindings plus the members binding of
 * PurchasingActivity, fills the fields, and then hands the rest of the injection to the superclass
 * binding. attach must run before get or injectMembers, because each Binding field is null until
 * the linker supplies it. getDependencies reports all nine bindings as members-injection
 * dependencies, so the linker can link them before use.
 */
package com.evlaria.vector.free01;

import com.evlaria.vector.free01.auth.AuthProgressDialogFactory;
import com.evlaria.vector.free01.auth.AuthenticationHandlerFactory;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.purchasing.PurchasingActivity;
import com.evlaria.vector.free01.utils.AssetUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Members binding for the PurchasingActivity superclass. It is used to inject the fields
   * declared there once this class's own fields are set.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The third argument, false, makes this binding not a singleton, so each get call returns a
    // new activity.
    super("com.evlaria.vector.free01.LibraryActivity", "members/com.evlaria.vector.free01.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.evlaria.vector.free01.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.AssetUtils", LibraryActivity.class);
    // This lookup uses the members/ key rather than a provision key, because only the superclass's
    // field injection is needed. The flags false and true relax the linker checks for this lookup,
    // so the superclass is not required to declare injectable members of its own.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.evlaria.vector.free01.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // The supertype is listed with the field bindings so that its own dependencies are linked
    // before injectMembers delegates to it.
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The no-arg constructor already injects through the application graph, and injectMembers then
    // assigns the same fields again.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are injected last, after every field declared on LibraryActivity.
    supertype.injectMembers(object);
  }
}
