/*
 * Signs a precomputed SHA-1 or SHA-256 digest with SignCipher, using the web1 key, and checks the
 * result three ways. It recovers the digest with decryptSignature, verifies over the raw data with
 * a standard Signature, and runs checkSignerKey. Other tests cover a foreign certificate, a DSA
 * key and a digest of the wrong length.
 */
package org.galtabex.linsign.utils.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.SignatureException;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.junit.Test;

public class SignCipherTest {

	private static final byte[] DATA = "to be signed".getBytes();

	/** Opens a test PKCS#12 (alias = file name, password "password"). */
	static KeyStore store(String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(SignCipherTest.class.getResourceAsStream("/" + alias + ".p12"), "password".toCharArray());
		return ks;
	}

	private void signAndCheck(String digestAlgorithm, String signatureAlgorithm, String provider) throws Exception {
		KeyStore ks = store("web1");
		X509Certificate cert = (X509Certificate) ks.getCertificate("web1");
		// The digest is computed outside, because signHash receives only its Base64 form.
		byte[] digest = MessageDigest.getInstance(digestAlgorithm).digest(DATA);
		String signature = SignCipher.signHash(Base64Utils.encodeBytes(digest),
				(PrivateKey) ks.getKey("web1", "password".toCharArray()), provider);

		assertArrayEquals(digest, SignCipher.decryptSignature(signature, cert.getPublicKey()));
		// A standard XwithRSA verification over the raw data passes only if signHash signed the
		// DigestInfo of that digest, as the JCA algorithm does.
		Signature verifier = Signature.getInstance(signatureAlgorithm);
		verifier.initVerify(cert);
		verifier.update(DATA);
		assertTrue(verifier.verify(Base64Utils.decode(signature)));
		// Passes silently when the signature was made with the key of cert.
		SignCipher.checkSignerKey(Base64Utils.decode(signature), digest, cert);
	}

	@Test
	public void signsSha1AndSha256Digests() throws Exception {
		signAndCheck("SHA-1", "SHA1withRSA", null);
		signAndCheck("SHA-256", "SHA256withRSA", null);
	}

	/** The Windows store's provider signs through its NOSHA1withRSA and NOSHA256withRSA. */
	@Test
	public void signsThroughWindowsProvider() throws Exception {
		// The same checks run through the named provider instead of the default one.
		signAndCheck("SHA-1", "SHA1withRSA", "GaltabexSunMSCAPI");
		signAndCheck("SHA-256", "SHA256withRSA", "GaltabexSunMSCAPI");
	}

	@Test(expected = CheckSignerKeyException.class)
	public void checkSignerKeyRefusesAnotherCertificate() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(DATA);
		String signature = SignCipher.signHash(Base64Utils.encodeBytes(digest),
				(PrivateKey) store("web1").getKey("web1", "password".toCharArray()));
		// The signature is valid but made by web1, so checking it against other's certificate must
		// throw.
		SignCipher.checkSignerKey(Base64Utils.decode(signature), digest,
				(X509Certificate) store("other").getCertificate("other"));
	}

	@Test(expected = BadKeyTypeException.class)
	public void refusesDsaKey() throws Exception {
		PrivateKey dsa = KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate();
		// Any DSA key is refused before signing, whatever the digest.
		SignCipher.signHash(Base64Utils.encodeBytes(new byte[20]), dsa);
	}

	@Test(expected = SignatureException.class)
	public void refusesDigestOfAnotherLength() throws Exception {
		// 16 bytes matches neither digest length accepted above: 20 for SHA-1, 32 for SHA-256.
		SignCipher.signHash(Base64Utils.encodeBytes(new byte[16]), SignCipher.getDummyRSAkeyPair().getPrivate());
	}
}
