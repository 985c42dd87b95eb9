package org.galtabex.linsign.client.keystore.filters;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;

/**
 * This filter filters certificates out of their issuer DN.
 *
 */
public class IssuerDnCertificateFilter extends KeystoreEntryFilter {

	private String[] issuerDNs;

	public IssuerDnCertificateFilter(String issuerDN) {
		this(new String[] {issuerDN});
	}

	public IssuerDnCertificateFilter(String[] issuerDNs) {
		this.issuerDNs = issuerDNs;
	}

	/**
	 * Accepts an entry whose issuer DN contains one of the values.
	 */
	@Override
	public boolean accept(KeyStoreEntry cert) {
		for (String issuerDN : issuerDNs) {
			if (cert.getIssuerDN().contains(issuerDN)) {
				return true;
			}
		}
		return false;
	}
}
