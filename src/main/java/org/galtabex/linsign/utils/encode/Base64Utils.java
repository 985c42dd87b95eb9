package org.galtabex.linsign.utils.encode;

import java.util.Base64;

/**
 * Base64 encoding of the hashes, signatures and certificates exchanged with the client.
 */
public class Base64Utils {

	private Base64Utils() {
		// utility class
	}

	/**
	 * Encode bytes in Base64, on one line.
	 */
	public static String encodeBytes(final byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decode a Base64 text; line breaks are ignored.
	 */
	public static byte[] decode(final String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
