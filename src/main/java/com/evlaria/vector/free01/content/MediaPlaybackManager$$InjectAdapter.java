/*
 * Supplies MediaPlaybackManager instances to the Dagger object graph: attach looks up the bindings
 * for its two injected fields by key, getDependencies reports both as member-injection needs, and
 * get builds the object with its no-argument constructor before filling the fields. attach has to
 * run before get or injectMembers, since until then both binding fields are null.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's own @Singleton.
    super("com.evlaria.vector.free01.content.MediaPlaybackManager", "members/com.evlaria.vector.free01.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.evlaria.vector.free01.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  /**
   * Runs after the constructor, so these values replace whatever the constructor's own graph
   * injection already set.
   */
  @Override public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
