package org.galtabex.linsign.exceptions;

/**
 * The hash to sign of a document cannot be computed.
 */
public class ComputeSignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public ComputeSignatureException(Throwable cause) {
		super(cause);
	}
}
