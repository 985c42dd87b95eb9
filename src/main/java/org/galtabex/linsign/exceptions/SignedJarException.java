package org.galtabex.linsign.exceptions;

/**
 * A jar is not signed with the expected certificate.
 */
public class SignedJarException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SignedJarException() {
		super("The jar is not signed with the expected certificate");
	}
}
