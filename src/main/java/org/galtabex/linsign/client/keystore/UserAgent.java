package org.galtabex.linsign.client.keystore;

/**
 * Tells the browsers whose keystore can be read apart from their user-agent string.
 */
public class UserAgent {

	private UserAgent() {
		// utility class
	}

	public static boolean isInternetExplorer(String userAgent) {
		return userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident/"));
	}

	public static boolean isFirefox(String userAgent) {
		return userAgent != null && userAgent.contains("Firefox");
	}

	/**
	 * Safari on Mac; other Mac browsers (Chrome) carry "Safari" in their user agent too.
	 */
	public static boolean isSafariMac(String userAgent) {
		return userAgent != null && userAgent.contains("Safari") && userAgent.contains("Mac")
				&& !userAgent.contains("Chrome");
	}

	/**
	 * @return true for the browsers whose keystore can be read: Internet Explorer, Firefox and
	 *         Safari on Mac
	 */
	public static boolean isBrowserSupported(String userAgent) {
		return isInternetExplorer(userAgent) || isFirefox(userAgent) || isSafariMac(userAgent);
	}
}
