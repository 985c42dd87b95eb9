/*
 * Accepts a keystore entry only while the current clock time lies strictly between its validity
 * start and end dates.
 */
package org.galtabex.linsign.client.keystore.filters;

import java.util.Date;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;

/**
 * This filter filters certificates out of their expiration dates.
 *
 */
public class ExpirationDateCertificateFilter extends KeystoreEntryFilter {

	public boolean accept(KeyStoreEntry cert) {
		Date currentDate = new Date();
		// Both bounds are exclusive.
		if (currentDate.after(cert.getNotBefore()) && currentDate.before(cert.getNotAfter())) {
			return true;
		}
		return false;
	}
}
