/*
 * Dagger 1 binding that both creates and member-injects SdcardBrowserActivity. attach resolves
 * bindings for the tracker, the folio open controller and the DpsActivity members, and
 * getDependencies reports them. injectMembers assigns the two fields directly, then passes the
 * object to the superclass binding. attach must run before get or injectMembers, because the
 * binding fields stay null until then.
 */
package com.evlaria.vector.free01.placeholder;

import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.library.FolioOpenController;
import com.evlaria.vector.free01.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // The first key serves get() and the "members/" key serves member injection; false marks the
    // binding as not a singleton, so each get() builds a new activity.
    super("com.evlaria.vector.free01.placeholder.SdcardBrowserActivity", "members/com.evlaria.vector.free01.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.evlaria.vector.free01.library.FolioOpenController", SdcardBrowserActivity.class);
    // The members key asks only for the superclass's field injections, not for a way to construct
    // a DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.evlaria.vector.free01.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override public SdcardBrowserActivity get() {
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }
}
