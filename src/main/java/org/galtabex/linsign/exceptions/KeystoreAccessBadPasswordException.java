package org.galtabex.linsign.exceptions;

/**
 * The keystore or token refused the password or PIN.
 */
public class KeystoreAccessBadPasswordException extends KeystoreAccessException {

	private static final long serialVersionUID = 1L;

	public KeystoreAccessBadPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
