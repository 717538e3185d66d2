/*
 * Plain holder for the outcome of a direct sign-in: status code, auth token and error code, all in
 * public fields.
 */
package com.evlaria.vector.free01.entitlement;

public class DirectEntitlementResponse {
    
    //////////////////////////////////////////////////////////////////////////
    // Public Instance Properties
    //////////////////////////////////////////////////////////////////////////
    
    public int httpResponseCode;
    public String token;
    public String errorCode;
    
    //////////////////////////////////////////////////////////////////////////
    // Ctor
    //////////////////////////////////////////////////////////////////////////
    
    public DirectEntitlementResponse() {
        // -1 means no status was recorded, as when credentials are empty, the stream is null or no
        // result element was parsed.
        httpResponseCode = -1;
        token = null;
        errorCode = null;
    }
}
