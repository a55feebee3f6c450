package com.ibm.rcp.rte;

/**
 * Thrown by the editor's methods without being declared; the code tells the kind of fault.
 */
public class RTEException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final short code;

	public RTEException(short code, String message) {
		super(message);
		this.code = code;
	}

	public short getCode() {
		return code;
	}
}
