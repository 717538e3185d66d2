package com.evlaria.vector.free01.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Member injector for {@link SlideshowAnimator}.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
	private Binding<AnimatorSetFactory> _animatorSetFactory;

	public SlideshowAnimator$$InjectAdapter() {
		// A null provide key with a members key means the class is only member-injected, never
		// provided; false marks it as not a singleton.
		super(null, "members/com.evlaria.vector.free01.content.overlays.SlideshowAnimator",
				false, SlideshowAnimator.class);
	}

    /**
     * Binds all of the injectable dependencies.
     */
    @Override
	public void attach(final Linker linker) {
		// The key is the factory's fully qualified name, so renaming or moving that class breaks
		// this lookup.
		_animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding(
                "com.evlaria.vector.free01.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
	}

    /**
     * Reports the injected member dependencies.
     */
    @Override
	public void getDependencies(final Set<Binding<?>> injectables, final Set<Binding<?>> children) {
		children.add(_animatorSetFactory);
	}

    /**
     * Assigns the injected values to the target's fields.
     */
	@Override
	public void injectMembers(final SlideshowAnimator target) {
		// Needs attach() to have run first; it works only because the field is package-private.
		target._animatorSetFactory = _animatorSetFactory.get();
	}
}
