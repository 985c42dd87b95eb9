package org.galtabex.linsign.client.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.exceptions.KeystoreAccessBadPasswordException;
import org.galtabex.linsign.exceptions.KeystoreAccessException;

/**
 * Opens the keystores a signing key can come from: PKCS#12 and JKS files, PKCS#11 tokens and the
 * browsers' stores.
 */
public class KeyStoreUtils {

	/** Prefix SunPKCS11 gives the name of each provider it configures. */
	private static final String PKCS11_PROVIDER_PREFIX = "SunPKCS11-";

	private KeyStoreUtils() {
		// utility class
	}

	public static KeyStore getPKCS12Store(File file, char[] password) throws KeystoreAccessException {
		return getFileStore("PKCS12", file, password);
	}

	public static KeyStore getJKSStore(File file, char[] password) throws KeystoreAccessException {
		return getFileStore("JKS", file, password);
	}

	/**
	 * @throws KeystoreAccessException the file is missing or unreadable, or the password is wrong
	 */
	private static KeyStore getFileStore(String type, File file, char[] password) throws KeystoreAccessException {
		try {
			KeyStore keyStore = KeyStore.getInstance(type);
			FileInputStream in = new FileInputStream(file);
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
			return keyStore;
		} catch (Exception e) {
			throw new KeystoreAccessException("The " + type + " keystore " + file + " cannot be opened", e);
		}
	}

	/**
	 * Opens a PKCS#11 token through a SunPKCS11 provider named "SunPKCS11-" + name, registered so
	 * that signatures can name it. A provider of the same name from an earlier call is released
	 * first.
	 *
	 * @param library the PKCS#11 library of the token
	 * @param pin the PIN of the token
	 * @param name the name of the provider configuration
	 * @param config more SunPKCS11 configuration lines (e.g. "slotListIndex = 0"), or null
	 * @throws KeystoreAccessBadPasswordException the token refuses the PIN
	 * @throws KeystoreAccessException the library or the token cannot be used
	 */
	public static KeyStore getPKCS11Store(File library, char[] pin, String name, String config) throws KeystoreAccessException {
		String text = "name = " + name + "\nlibrary = " + library.getAbsolutePath() + "\n" + (config == null ? "" : config + "\n");
		return getSunPKCS11Store(name, text, pin);
	}

	/**
	 * Logs out of the token opened under that name and removes its provider.
	 */
	public static void releasePKCS11Store(String name) {
		Provider provider = Security.getProvider(PKCS11_PROVIDER_PREFIX + name);
		if (provider instanceof AuthProvider) {
			try {
				((AuthProvider) provider).logout();
			} catch (LoginException e) {
				// the provider is removed all the same
			}
		}
		Security.removeProvider(PKCS11_PROVIDER_PREFIX + name);
	}

	private static KeyStore getSunPKCS11Store(String name, String configText, char[] pin) throws KeystoreAccessException {
		Provider sunPKCS11 = Security.getProvider("SunPKCS11");
		if (sunPKCS11 == null) {
			throw new KeystoreAccessException("This platform has no SunPKCS11 provider");
		}
		releasePKCS11Store(name);
		try {
			Provider provider = sunPKCS11.configure("--" + configText);
			Security.addProvider(provider);
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, pin);
			return keyStore;
		} catch (Exception e) {
			releasePKCS11Store(name);
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof LoginException) {
					throw new KeystoreAccessBadPasswordException("The PKCS#11 token refuses the PIN", e);
				}
			}
			throw new KeystoreAccessException("The PKCS#11 store " + name + " cannot be opened", e);
		}
	}

	/**
	 * The store of the browser the user agent names: Internet Explorer, Firefox or Safari on Mac.
	 */
	public static KeyStore getBrowserKeyStore(String userAgent) throws KeystoreAccessException {
		if (UserAgent.isInternetExplorer(userAgent)) {
			return getMSKeyStore();
		} else if (UserAgent.isFirefox(userAgent)) {
			return getFirefoxPKCS11KeyStore();
		} else if (UserAgent.isSafariMac(userAgent)) {
			return getMacKeychainStore();
		}
		throw new KeystoreAccessException("No keystore for the browser " + userAgent);
	}

	public static KeyStore getMSKeyStore() throws KeystoreAccessException {
		return getProviderStore("Windows-MY", "GaltabexSunMSCAPI");
	}

	public static KeyStore getMacKeychainStore() throws KeystoreAccessException {
		return getProviderStore("KeychainStore", "Apple");
	}

	private static KeyStore getProviderStore(String type, String providerName) throws KeystoreAccessException {
		if (Security.getProvider(providerName) == null) {
			throw new KeystoreAccessException("This platform has no " + type + " store (no provider " + providerName + ")");
		}
		try {
			KeyStore keyStore = KeyStore.getInstance(type, providerName);
			keyStore.load(null, null);
			return keyStore;
		} catch (Exception e) {
			throw new KeystoreAccessException("The " + type + " store cannot be opened", e);
		}
	}

	/**
	 * The NSS database of the user's Firefox profile, read through SunPKCS11 in NSS mode (provider
	 * "SunPKCS11-NSS").
	 */
	public static KeyStore getFirefoxPKCS11KeyStore() throws KeystoreAccessException {
		// NSS takes one SunPKCS11 provider per process: later calls read the store through the first
		if (Security.getProvider(PKCS11_PROVIDER_PREFIX + "NSS") != null) {
			return getProviderStore("PKCS11", PKCS11_PROVIDER_PREFIX + "NSS");
		}
		File profile = null;
		String home = System.getProperty("user.home");
		for (File profiles : new File[] {new File(home, ".mozilla/firefox"), new File(home, "Library/Application Support/Firefox/Profiles")}) {
			File[] dirs = profiles.listFiles();
			if (dirs != null && profile == null) {
				Arrays.sort(dirs);
				for (File dir : dirs) {
					if (profile == null && (new File(dir, "cert9.db").isFile() || new File(dir, "cert8.db").isFile())) {
						profile = dir;
					}
				}
			}
		}
		if (profile == null) {
			throw new KeystoreAccessException("No Firefox profile with a certificate database under " + home);
		}
		String nssLibraryDirectory = null;
		for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
			if (nssLibraryDirectory == null && new File(dir, System.mapLibraryName("nss3")).isFile()) {
				nssLibraryDirectory = dir;
			}
		}
		if (nssLibraryDirectory == null) {
			throw new KeystoreAccessException("No NSS library (" + System.mapLibraryName("nss3") + ") on this platform");
		}
		String database = (new File(profile, "cert9.db").isFile() ? "sql:" : "") + profile.getAbsolutePath();
		return getSunPKCS11Store("NSS", "name = NSS\nnssLibraryDirectory = " + nssLibraryDirectory
				+ "\nnssSecmodDirectory = \"" + database + "\"\nnssModule = keystore\n", null);
	}

	/**
	 * @param filters the filters an entry must pass, or null to keep every entry
	 * @return the key entries of the store that the filters accept
	 */
	public static List<KeyStoreEntry> getTableEntries(KeyStore keyStore, KeystoreFilters filters) throws KeystoreAccessException {
		List<KeyStoreEntry> entries = new ArrayList<KeyStoreEntry>();
		try {
			for (String alias : Collections.list(keyStore.aliases())) {
				if (keyStore.isKeyEntry(alias)) {
					KeyStoreEntry entry = new KeyStoreEntry(keyStore, alias);
					if (filters == null || filters.acceptMyEntry(entry)) {
						entries.add(entry);
					}
				}
			}
		} catch (KeyStoreException e) {
			throw new KeystoreAccessException("The keystore entries cannot be read", e);
		}
		return entries;
	}
}
