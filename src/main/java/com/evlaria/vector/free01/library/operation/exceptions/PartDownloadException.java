package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * An exception thrown while downloading a folio part like a PackageSection, a
 * Full screen image, or extracting the package
 */
public class PartDownloadException extends ViewerException {
	private static final long	serialVersionUID	= 1L;

	/**
	 * SectionDownloadException reads this error code to rank causes. Filesystem, MD5 and network
	 * codes are kept, and others count as unknown.
	 */
	public PartDownloadException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}

	public PartDownloadException(ViewerExceptionCode errorCode,
			String message, Throwable cause) {
		super(errorCode, message, cause);
	}

}
