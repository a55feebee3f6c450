package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.RTEException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Raises and logs the editor's faults. A handled fault is logged and the caller goes on.
 */
public class RTEExceptionHelper {

	private static final Logger logger = Logger.getLogger(RTEExceptionHelper.class.getPackage().getName());

	/**
	 * Static, so shared by every caller; it appears in each logged fault until set again.
	 */
	private static short status;

	public static void setStatus(short newStatus) {
		status = newStatus;
	}

	/**
	 * Always throws, so callers need no return statement after it.
	 */
	public static void throwX(short code, String message) throws RTEException {
		throw new RTEException(code, message);
	}

	public static void handleRTEFault(String message, Exception e) {
		logger.logp(Level.WARNING, RTEExceptionHelper.class.getName(), "handleRTEFault", //$NON-NLS-1$
				message + " (status " + status + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void handleRTEFault(Exception e) {
		// A null message is logged as the text "null".
		handleRTEFault(String.valueOf(e.getMessage()), e);
	}
}
