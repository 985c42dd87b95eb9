package org.galtabex.linsign.client.keystore;

/**
 * The kinds of keystore a certificate and its key can be read from.
 */
public enum KeystoreType {
	PKCS12, PKCS11, JKS, BROWSER, MSCAPI, FIREFOX, KEYCHAIN;

	/**
	 * @param name a keystore name in any letter case
	 * @return the keystore type of that name, or null for an unknown or null name
	 */
	public static KeystoreType fromString(String name) {
		for (KeystoreType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
