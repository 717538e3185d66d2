/*
 * Dagger member-injection adapter that fills the six injected fields of VideoOverlayView. attach
 * resolves one binding per field type through the Linker. getDependencies reports those bindings
 * as member-injection dependencies. injectMembers then copies each binding's current instance into
 * the matching field. attach must run before getDependencies or injectMembers, because until then
 * every binding field is null.
 */
package com.evlaria.vector.free01.content.overlays;

import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  /**
   * The key uses the "members/" prefix for a members-only binding, and the third argument is
   * false.
   */
  public VideoOverlayView$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified type key and passes
    // VideoOverlayView.class as the class that requires it.
    _gestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.evlaria.vector.free01.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("com.evlaria.vector.free01.instantviewing.InstantViewingUtils", VideoOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings are registered as member-injection dependencies, and getBindings is left
    // untouched.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  @Override
  public void injectMembers(VideoOverlayView object) {
    // Assignments go straight to VideoOverlayView's package-private fields, so the field names
    // there must match these.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }
}
