package org.galtabex.linsign.exceptions;

/**
 * A signature cannot be decrypted with the public key.
 */
public class DecryptSignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecryptSignatureException(Throwable cause) {
		super(cause);
	}
}
