/*
 * Entitlement exception for failures while retrieving entitlements; its three constructors only
 * forward to EntitlementException, so the user-facing message comes from the parent: Error_Auth
 * for INVALID_CREDENTIALS, null otherwise.
 */
package com.evlaria.vector.free01.entitlement.exceptions;

import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * Exception when retrieving entitlements.
 */
public class EntitlementsRetrievalException extends EntitlementException {
	private static final long serialVersionUID = 1L;

	public EntitlementsRetrievalException(final ViewerExceptionCode errorCode,
			final String message, final Throwable cause) {
		super(errorCode, message, cause);
	}

	public EntitlementsRetrievalException(final ViewerExceptionCode errorCode,
			final String message) {
		super(errorCode, message);
	}

	public EntitlementsRetrievalException(final ViewerExceptionCode errorCode,
			final String message, final boolean isUserError) {
		super(errorCode, message, isUserError);
	}
}
