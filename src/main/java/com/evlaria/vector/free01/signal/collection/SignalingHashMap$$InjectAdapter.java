package com.evlaria.vector.free01.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This file is the binding adapter for SignalingHashMap
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
    public SignalingHashMap$$InjectAdapter() {
        // false means not a singleton: every get returns a new map. The static factory is injected
        // separately.
        super("com.evlaria.vector.free01.signal.collection.SignalingHashMap<K, V>", "members/com.evlaria.vector.free01.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
    }

    @Override
    public SignalingHashMap get() {
        return new SignalingHashMap();
    }
}
