/*
 * Dagger binding that builds a new raw SignalingArrayList on each get. The false flag makes it a
 * non-singleton, so each injection point receives its own list and its own signals.
 */
package com.evlaria.vector.free01.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@link SignalingArrayList}'s binding adapter
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
    public SignalingArrayList$$InjectAdapter() {
        super("com.evlaria.vector.free01.signal.collection.SignalingArrayList<E>", "members/com.evlaria.vector.free01.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
    }

    @Override
    public SignalingArrayList get() {
        // The list's field initializers read the static _signalFactory, so this throws
        // NullPointerException if static injection has not yet run.
        return new SignalingArrayList();
    }
}
