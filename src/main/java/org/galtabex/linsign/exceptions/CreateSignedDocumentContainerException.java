package org.galtabex.linsign.exceptions;

/**
 * A document cannot be put into a signed documents container.
 */
public class CreateSignedDocumentContainerException extends Exception {

	private static final long serialVersionUID = 1L;

	public CreateSignedDocumentContainerException(String message) {
		super(message);
	}

	public CreateSignedDocumentContainerException(Throwable cause) {
		super(cause);
	}
}
