/*
 * Dagger binding that provides MediaUtils through its no-argument constructor, with no
 * dependencies to link.
 */
package com.evlaria.vector.free01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link com.evlaria.vector.free01.utils.MediaUtils}.
 */
public final class MediaUtils$$InjectAdapter
        extends Binding<MediaUtils>
        implements Provider<MediaUtils> {

    public MediaUtils$$InjectAdapter() {
        super("com.evlaria.vector.free01.utils.MediaUtils",
                "members/com.evlaria.vector.free01.utils.MediaUtils", true,
                MediaUtils.class);
    }

    @Override
    public MediaUtils get() {
        // The constructor called here fetches the AudioManager.
        return new MediaUtils();
    }
}
