package org.galtabex.linsign.client.keystore;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The keystores a signature policy allows.
 */
public class AvailableKeystore {

	private AvailableKeystore() {
		// utility class
	}

	/**
	 * @param keystoreTypes a comma separated list of keystore names, e.g. "PKCS12,PKCS11"
	 * @return the keystore types of the list; unknown names are left out
	 */
	public static Set<KeystoreType> fromString(String keystoreTypes) {
		Set<KeystoreType> types = new LinkedHashSet<KeystoreType>();
		for (String name : keystoreTypes.split(",")) {
			KeystoreType type = KeystoreType.fromString(name.trim());
			if (type != null) {
				types.add(type);
			}
		}
		return types;
	}
}
