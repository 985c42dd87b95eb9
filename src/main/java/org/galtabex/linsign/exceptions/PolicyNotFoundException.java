package org.galtabex.linsign.exceptions;

import java.util.Arrays;

/**
 * No signature policy has the requested OID.
 */
public class PolicyNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message, or null for the default one
	 * @param args the values that name what is not found
	 */
	public PolicyNotFoundException(String message, Object[] args) {
		super((message == null ? "Signature policy not found" : message) + ": " + Arrays.toString(args));
	}
}
