package com.evlaria.vector.free01.webview;

import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsWebViewGestureListener>} implementation. Note that this class
 * is not directly called by application code.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  /**
   * Used internally by Dagger to fetch dependent bindings and create
   * relationships between bindings in the dependency graph. This method
   * should not be called by developers using Dagger.
   */
  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerService", DpsWebViewGestureListener.class);
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/com.evlaria.vector.free01.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  /**
   * Used internally by Dagger to fetch dependency sets from the
   * dependent bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_trackerService);
    dependencies.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated members in the given instance.
   */
  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    supertype.injectMembers(object);
  }
}
