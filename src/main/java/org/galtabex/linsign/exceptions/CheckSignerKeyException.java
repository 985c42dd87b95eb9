package org.galtabex.linsign.exceptions;

/**
 * The signature was not made with the key of the signer certificate.
 */
public class CheckSignerKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public CheckSignerKeyException() {
		super("The signature does not match the signer certificate");
	}

	public CheckSignerKeyException(Throwable cause) {
		super("The signature cannot be checked with the signer certificate", cause);
	}
}
