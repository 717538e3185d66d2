/*
 * Entitlement exception for failed purchase-receipt registration, adding two receipt-specific
 * user-facing messages on top of the parent's credentials message.
 */
package com.evlaria.vector.free01.entitlement.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * Exception when attempting to register a purchase receipt.
 */
public class ReceiptRegistrationException extends EntitlementException {
	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException(final ViewerExceptionCode errorCode,
			final String message) {
		super(errorCode, message);
	}

	public ReceiptRegistrationException(final ViewerExceptionCode errorCode,
			final String message, final boolean isUserError) {
		super(errorCode, message, isUserError);
	}

	/**
	 * Picks the message by error code: INVALID_PURCHASE gives Error_Purchase_Failed and
	 * PUBLICATION_CONFIGURATION gives Error_Config_Bundle. Any other code defers to
	 * EntitlementException, so INVALID_CREDENTIALS still gets Error_Auth and the rest get null.
	 */
	@Override
	public String getUserFacingErrorMessage() {
		String message;
		switch (this.getErrorCode()) {
		case INVALID_PURCHASE:
			message = MainApplication
					.getResourceString(R.string.Error_Purchase_Failed);
			break;

		case PUBLICATION_CONFIGURATION:
			message = MainApplication
					.getResourceString(R.string.Error_Config_Bundle);
			break;
		default:
			message = super.getUserFacingErrorMessage();
			break;
		}
		return message;
	}
}
