/*
 * Exercises UiServiceImpl with a real SignatureServiceImpl. getCertificates lists the entries of a
 * store that pass the given filters. sign returns a map from each document id to its signature of
 * the given base64 hash, which the test checks by decrypting it with the entry's certificate
 * public key.
 */
package org.galtabex.linsign.client.ui.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.filters.IssuerDnCertificateFilter;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.client.services.impl.KeystoreServicePkcs12Impl;
import org.galtabex.linsign.client.services.impl.SignatureServiceImpl;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.junit.Test;

public class UiServiceImplTest {

	/**
	 * A filter set holding a single issuer DN filter, used to show that getCertificates applies
	 * the filters it is given.
	 */
	private static KeystoreFilters issuer(String dn) {
		KeystoreFilters filters = new KeystoreFilters();
		filters.add(new IssuerDnCertificateFilter(dn));
		return filters;
	}

	@Test
	public void certificatesAndSignatureOfPkcs12() throws Exception {
		String p12 = new File(getClass().getResource("/web1.p12").toURI()).getPath();
		String hash = "qUqP5cyxm6YcTAhz05Hph5gvu9M=";
		UiServiceImpl ui = new UiServiceImpl();
		ui.setSignatureService(new SignatureServiceImpl());

		// An issuer DN that matches no entry gives an empty list rather than an exception.
		assertTrue(ui.getCertificates(KeystoreType.PKCS12, p12, "password", issuer("CN=other")).isEmpty());
		List<KeyStoreEntry> entries = ui.getCertificates(KeystoreType.PKCS12, p12, "password", issuer("CN=web1"));
		assertEquals("web1", entries.get(0).getAlias());

		// Keys are document ids and values are base64 hashes; the result keeps the keys and
		// replaces each hash with its signature.
		Map<String, String> signatures = ui.sign(Collections.singletonMap("doc", hash), KeystoreType.PKCS12, p12,
				"web1", "password");
		assertArrayEquals(Base64Utils.decode(hash), SignCipher.decryptSignature(signatures.get("doc"),
				entries.get(0).getCertificateChain()[0].getPublicKey()));
		// the one-hash form gives the same signature
		PrivateKey key = new KeystoreServicePkcs12Impl(p12).getPrivateKey("web1", "password");
		// Signing the same hash directly with the private key and the provider name SunJCE must
		// give an identical string, so both paths must produce the same signature for the same key
		// and hash.
		assertEquals(signatures.get("doc"), new SignatureServiceImpl().signHash(hash, key, "SunJCE"));
	}

	/** Firefox's NSS profile, the Windows store and the keychain (stand-ins); no location, no password. */
	@Test
	public void certificatesAndSignatureOfBrowserStores() throws Exception {
		String hash = "qUqP5cyxm6YcTAhz05Hph5gvu9M=";
		UiServiceImpl ui = new UiServiceImpl();
		ui.setSignatureService(new SignatureServiceImpl());
		// Each browser store type is opened with a null location and a null password, and the
		// first entry that passes the CN=web1 filter is used.
		for (KeystoreType type : new KeystoreType[] {KeystoreType.FIREFOX, KeystoreType.MSCAPI, KeystoreType.KEYCHAIN}) {
			KeyStoreEntry entry = ui.getCertificates(type, null, null, issuer("CN=web1")).get(0);
			Map<String, String> signatures = ui.sign(Collections.singletonMap("doc", hash), type, null,
					entry.getAlias(), null);
			// The type name is the assertion message, so a failure names the store it came from.
			assertArrayEquals(type.name(), Base64Utils.decode(hash), SignCipher.decryptSignature(signatures.get("doc"),
					entry.getCertificateChain()[0].getPublicKey()));
		}
	}
}
