/*
 * Dagger binding for the singleton AuthenticationHandlerFactory. attach looks up the LibraryModel
 * binding and getDependencies lists it for members injection. get constructs the factory and then
 * sets its _libraryModel field through injectMembers.
 */
package com.evlaria.vector.free01.auth;

import com.evlaria.vector.free01.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
    implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
    private Binding<LibraryModel> libraryModel;

    public AuthenticationHandlerFactory$$InjectAdapter() {
        // True marks the binding singleton, so the graph keeps one factory and hands it to every
        // AuthenticationFragment.
        super("com.evlaria.vector.free01.auth.AuthenticationHandlerFactory", "members/com.evlaria.vector.free01.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", AuthenticationHandlerFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(libraryModel);
    }

    @Override
    public AuthenticationHandlerFactory get() {
        AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
        // The field must be set before the factory is returned, because
        // createAuthenticationHandler passes _libraryModel straight into each new handler.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationHandlerFactory object) {
        object._libraryModel = libraryModel.get();
    }

}
