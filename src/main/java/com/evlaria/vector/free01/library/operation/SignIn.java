/*
 * Operation that signs the user in by passing the stored username, password and token to the
 * injected authentication provider in doWork. It is cancelable, and postConstruct makes the
 * library model its owner once the base setup is done.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.library.model.LibraryModel;

import javax.inject.Inject;

/**
 * An Operation that authenticates the user with the specified credentials.
 *
 */
public class SignIn extends Operation<Void> {
    private String _username;
    private String _password;
    private String _token;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignIn(String username, String password, String token) {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        _isCancelable = true;
    }


    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        _authenticationProvider.authenticate(_username, _password, _token);
    }
}
