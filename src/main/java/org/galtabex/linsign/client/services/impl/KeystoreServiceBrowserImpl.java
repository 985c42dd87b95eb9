/*
 * Serves certificates, filtered entries and private keys from the keystore that KeyStoreUtils
 * picks for a user-agent string fixed at construction. Every method asks KeyStoreUtils for the
 * store again, so no store is held between calls. Only getPrivateKey uses the password; the two
 * certificate methods ignore it.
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
import org.galtabex.linsign.client.keystore.UserAgent;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.client.services.KeystoreService;
import org.galtabex.linsign.exceptions.KeystoreAccessException;

public class KeystoreServiceBrowserImpl implements KeystoreService {

	private String userAgent;

	public KeystoreServiceBrowserImpl(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public X509Certificate getCertificate(String signingCertificateAlias, String password) throws KeyStoreException, KeystoreAccessException {		
		
		return (X509Certificate) KeyStoreUtils.getBrowserKeyStore(userAgent).getCertificate(signingCertificateAlias);
	}
	
	@Override
	public List<KeyStoreEntry> getCertificates(String password, KeystoreFilters filters) throws KeyStoreException, KeystoreAccessException {
		return KeyStoreUtils.getTableEntries(KeyStoreUtils.getBrowserKeyStore(userAgent), filters);
	}

	@Override
	public PrivateKey getPrivateKey(String alias,
			String password) throws KeyStoreException, KeystoreAccessException {
		
		PrivateKey privateKey = null;
		try {
			// The password must be non-null because toCharArray is called on it. An alias with no
			// key entry makes KeyStore.getKey return null, which is passed back unchanged. A key
			// that is not a PrivateKey fails the cast with a ClassCastException.
			privateKey = (PrivateKey) KeyStoreUtils.getBrowserKeyStore(userAgent).getKey(alias, password.toCharArray());
		} catch (NoSuchAlgorithmException e) {
			// Both checked key-recovery failures are rewrapped as KeyStoreException with the same
			// message and cause, so callers only handle the declared exceptions.
			throw new KeyStoreException(e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		return privateKey;
	}

	@Override
	public String getProviderName() {
		// The tests run in a fixed order and the first match wins. The names are the ones the
		// MSCAPI, Firefox and KeyChain services return, and SunJCE covers any other agent.
		if ( UserAgent.isInternetExplorer(userAgent) )
			return "GaltabexSunMSCAPI";
		else if ( UserAgent.isFirefox(userAgent) )
			return "SunPKCS11-NSS";
		else if ( UserAgent.isSafariMac(userAgent) )
			return "Apple";
		else return "SunJCE";
	}

}
