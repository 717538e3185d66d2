/*
 * Checked exception that parseSignInResponse throws, wrapping the IO, XML or number-format failure
 * as its cause.
 */
package com.evlaria.vector.free01.entitlement;

public class DirectEntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(Throwable t) {
        super(t);
    }
}
