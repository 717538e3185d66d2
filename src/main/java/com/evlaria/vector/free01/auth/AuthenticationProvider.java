package com.evlaria.vector.free01.auth;

import com.evlaria.vector.free01.signal.Signal;

/**
 * Contract for an authentication source. authenticate takes a username, password and security
 * token, and reports failure by returning false or throwing.
 */
public interface AuthenticationProvider {
    /**
     * Returns a signal which is raised when authentication status changes.
     * 
     * @return the signal which will be raised when authentication status changes
     */
    Signal<Boolean> getAuthenticationChangedSignal();
    
    /**
     * Requests to authenticate with the given credentials.
     * 
     * @return success or failure of authentication.
     * @throws Exception when something went wrong.
     */
    boolean authenticate(String username, String password, String securityToken) throws Exception;
    
    /**
     * Returns true when we have previously authenticated.
     */
    boolean isAuthenticated();
    
    /**
     * Logs out of the library.
     */
    void logout();
}
