package org.galtabex.linsign.utils.encode;

/**
 * Hexadecimal encoding of bytes.
 */
public class HexaEncoding {

	private static final char[] HEXA = "0123456789abcdef".toCharArray();

	private HexaEncoding() {
		// utility class
	}

	/**
	 * Decode an hexadecimal string (either case) into bytes.
	 */
	public static byte[] hex2data(final String hex) {
		final byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * Encode bytes as an hexadecimal string in lower case.
	 */
	public static String data2hex(final byte[] data) {
		final StringBuilder hex = new StringBuilder(data.length * 2);
		for (final byte b : data) {
			hex.append(HEXA[(b >> 4) & 0xf]).append(HEXA[b & 0xf]);
		}
		return hex.toString();
	}
}
