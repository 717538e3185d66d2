/*
 * Dagger binding that builds and fills a LoggingService. attach asks the Linker for a binding for
 * each of the four dependencies, keyed by class name. getDependencies reports those bindings to
 * Dagger. get constructs the service and hands it to injectMembers, which copies one instance from
 * each binding into the service's package-visible fields. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.evlaria.vector.free01.logging;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // Registers under the plain key and a "members/" key for LoggingService, marks the binding as
    // a singleton to match @Singleton, and names LoggingService as the class requiring it.
    super("com.evlaria.vector.free01.logging.LoggingService", "members/com.evlaria.vector.free01.logging.LoggingService", true, LoggingService.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set rather than the get set, because they are
    // assigned as fields after the no-argument constructor runs, not passed to it.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public LoggingService get() {
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LoggingService object) {
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
