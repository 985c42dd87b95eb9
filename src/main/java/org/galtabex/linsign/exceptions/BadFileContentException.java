package org.galtabex.linsign.exceptions;

/**
 * The content of a file does not match its extension (unreadable PDF, ODF, XML or zip).
 */
public class BadFileContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadFileContentException(String fileName) {
		super("Bad file content: " + fileName);
	}

	public BadFileContentException(Throwable cause, String fileName) {
		super("Bad file content: " + fileName, cause);
	}
}
