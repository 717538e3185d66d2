/*
 * Maps the error code of a failed folio download to a localized message for the user. Each of
 * seven codes selects a string resource, and DOWNLOAD_VERIFICATION_FAILED uses the generic
 * download error text.
 */
package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * Captures the different failures that can occur downloading a folio.
 */
public class FolioDownloadException extends ViewerException {
	private static final long	serialVersionUID	= 1L;

	/**
	 * The message goes to ViewerException unchanged and is separate from the user-facing text
	 * below.
	 */
	public FolioDownloadException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}

	@Override
	public String getUserFacingErrorMessage() {
		// Starts as null and stays null for any code not listed in the switch, so callers get null
		// for those codes.
		String msg = null;
		switch (getErrorCode()) {
			case APP_VERSION_NOT_SUPPORTED:
				msg = MainApplication.getResourceString(R.string.download_error_app_version);
				break;
			case DOWNLOAD_VERIFICATION_FAILED:
				msg = MainApplication.getResourceString(R.string.download_error_generic);
				break;
			case ENTITLEMENT_VERIFICATION_FAILED:
				msg = MainApplication.getResourceString(R.string.download_error_entitlement);
				break;
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				msg = MainApplication.getResourceString(R.string.download_error_not_enough_space);
				break;
			case SD_FILESYSTEM_ERROR:
				msg = MainApplication.getResourceString(R.string.download_error_sd_filesystem);
				break;
			case EXTERNAL_STORAGE_ERROR:
				msg = MainApplication.getResourceString(R.string.download_error_external_storage);
				break;
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				msg = MainApplication.getResourceString(R.string.download_error_format_version);
				break;
		}
		return msg;
	}
}
