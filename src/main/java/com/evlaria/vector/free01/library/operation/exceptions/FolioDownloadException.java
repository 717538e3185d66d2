package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * Captures the different failures that can occur downloading a folio.
 */
public class FolioDownloadException extends ViewerException {
	private static final long	serialVersionUID	= 1L;

	public FolioDownloadException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}

	@Override
	public String getUserFacingErrorMessage() {
		String msg = null;
		// Codes not listed here leave msg null, so callers can get null back. There is no default
		// branch.
		switch (getErrorCode()) {
			case APP_VERSION_NOT_SUPPORTED:
				msg = MainApplication.getResourceString(2131296302);
				break;
			// Uses the same resource as the message of MetadataRetrievalFailedException.
			case DOWNLOAD_VERIFICATION_FAILED:
				msg = MainApplication.getResourceString(2131296303);
				break;
			case ENTITLEMENT_VERIFICATION_FAILED:
				msg = MainApplication.getResourceString(2131296301);
				break;
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				msg = MainApplication.getResourceString(2131296298);
				break;
			case SD_FILESYSTEM_ERROR:
				msg = MainApplication.getResourceString(2131296299);
				break;
			case EXTERNAL_STORAGE_ERROR:
				msg = MainApplication.getResourceString(2131296300);
				break;
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				msg = MainApplication.getResourceString(2131296304);
				break;
		}
		return msg;
	}
}
