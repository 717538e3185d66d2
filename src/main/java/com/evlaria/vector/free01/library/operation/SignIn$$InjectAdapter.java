/*
 * Dagger binding that only injects the fields of an existing SignIn; it has no provide key, and
 * SignIn's only constructor takes credentials. attach resolves AuthenticationProvider,
 * LibraryModel and the members binding of Operation, and getDependencies lists all three.
 * injectMembers assigns the two fields, then passes the object to the Operation binding for its
 * inherited fields.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Injection adapter for Signin
 *
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {

    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<Operation> supertype;

    public SignIn$$InjectAdapter() {
        // A null provide key means this binding can inject members but cannot create instances.
        super(null, "members/com.evlaria.vector.free01.library.operation.SignIn", false, SignIn.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationProvider", SignIn.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", SignIn.class);
        supertype = (Binding<Operation>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", SignIn.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SignIn object) {
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        supertype.injectMembers(object);
    }

}
