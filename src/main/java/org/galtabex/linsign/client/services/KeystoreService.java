/*
 * Common contract for reaching a keystore: list its entries through filters, fetch one certificate
 * or private key by alias, and report a provider name. The password travels with each call, since
 * the interface holds no state.
 */
package org.galtabex.linsign.client.services;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.exceptions.KeystoreAccessException;

public interface KeystoreService {

	/**
	 * Return the keystore entries accepted by the given filters
	 */
	List<KeyStoreEntry> getCertificates(String password, KeystoreFilters filters) throws KeyStoreException, KeystoreAccessException;
	
	/**
	 * Takes the alias first and the password second, the reverse of the order getCertificates
	 * uses.
	 */
	X509Certificate getCertificate(String signingCertificateAlias, String password) throws KeystoreAccessException, KeyStoreException;
	
	String getProviderName();
	
	PrivateKey getPrivateKey(String alias, String password) throws KeyStoreException, KeystoreAccessException;
	
}
