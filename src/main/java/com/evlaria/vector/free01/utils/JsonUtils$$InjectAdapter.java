/*
 * Dagger binding that provides JsonUtils through its no-argument constructor, with no dependencies
 * to link.
 */
package com.evlaria.vector.free01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link com.evlaria.vector.free01.utils.JsonUtils}.
 */
public final class JsonUtils$$InjectAdapter
        extends Binding<JsonUtils>
        implements Provider<JsonUtils> {

    public JsonUtils$$InjectAdapter() {
        super("com.evlaria.vector.free01.utils.JsonUtils",
                "members/com.evlaria.vector.free01.utils.JsonUtils", true,
                JsonUtils.class);
    }

    @Override
    public JsonUtils get() {
        // Each call returns a new instance.
        return new JsonUtils();
    }
}
