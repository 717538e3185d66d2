/*
 * Dagger binding that supplies SignalFactory by calling its no-argument constructor. The true flag
 * passed to Binding marks it as a singleton, which matches the @Singleton annotation on
 * SignalFactory.
 */
package com.evlaria.vector.free01.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link SignalFactory}, responsible for creating its instances.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
    public SignalFactory$$InjectAdapter() {
        super("com.evlaria.vector.free01.signal.SignalFactory", "members/com.evlaria.vector.free01.signal.SignalFactory", true, SignalFactory.class);
    }

    @Override
    public SignalFactory get() {
        return new SignalFactory();
    }
}
