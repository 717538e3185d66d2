package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

import java.net.URL;

/**
 * An exception thrown while downloading folios or issues of folios.
 */
public class DistributionException extends ViewerException {
	private static final long	serialVersionUID	= 1L;

	/**
	 * The URL that was being downloaded when the exception occurred
	 */
	private final URL			_url;

	/**
	 * The response code from the URL request
	 */
	private final int			_responseCode;

	public DistributionException(ViewerExceptionCode errorCode,
			String message, Throwable cause, URL url, int responseCode) {
		// URL and response code are appended right after the message. For example, "Timeout" with
		// a null URL and code 0 becomes "TimeoutURL: Unknown, ResponseCode: 0".
		super(errorCode, message
				+ new StringBuilder().append("URL: ")
						.append(url != null ? url.toString() : "Unknown")
						.append(", ResponseCode: ").append(responseCode)
						.toString(), cause);

		_url = url;
		_responseCode = responseCode;
	}

	/**
	 * @return the response code from the URL request
	 */
	public int getResponseCode() {
		return _responseCode;
	}

	@Override
	public String getUserFacingErrorMessage() {
		String msg;
		// Only INVALID_TICKET gets its own message, and every other code shares one fallback
		// string.
		switch (getErrorCode()) {
			case INVALID_TICKET:
				msg = MainApplication.getResourceString(R.string.distribution_invalid_ticket_message);
				break;
			default:
				msg = MainApplication.getResourceString(R.string.distribution_error_message);
				break;
		}
		return msg;
	}
}
