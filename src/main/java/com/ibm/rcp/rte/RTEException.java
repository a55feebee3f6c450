package com.ibm.rcp.rte;

/**
 * Thrown by the editor's methods without being declared.
 */
public class RTEException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is passed on; the code is not kept.
	 */
	public RTEException(short code, String message) {
		super(message);
	}
}
