/*
 * Reads certificates, filtered entries or a private key from the store that
 * KeyStoreUtils.getPKCS12Store builds from a file fixed at construction and the caller's password.
 * The store is requested again on every call. In getPrivateKey the same password both opens the
 * store and recovers the key, so the file and the key must share it.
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

public class KeystoreServicePkcs12Impl implements KeystoreService {

	private File p12file;

	public KeystoreServicePkcs12Impl(File file) {
		this.p12file = file;
	}
	
	/**
	 * The path is only wrapped in a File; whether it exists is not checked until a store is
	 * requested.
	 */
	public KeystoreServicePkcs12Impl(String filePath) {
		this.p12file = new File(filePath);
	}
	
	@Override
	public X509Certificate getCertificate(String signingCertificateAlias, String password) throws KeyStoreException, KeystoreAccessException {		
	
		// The password must be non-null because of toCharArray. An alias without a certificate
		// gives null.
		return (X509Certificate) KeyStoreUtils.getPKCS12Store(p12file, password.toCharArray()).getCertificate(signingCertificateAlias);
	}
	
	@Override
	public List<KeyStoreEntry> getCertificates(String password, KeystoreFilters filters) throws KeyStoreException, KeystoreAccessException {
		return KeyStoreUtils.getTableEntries(KeyStoreUtils.getPKCS12Store(p12file, password.toCharArray()), filters);
	}
		

	@Override
	public PrivateKey getPrivateKey(String alias,
			String password) throws KeyStoreException, KeystoreAccessException {
		PrivateKey key = null;
		try {
			// An unknown alias yields null from getKey. A key that is not private fails the cast
			// with a ClassCastException.
			key = (PrivateKey) KeyStoreUtils.getPKCS12Store(p12file, password.toCharArray()).getKey(alias, password.toCharArray());
		} catch (NoSuchAlgorithmException e) {
			// Both checked recovery failures become KeyStoreException with message and cause kept.
			throw new KeyStoreException(e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		
		return key;
	}

	@Override
	public String getProviderName() {
		// This is the same provider name the JKS service reports.
		return "SunJCE";
	}
	
}
