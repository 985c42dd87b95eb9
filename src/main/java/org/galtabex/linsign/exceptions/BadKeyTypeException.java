package org.galtabex.linsign.exceptions;

/**
 * The signing key is of a type that cannot sign (only RSA keys can).
 */
public class BadKeyTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadKeyTypeException(String keyAlgorithm) {
		super("Bad key type: " + keyAlgorithm);
	}
}
