package org.galtabex.linsign.exceptions;

/**
 * A hash cannot be signed.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureException(Throwable cause) {
		super(cause);
	}
}
