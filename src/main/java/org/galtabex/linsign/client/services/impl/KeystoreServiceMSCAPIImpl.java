/*
 * Reads certificates, filtered entries and private keys from the store that
 * KeyStoreUtils.getMSKeyStore returns, asking for it again on each call. No method uses the
 * password argument, and key lookup passes a null password to getKey. Both checked key-recovery
 * errors are rewrapped as KeyStoreException, so callers only see the declared exceptions.
 */
package org.galtabex.linsign.client.services.impl;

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

public class KeystoreServiceMSCAPIImpl implements KeystoreService {

	@Override
	public X509Certificate getCertificate(String signingCertificateAlias, String password) throws KeyStoreException, KeystoreAccessException {		
		
		return (X509Certificate) KeyStoreUtils.getMSKeyStore().getCertificate(signingCertificateAlias);
	}
	
	@Override
	public List<KeyStoreEntry> getCertificates(String password, KeystoreFilters filters) throws KeyStoreException, KeystoreAccessException {
		return KeyStoreUtils.getTableEntries(KeyStoreUtils.getMSKeyStore(), filters);
	}
	
	@Override
	public PrivateKey getPrivateKey(String alias,
			String password) throws KeyStoreException, KeystoreAccessException {
		PrivateKey key = null;
		try {
			
			// An alias with no key entry makes getKey return null, which is returned unchanged. A
			// key that is not private fails the cast.
			key = (PrivateKey) KeyStoreUtils.getMSKeyStore().getKey(alias, null);
			
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		
		return key;
	}

	@Override
	public String getProviderName() {
		// This is the same name the browser service reports for its Internet Explorer case.
		return "GaltabexSunMSCAPI";
	}

}
