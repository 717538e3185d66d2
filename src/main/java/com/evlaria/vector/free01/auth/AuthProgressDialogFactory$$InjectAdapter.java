/*
 * Dagger binding that supplies AuthProgressDialogFactory instances; the factory has no injected
 * fields, so get only calls its constructor.
 */
package com.evlaria.vector.free01.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a factory to create Authentication Progress Dialogs.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
    implements Provider<AuthProgressDialogFactory> {

    public AuthProgressDialogFactory$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // the factory.
        super("com.evlaria.vector.free01.auth.AuthProgressDialogFactory", "members/com.evlaria.vector.free01.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
    }

    @Override
    public AuthProgressDialogFactory get() {
        AuthProgressDialogFactory result = new AuthProgressDialogFactory();
        return result;
    }

}
