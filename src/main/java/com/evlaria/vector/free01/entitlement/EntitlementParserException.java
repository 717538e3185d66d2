/*
 * Checked exception thrown by the ticket and entitlements parsers, wrapping the IO or XML failure.
 */
package com.evlaria.vector.free01.entitlement;

public class EntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntitlementParserException(Throwable cause) {
        super(cause);
    }
}
