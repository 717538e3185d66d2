/*
 * Injectable singleton whose only job is returning a new, unconfigured AuthProgressDialog on each
 * call.
 */
package com.evlaria.vector.free01.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {
    @Inject
    public AuthProgressDialogFactory() {
        
    }
    
    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
