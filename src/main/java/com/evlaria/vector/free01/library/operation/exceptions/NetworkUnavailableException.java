/*
 * Reports that no network is available: the code is always NETWORK_UNAVAILABLE, the message is
 * empty, and the user sees the network-unavailable download string.
 */
package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException {
	private static final long	serialVersionUID	= 1L;

	public NetworkUnavailableException() {
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}

	@Override
	public String getUserFacingErrorMessage() {
		return MainApplication.getResourceString(R.string.download_error_network_unavailable);
	}
}
