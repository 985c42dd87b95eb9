/*
 * Reads certificates, filtered entries or a private key from the store that
 * KeyStoreUtils.getJKSStore builds from a file fixed at construction and the caller's password.
 * The store is requested again on every call and never kept. In getPrivateKey one password both
 * opens the store and recovers the key, so the file and the key must share it.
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

public class KeystoreServiceJksImpl implements KeystoreService {

	private File jksfile;

	public KeystoreServiceJksImpl(File file) {
		this.jksfile = file;
	}
	
	/**
	 * The path is only wrapped in a File; nothing checks here that it exists.
	 */
	public KeystoreServiceJksImpl(String filePath) {
		this.jksfile = new File(filePath);
	}
	
	@Override
	public X509Certificate getCertificate(String signingCertificateAlias, String password) throws KeystoreAccessException, KeyStoreException {		
		
		// The password must be non-null because toCharArray is called on it. An alias with no
		// certificate makes KeyStore.getCertificate return null, which is returned.
		return (X509Certificate) KeyStoreUtils.getJKSStore(jksfile, password.toCharArray()).getCertificate(signingCertificateAlias);
		
	}

	@Override
	public List<KeyStoreEntry> getCertificates(String password, KeystoreFilters filters) throws KeyStoreException, KeystoreAccessException {
		return KeyStoreUtils.getTableEntries(KeyStoreUtils.getJKSStore(jksfile, password.toCharArray()), filters);
	}

	@Override
	public PrivateKey getPrivateKey(String alias,
			String password) throws KeyStoreException, KeystoreAccessException {
		
		PrivateKey privateKey = null;
		try {
			// The same password is converted twice, once to open the store and once as the key
			// password. An unknown alias yields null.
			privateKey = (PrivateKey) KeyStoreUtils.getJKSStore(jksfile, password.toCharArray()).getKey(alias, password.toCharArray());
		} catch (NoSuchAlgorithmException e) {
			// The checked recovery failures are rewrapped as KeyStoreException with their message
			// and cause kept.
			throw new KeyStoreException(e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		return privateKey;
	}

	@Override
	public String getProviderName() {
		return "SunJCE";
	}
	
}
