package org.galtabex.linsign.exceptions;

/**
 * A keystore cannot be opened (bad file, bad password, unavailable on this platform).
 */
public class KeystoreAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeystoreAccessException(String message) {
		super(message);
	}

	public KeystoreAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
