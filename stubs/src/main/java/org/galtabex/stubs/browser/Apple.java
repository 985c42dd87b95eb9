/*
 * Stand-in for the JDK's Apple provider on macOS (the user's keychain, KeyStore "KeychainStore").
 * The keychain is the PKCS#12 file of system property galtabex.keychain.p12 (password
 * galtabex.keychain.password).
 */
package org.galtabex.stubs.browser;

import java.security.Provider;

/**
 * Provider "Apple": KeyStore "KeychainStore".
 */
public class Apple extends Provider {

	private static final long serialVersionUID = 1L;

	public Apple() {
		super("Apple", "1.0", "Stand-in for Apple's KeychainStore");
		put("KeyStore.KeychainStore", KeychainStore.class.getName());
	}

	public static class KeychainStore extends Pkcs12BackedKeyStore {
		public KeychainStore() {
			super("galtabex.keychain");
		}
	}
}
