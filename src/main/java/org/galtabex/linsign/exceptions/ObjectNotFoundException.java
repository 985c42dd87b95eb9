package org.galtabex.linsign.exceptions;

import java.util.Arrays;

/**
 * An object (a signature process, a container...) is not found.
 */
public class ObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message, or null for the default one
	 * @param args the values that name what is not found
	 */
	public ObjectNotFoundException(String message, Object[] args) {
		super((message == null ? "Object not found" : message) + ": " + Arrays.toString(args));
	}
}
