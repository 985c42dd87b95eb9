/*
 * Checks that KeystoreFilters accepts the web1.p12 entry only while every filter accepts it, and
 * that setEnabled(false) makes it accept regardless.
 */
package org.galtabex.linsign.client.keystore.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.junit.Test;

public class KeystoreFiltersTest {

	@Test
	public void everyFilterMustAccept() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(getClass().getResourceAsStream("/web1.p12"), "password".toCharArray());
		KeyStoreEntry entry = new KeyStoreEntry(ks, "web1");

		KeystoreFilters filters = new KeystoreFilters();
		// With the array holding CN=web1 the entry passes; the lone AdminCA1 filter added below
		// makes it fail, so one rejecting filter rejects the whole set.
		filters.add(new IssuerDnCertificateFilter(new String[] {"AdminCA1", "CN=web1"}));
		filters.add(new KeyUsageSignatureFilter(true));
		filters.add(new ExpirationDateCertificateFilter());
		assertTrue(filters.acceptMyEntry(entry));

		filters.add(new IssuerDnCertificateFilter("AdminCA1"));
		assertFalse(filters.acceptMyEntry(entry));
		// Disabling the set bypasses all four filters, including the rejecting one.
		filters.setEnabled(false);
		assertTrue(filters.acceptMyEntry(entry));
	}
}
