package com.evlaria.vector.free01.content.overlays;

import com.evlaria.vector.free01.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BackgroundAudioService>} implementation which satisfies dependencies of injectable
 * objects.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
        implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {

    /* members to be injected */
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<OverlayFactory> _overlayFactory;

    public BackgroundAudioService$$InjectAdapter() {
        // Provide key, members-injection key, a false singleton flag, and the class the binding is
        // for.
        super("com.evlaria.vector.free01.content.overlays.BackgroundAudioService", "members/com.evlaria.vector.free01.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified class names and must match the injected field types exactly.
        // BackgroundAudioService is named as the requester.
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.evlaria.vector.free01.content.MediaPlaybackManager", BackgroundAudioService.class);
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.evlaria.vector.free01.content.overlays.OverlayFactory", BackgroundAudioService.class);

    }

    /**
     * Used internally retrieve binding dependencies at run time
     * according to their dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are field dependencies, so they go in the members set rather than the provision
        // set.
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(_overlayFactory);

    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<BackgroundAudioService>}.
     */
    @Override
    public BackgroundAudioService get() {
        // Builds through the no-arg constructor and then fills the fields. A service created by
        // the system instead gets injected from its own onCreate.
        BackgroundAudioService result = new BackgroundAudioService();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code Provider<BackgroundAudioService>}.
     */
    @Override
    public void injectMembers(BackgroundAudioService object) {
        // The fields are package-private so this adapter, in the same package, can assign them.
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        object._overlayFactory = _overlayFactory.get();
    }

}
