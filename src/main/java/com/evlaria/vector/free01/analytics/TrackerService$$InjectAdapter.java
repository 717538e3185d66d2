/*
 * Builds TrackerService instances for the dependency-injection graph and fills their injected
 * fields. The linker first calls attach, which looks up one binding for each dependency.
 * getDependencies then reports which bindings feed the constructor and which feed fields. get
 * constructs the service from the two constructor bindings and then calls injectMembers for the
 * six field bindings. attach has to run before get or injectMembers, because both read the binding
 * fields it assigns.
 */
package com.evlaria.vector.free01.analytics;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TrackerService$$InjectAdapter extends Binding<TrackerService>
  implements MembersInjector<TrackerService>, Provider<TrackerService>
{
  private Binding<PreferencesService> parameter_preferenceService;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<SettingsService> field__settingsService;
  private Binding<SignalFactory> field__signalFactory;
  private Binding<OmnitureTracker> field__defaultTracker;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<NetworkUtils> field__networkUtils;
  private Binding<PreferencesService> field__preferenceService;

  public TrackerService$$InjectAdapter()
  {
    // Registers the provider key, the members-injection key, a singleton flag that matches the
    // @Singleton annotation on the service, and the class these bindings belong to.
    super("com.evlaria.vector.free01.analytics.TrackerService", "members/com.evlaria.vector.free01.analytics.TrackerService", true, TrackerService.class);
  }

  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    this.parameter_preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.evlaria.vector.free01.utils.PreferencesService", TrackerService.class);
    this.parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", TrackerService.class);
    this.field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", TrackerService.class);
    this.field__signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", TrackerService.class);
    this.field__defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("com.evlaria.vector.free01.analytics.OmnitureTracker", TrackerService.class);
    this.field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", TrackerService.class);
    this.field__networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", TrackerService.class);
    this.field__preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.evlaria.vector.free01.utils.PreferencesService", TrackerService.class);
  }

  /**
   * Constructor bindings go into the get set and field bindings into the members set, which
   * mirrors how get and injectMembers use them.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(this.parameter_preferenceService);
    getBindings.add(this.parameter_signalFactory);
    injectMembersBindings.add(this.field__settingsService);
    injectMembersBindings.add(this.field__signalFactory);
    injectMembersBindings.add(this.field__defaultTracker);
    injectMembersBindings.add(this.field__deviceUtils);
    injectMembersBindings.add(this.field__networkUtils);
    injectMembersBindings.add(this.field__preferenceService);
  }

  /**
   * Construction needs only the preferences and the signal factory. Everything else, including the
   * _settingsService the service reads lazily, is assigned afterwards by injectMembers, so the
   * service's constructor must not touch those fields.
   */
  public TrackerService get()
  {
    TrackerService result = new TrackerService(this.parameter_preferenceService.get(), this.parameter_signalFactory.get());
    injectMembers(result);
    return result;
  }

  /**
   * Also reassigns _signalFactory and _preferenceService, overwriting what the constructor stored
   * with values from the field bindings.
   */
  public void injectMembers(TrackerService object)
  {
    object._settingsService = this.field__settingsService.get();
    object._signalFactory = this.field__signalFactory.get();
    object._defaultTracker = this.field__defaultTracker.get();
    object._deviceUtils = this.field__deviceUtils.get();
    object._networkUtils = this.field__networkUtils.get();
    object._preferenceService = this.field__preferenceService.get();
  }
}
