package com.evlaria.vector.free01.signal.collection;

import com.evlaria.vector.free01.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This file is the binding adapter for static injection.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {
    /**
     * Binding requested in attach. inject writes the static field that SignalingHashMap field
     * initialisers read, so it must run before the first map is created.
     */
    private Binding<SignalFactory> _signalFactory;

    public SignalingHashMap$$StaticInjection() {
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", SignalingHashMap.class);
    }

    @Override
    public void inject() {
        SignalingHashMap._signalFactory = _signalFactory.get();
    }
}
