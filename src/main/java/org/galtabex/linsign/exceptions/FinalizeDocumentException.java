package org.galtabex.linsign.exceptions;

/**
 * The signature cannot be merged into the signed document.
 */
public class FinalizeDocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public FinalizeDocumentException(Throwable cause) {
		super(cause);
	}
}
