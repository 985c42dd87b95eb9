/*
 * Stand-in for the key stores of the browsers' hosts that this machine lacks (Windows' "MY"
 * certificate store, macOS's keychain): the store is a PKCS#12 file that a system property names.
 */
package org.galtabex.stubs.browser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * A read-only store that loads the PKCS#12 file of system property prefix + ".p12" with the
 * password of prefix + ".password", whatever password the caller passes.
 */
public abstract class Pkcs12BackedKeyStore extends KeyStoreSpi {

	private final String prefix;
	private final KeyStore store;
	private char[] password;

	protected Pkcs12BackedKeyStore(String prefix) {
		this.prefix = prefix;
		try {
			store = KeyStore.getInstance("PKCS12");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] ignored) throws IOException {
		// Loads the PKCS#12 file named by the system property and ignores the stream passed in,
		// unlike the JDK's Windows-MY and KeychainStore, which load the operating system's own
		// store; an unset property throws IOException here.
		String file = System.getProperty(prefix + ".p12");
		if (file == null) {
			throw new IOException("No store: system property " + prefix + ".p12 is not set");
		}
		password = System.getProperty(prefix + ".password", "").toCharArray();
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] ignored) {
		return call(() -> store.getKey(alias, password));
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> store.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return call(() -> store.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return call(() -> store.getCreationDate(alias));
	}

	@Override
	public Enumeration<String> engineAliases() {
		return call(store::aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return call(() -> store.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return call(store::size);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return call(() -> store.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> store.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> store.getCertificateAlias(cert));
	}

	/**
	 * Every write throws in this stub, whereas the JDK's Windows-MY and KeychainStore stores
	 * accept new key entries.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException("read-only store");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException("read-only store");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException("read-only store");
	}

	@Override
	public void engineDeleteEntry(String alias) {
		throw new UnsupportedOperationException("read-only store");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException("read-only store");
	}

	private interface Read<T> {
		T get() throws Exception;
	}

	/** The PKCS#12 store is loaded before any call reaches here (KeyStore checks it). */
	private static <T> T call(Read<T> read) {
		try {
			return read.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
