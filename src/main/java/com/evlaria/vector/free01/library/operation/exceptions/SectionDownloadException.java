package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All the exceptions possible when downloading a package often can happen
 * multiple times and with different reasons. That is why multiple exceptions
 * are captured in this exception.
 */
public class SectionDownloadException extends ViewerException {
	private static final long			serialVersionUID	= 1L;

	private final List<Throwable>		_throwables;

	public SectionDownloadException(String message, List<Throwable> throwables) {
		// The list must be non-null here, because size() is called directly. A cause is attached
		// only when exactly one throwable was captured, and several are printed by printStackTrace
		// instead.
		super(getDominantCauseError(throwables), message, throwables.size() == 1 ? throwables.iterator().next() : null);
		this._throwables = throwables;
	}

	/**
	 * {@inheritDoc} If there were multiple exceptions captured then this
	 * function should be used to get the printstack directly.
	 */
	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);

		// Each throwable is listed only when there are several, since a single one already appears
		// as the cause.
		if (_throwables.size() > 1) {
			for (Throwable throwable : _throwables) {
				s.append("\tSuppressed: ");
				throwable.printStackTrace(s);
			}
		}
	}

	/**
	 * {@inheritDoc} If there were multiple exceptions captured then this
	 * function should be used to get the printstack directly.
	 */
	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);

		if (_throwables.size() > 1) {
			for (Throwable throwable : _throwables) {
				s.append("\tSuppressed: ");
				throwable.printStackTrace(s);
			}
		}
	}

	/**
	 * Display the most relevant exception message from the list
	 */
	@Override
	public String getUserFacingErrorMessage() {
		String msg;
		switch (getErrorCode()) {
			case NETWORK_UNAVAILABLE:
				msg = MainApplication.getResourceString(R.string.download_error_network_unavailable);
				break;
			case INVALID_MD5:
				msg = MainApplication.getResourceString(R.string.download_error_invalid_md5);
				break;
			case SD_FILESYSTEM_ERROR:
				msg = MainApplication.getResourceString(R.string.download_error_external_storage);
				break;
			case NO_FREE_DISK_SPACE:
				msg = MainApplication.getResourceString(R.string.download_error_not_enough_space);
				break;
			case FULFILLMENT_ERROR:
				msg = MainApplication.getResourceString(R.string.download_error_generic);
				break;
			case ENTITLEMENT_ERROR:
				msg = MainApplication.getResourceString(R.string.download_error_entitlement);
				break;
			// FULFILLMENT_ERROR and any unlisted code share the same fallback message.
			default:
				msg = MainApplication.getResourceString(R.string.download_error_generic);
				break;
		}
		return msg;
	}

	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t) {
		ViewerExceptionCode errorCode;
		// A DistributionException always counts as a fulfillment error whatever its own code. Only
		// PartDownloadException codes are examined further.
		if (t instanceof DistributionException) {
			errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
		}
		else if (t instanceof PartDownloadException) {
			PartDownloadException partDownloadException = (PartDownloadException) t;
			switch (partDownloadException.getErrorCode()) {
				case SD_FILESYSTEM_ERROR:
				// Internal filesystem and extraction failures fold into SD_FILESYSTEM_ERROR, so
				// they also win the dominant-cause check.
				case INTERNAL_FILESYSTEM_EXCEPTION:
				case EXTRACTION_EXCEPTION:
					errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					break;
				case INVALID_MD5:
					errorCode = ViewerExceptionCode.INVALID_MD5;
					break;
				case NETWORK_UNAVAILABLE:
					errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
					break;
				default:
					errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}
		else {
			errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
		}
		return errorCode;
	}

	public static ViewerExceptionCode getDominantCauseError(
			List<Throwable> throwables) {

		ViewerExceptionCode errorCode = ViewerExceptionCode.UNKNOWN_ERROR;

		// A null or empty list gives UNKNOWN_ERROR.
		if (throwables == null || throwables.size() == 0) {
			errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
		}
		else {

			int size = throwables.size();

			// If there is only one exception, then it is the dominant one
			if (size == 1) {
				errorCode = getErrorCodeFromThrowable(throwables.get(0));
			}
			else {
				// 1. The first SD_FILESYSTEM_ERROR wins

				Collection<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();

				// The loop stops at the first filesystem error, and the remaining throwables are
				// not classified.
				for (Throwable t : throwables) {
					// if we hit a filesystem error then that it the dominant
					// cause
					if (getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
						return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					}

					errorCodes.add(getErrorCodeFromThrowable(t));
				}

				// 2. Set up the different cases: more errors than half of the
				// sections,
				// more than one third
				int unknownErrors = 0;
				int networkErrors = 0;
				int fulfillmentErrors = 0;

				// INVALID_MD5 falls into the unknown count here, so it is reported only when it is
				// the sole throwable.
				for (ViewerExceptionCode errCode : errorCodes) {
					switch (errCode) {
						case NETWORK_UNAVAILABLE:
							networkErrors++;
							break;
						case FULFILLMENT_ERROR:
							fulfillmentErrors++;
							break;
						case UNKNOWN_ERROR:
						default:
							unknownErrors++;
							break;
					}
				}

				// For example, with 6 throwables, oneThird = 2 and half = 3, so a majority
				// needs 4. With 2 network, 2 fulfillment and 2 unknown, none has a majority, and
				// the one-third rule picks NETWORK_UNAVAILABLE.
				int oneThird = (int) Math.ceil(size / 3.0);
				int half = (int) Math.floor(size / 2.0);

				// If more than half the sections have an unknown error
				if (unknownErrors > half) {
					errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
				}
				// If more than half the sections have a network error
				else if (networkErrors > half) {
					errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				}
				else if (fulfillmentErrors > half) {
					errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
				}
				// If at least 1/3 of the sections have a network error and
				// at least 1/3 have a fulfillment error
				else if (networkErrors >= oneThird && fulfillmentErrors >= oneThird) {
					errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				}
				else {
					errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
				}
			}
		}

		return errorCode;
	}

}
