/*
 * Base exception for entitlement failures: its four constructors pass the error code, message,
 * optional cause and optional user-error flag straight to ViewerException, and it turns one error
 * code into a localized message for display.
 */
package com.evlaria.vector.free01.entitlement.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * Base entitlement exception.
 * 
 */
public class EntitlementException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public EntitlementException(final ViewerExceptionCode errorCode,
			final String message, final Throwable cause) {
		super(errorCode, message, cause);
	}

	public EntitlementException(final ViewerExceptionCode errorCode,
			final String message, final Throwable cause,
			final boolean isUserError) {
		super(errorCode, message, cause, isUserError);
	}

	public EntitlementException(final ViewerExceptionCode errorCode,
			final String message) {
		super(errorCode, message);
	}

	public EntitlementException(final ViewerExceptionCode errorCode,
			final String message, final boolean isUserError) {
		super(errorCode, message, isUserError);
	}

	/**
	 * Only INVALID_CREDENTIALS yields a message, the Error_Auth resource string; every other code
	 * returns null, and subclasses such as ReceiptRegistrationException fall back to this for
	 * codes they do not handle.
	 */
	@Override
	public String getUserFacingErrorMessage() {
		String message = null;

		if (this.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS) {
			message = MainApplication.getResourceString(R.string.Error_Auth);
		}

		return message;
	}
}
