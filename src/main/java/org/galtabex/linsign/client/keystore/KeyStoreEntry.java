package org.galtabex.linsign.client.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * One alias of a keystore with the certificate it holds.
 */
public class KeyStoreEntry {

	private KeyStore keyStore;

	private String alias;

	private X509Certificate certificate;

	public KeyStoreEntry(KeyStore keyStore, String alias) throws KeyStoreException {
		this.keyStore = keyStore;
		this.alias = alias;
		this.certificate = (X509Certificate) keyStore.getCertificate(alias);
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The certificate chain of the alias, read from the keystore; the signer certificate first.
	 */
	public Certificate[] getCertificateChain() throws KeyStoreException {
		return keyStore.getCertificateChain(alias);
	}

	/**
	 * @return the common name of the certificate subject, or the whole subject when it has none
	 */
	public String getSubjectCN() {
		String subject = certificate.getSubjectX500Principal().getName();
		try {
			for (Rdn rdn : new LdapName(subject).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			// the whole subject is returned
		}
		return subject;
	}

	public String getIssuerDN() {
		return certificate.getIssuerX500Principal().toString();
	}

	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	/**
	 * @return the key usage flags of the certificate (0 digitalSignature, 1 nonRepudiation...), or
	 *         null when it has no key usage extension
	 */
	public boolean[] getKeyusage() {
		return certificate.getKeyUsage();
	}
}
