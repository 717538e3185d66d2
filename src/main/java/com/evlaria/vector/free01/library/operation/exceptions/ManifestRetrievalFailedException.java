/*
 * A metadata retrieval failure for the manifest that shares its parent's generic user message; the
 * no-argument form uses UNKNOWN_ERROR.
 */
package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * An exception thrown while downloading the manifest.
 */
public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {
	private static final long	serialVersionUID	= 1L;

	public ManifestRetrievalFailedException(ViewerExceptionCode errorCode) {
		super(errorCode);
	}

	public ManifestRetrievalFailedException() {
		super(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
