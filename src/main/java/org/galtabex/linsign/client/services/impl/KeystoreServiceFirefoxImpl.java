/*
 * Serves certificates, filtered entries and private keys from the store that
 * KeyStoreUtils.getFirefoxPKCS11KeyStore returns, which needs neither a file nor a password. Each
 * call asks for that store again. The password is ignored when listing entries or fetching a
 * certificate, and is only passed on, possibly as null, when reading a key.
 */
package org.galtabex.linsign.client.services.impl;

import java.security.KeyStore;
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

public class KeystoreServiceFirefoxImpl implements KeystoreService {

	@Override
	public X509Certificate getCertificate(String signingCertificateAlias, String password) throws KeyStoreException, KeystoreAccessException {		
		
		return (X509Certificate) KeyStoreUtils.getFirefoxPKCS11KeyStore().getCertificate(signingCertificateAlias);
	}
	
	@Override
	public List<KeyStoreEntry> getCertificates(String password, KeystoreFilters filters)
			throws KeyStoreException, KeystoreAccessException {
		return KeyStoreUtils.getTableEntries(KeyStoreUtils.getFirefoxPKCS11KeyStore(), filters);
	}

	@Override
	public PrivateKey getPrivateKey(String alias,
			String password) throws KeyStoreException, KeystoreAccessException {
		PrivateKey key = null;
		try {
			KeyStore store = KeyStoreUtils.getFirefoxPKCS11KeyStore();
			
			// A null password is allowed here: it reaches getKey as a null char array instead of
			// raising a NullPointerException through toCharArray. An alias with no key entry
			// yields null, which is returned as is.
			if ( password != null )
				key = (PrivateKey) store.getKey(alias, password.toCharArray());
			else
				key = (PrivateKey) store.getKey(alias, null);
			
		} catch (NoSuchAlgorithmException e) {
			// Key-recovery failures become a KeyStoreException that keeps the original message and
			// cause.
			throw new KeyStoreException(e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		
		return key;
	}

	@Override
	public String getProviderName() {
		// This is the same name the browser service reports for its Firefox case.
		return "SunPKCS11-NSS";
	}

}
