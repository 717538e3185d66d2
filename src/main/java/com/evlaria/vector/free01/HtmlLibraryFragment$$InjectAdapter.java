/*
 * Dagger binding that supplies HtmlLibraryFragment. attach looks up one binding per injected field
 * by its key string. getDependencies reports those bindings as members-injection dependencies.
 * injectMembers copies each binding's current value into the fragment's package-visible fields.
 * attach must run before get or injectMembers, because the Binding fields stay null until the
 * linker fills them.
 */
package com.evlaria.vector.free01;

import com.evlaria.vector.free01.analytics.TrackerServiceUtils;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The third argument, false, marks this binding as not a singleton, so every get builds a new
    // fragment. The members/ key names field injection, as distinct from provision.
    super("com.evlaria.vector.free01.HtmlLibraryFragment", "members/com.evlaria.vector.free01.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.evlaria.vector.free01.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    // The no-arg constructor already injects through the application graph, so injectMembers then
    // assigns the same three fields a second time.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }
}
