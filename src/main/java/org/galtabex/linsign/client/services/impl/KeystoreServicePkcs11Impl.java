/*
 * Reads certificates, filtered entries or a private key from the store that
 * KeyStoreUtils.getPKCS11Store builds from a file, an optional config string and the caller's
 * password. Every call passes the fixed name LINSIGN and asks for the store again, so nothing is
 * cached here. In getPrivateKey one password opens the store and then recovers the key. A null
 * password fails with a NullPointerException at toCharArray before the store is requested.
 */
package org.galtabex.linsign.client.services.impl;

import java.io.File;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeyStoreUtils;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.client.services.KeystoreService;
import org.galtabex.linsign.exceptions.KeystoreAccessException;

public class KeystoreServicePkcs11Impl implements KeystoreService {

	private File p11file;
	/**
	 * This stays null unless a two-argument constructor supplies it, and it is passed unchanged to
	 * getPKCS11Store on each call.
	 */
	private String p11Config;

	public KeystoreServicePkcs11Impl(File file) {
		this.p11file = file;
		this.p11Config = null;
	}
	
	/**
	 * The one-argument constructors only wrap or keep the file and leave the config null.
	 */
	public KeystoreServicePkcs11Impl(String filePath) {
		this.p11file = new File(filePath);
		this.p11Config = null;
	}

	public KeystoreServicePkcs11Impl(String filePath, String p11Config) {
		// Delegates to the File form, so both two-argument constructors set the fields the same
		// way.
		this(new File(filePath), p11Config);
	}

	public KeystoreServicePkcs11Impl(File file, String p11Config) {
		this.p11file = file;
		this.p11Config = p11Config;
	}
	
	@Override
	public X509Certificate getCertificate(String signingCertificateAlias, String password) throws KeyStoreException, KeystoreAccessException {
		
		return (X509Certificate) KeyStoreUtils.getPKCS11Store(p11file, password.toCharArray(), "LINSIGN", p11Config)
								.getCertificate(signingCertificateAlias);
	}

	@Override
	public List<KeyStoreEntry> getCertificates(String password, KeystoreFilters filters) throws KeyStoreException, KeystoreAccessException {
		return KeyStoreUtils.getTableEntries(KeyStoreUtils.getPKCS11Store(p11file, password.toCharArray(), "LINSIGN", p11Config),
				filters);
	}

	@Override
	public PrivateKey getPrivateKey(String alias,
			String password) throws KeyStoreException, KeystoreAccessException {
		PrivateKey key = null;
		try {
			// The password opens the store and then serves as the key password. An unknown alias
			// returns null.
			key = (PrivateKey) KeyStoreUtils.getPKCS11Store(p11file, password.toCharArray(), "LINSIGN", p11Config)
											.getKey(alias, password.toCharArray());
		} catch (NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException and UnrecoverableKeyException are rewrapped with their
			// message and cause kept.
			throw new KeyStoreException(e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		
		return key;
	}

	@Override
	public String getProviderName() {
		// Carries the same LINSIGN suffix as the name passed to getPKCS11Store on every call.
		return "SunPKCS11-LINSIGN";
	}
	
}
