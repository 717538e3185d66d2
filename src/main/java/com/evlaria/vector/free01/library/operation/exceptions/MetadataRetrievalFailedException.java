/*
 * Signals that metadata could not be retrieved, carrying an error code and an empty message;
 * whatever the code, the user sees the generic download error.
 */
package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * An exception thrown while retrieving metadata.
 */
public class MetadataRetrievalFailedException extends ViewerException {
	private static final long	serialVersionUID	= 1L;

	public MetadataRetrievalFailedException(ViewerExceptionCode errorCode) {
		super(errorCode, "");
	}

	public MetadataRetrievalFailedException() {
		// Delegating here gives the no-argument form the same empty message.
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}

	@Override
	public String getUserFacingErrorMessage() {
		return MainApplication.getResourceString(R.string.download_error_generic);
	}

}
