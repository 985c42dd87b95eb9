/*
 * Stand-in for the JDK's SunMSCAPI provider on Windows (the user's "MY" certificate store and
 * CryptoAPI signatures of ready digests), under the name the signing code looks up. The store is
 * the PKCS#12 file of system property galtabex.mscapi.p12 (password galtabex.mscapi.password).
 */
package org.galtabex.stubs.browser;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.HexFormat;

/**
 * Provider "GaltabexSunMSCAPI": KeyStore "Windows-MY", Signature "NOSHA1withRSA" and
 * "NOSHA256withRSA".
 */
public class GaltabexSunMSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public GaltabexSunMSCAPI() {
		super("GaltabexSunMSCAPI", "1.0", "Stand-in for SunMSCAPI: Windows-MY store and CryptoAPI signatures");
		put("KeyStore.Windows-MY", WindowsMy.class.getName());
		put("Signature.NOSHA1withRSA", NoSha1.class.getName());
		put("Signature.NOSHA256withRSA", NoSha256.class.getName());
	}

	public static class WindowsMy extends Pkcs12BackedKeyStore {
		public WindowsMy() {
			super("galtabex.mscapi");
		}
	}

	public static class NoSha1 extends DigestInfoSignature {
		public NoSha1() {
			super("3021300906052b0e03021a05000414");
		}
	}

	public static class NoSha256 extends DigestInfoSignature {
		public NoSha256() {
			super("3031300d060960864801650304020105000420");
		}
	}

	/**
	 * Takes a ready digest through update(), wraps it in its DigestInfo (the DER prefix given)
	 * and signs that RSA PKCS#1 v1.5 through the JDK's NONEwithRSA, as CryptoAPI signs a hash.
	 */
	public abstract static class DigestInfoSignature extends SignatureSpi {

		private final byte[] prefix;
		private final ByteArrayOutputStream digest = new ByteArrayOutputStream();
		private Signature rsa;

		protected DigestInfoSignature(String hexPrefix) {
			prefix = HexFormat.of().parseHex(hexPrefix);
		}

		@Override
		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			rsa = noneWithRsa();
			rsa.initSign(key);
			digest.reset();
		}

		@Override
		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
			throw new InvalidKeyException("signs only, as the signing code uses it");
		}

		@Override
		protected void engineUpdate(byte b) {
			digest.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			digest.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			rsa.update(digestInfo());
			return rsa.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("signs only");
		}

		private byte[] digestInfo() {
			byte[] hash = digest.toByteArray();
			digest.reset();
			byte[] info = new byte[prefix.length + hash.length];
			System.arraycopy(prefix, 0, info, 0, prefix.length);
			System.arraycopy(hash, 0, info, prefix.length, hash.length);
			return info;
		}

		private static Signature noneWithRsa() {
			try {
				return Signature.getInstance("NONEwithRSA");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}
}
