/*
 * Fills SignalingArrayList's static _signalFactory from the Dagger graph. attach must run first to
 * look up the SignalFactory binding. inject then writes that instance into the static field, which
 * every later list construction reads.
 */
package com.evlaria.vector.free01.signal.collection;

import com.evlaria.vector.free01.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This file is the Binding adapter for static injection.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    public SignalingArrayList$$StaticInjection() {

    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", SignalingArrayList.class);
    }

    @Override
    public void inject() {
        // Calling this before attach leaves _signalFactory null here and throws
        // NullPointerException.
        SignalingArrayList._signalFactory = _signalFactory.get();
    }
}
