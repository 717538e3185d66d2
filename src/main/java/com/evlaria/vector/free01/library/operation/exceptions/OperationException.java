package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

/**
 * A general exception that can occur from an {@link Operation}
 */
public class OperationException extends ViewerException {
	private static final long	serialVersionUID	= 1L;

	/**
	 * Adds no state or user message beyond ViewerException.
	 */
	public OperationException(ViewerExceptionCode code, String message) {
		super(code, message);
	}
}
