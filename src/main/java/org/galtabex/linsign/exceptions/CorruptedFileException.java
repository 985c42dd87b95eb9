package org.galtabex.linsign.exceptions;

/**
 * A document differs from the one whose hash was sent.
 */
public class CorruptedFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public CorruptedFileException(String fileName) {
		super("Corrupted file: " + fileName);
	}
}
