package com.evlaria.vector.free01.auth;

import com.evlaria.vector.free01.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating a handler and needed bindings centered around our
 * authentication process.
 */
@Singleton
public class AuthenticationHandlerFactory {
    /**
     * Field-injected, so it is null until the injector fills members.
     */
    @Inject
    LibraryModel _libraryModel;
    
    /**
     * Constructor used by Dagger.
     */
    @Inject
    public AuthenticationHandlerFactory() {
        
    }
    
    /**
     * Every call returns a new handler bound to the given fragment.
     */
    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authenticationFragment,
            ISignInHandler iSignInHandler) {
        return new AuthenticationHandler(authenticationFragment, this._libraryModel, iSignInHandler);
    }
}
