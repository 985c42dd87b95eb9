/*
 * Builds an unsigned jar, and a copy signed with the other PKCS#12 key through the JDK JarSigner.
 * It expects SignedJar.selfIntegrityChecking to refuse both while the context class loader points
 * at the folder holding them. JarVerifier first confirms that the signed copy verifies against the
 * other certificate, so the refusal cannot come from a broken signature.
 */
package org.galtabex.linsign.utils.signedjar;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.galtabex.linsign.exceptions.SignedJarException;
import org.junit.Test;

public class SignedJarTest {

	private static void refused(File dir, String jar) {
		// The current context loader is saved so finally can put it back for later tests.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}));
			SignedJar.selfIntegrityChecking(jar);
			fail(jar + " accepted");
		} catch (SignedJarException e) {
			// refused
		} catch (Exception e) {
			// Any other failure fails the test instead of counting as a refusal.
			throw new AssertionError(e);
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	public void refusesUnsignedJarAndJarSignedWithAnotherKey() throws Exception {
		// The path is relative to the working directory, and the folder is reused across runs.
		File dir = new File("target/signedjar");
		dir.mkdirs();
		File unsigned = new File(dir, "unsigned.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(unsigned))) {
			out.putNextEntry(new ZipEntry("a/A.class"));
			// Arbitrary bytes are enough; the entry is never loaded as a class.
			out.write(new byte[] {1, 2, 3});
		}
		refused(dir, "unsigned.jar");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(getClass().getResourceAsStream("/other.p12"), "password".toCharArray());
		X509Certificate other = (X509Certificate) ks.getCertificate("other");
		File signed = new File(dir, "signed.jar");
		try (ZipFile in = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
			new JarSigner.Builder((PrivateKey) ks.getKey("other", "password".toCharArray()),
					CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(other)))
					.build().sign(in, out);
		}
		// the jar is well signed, with a key that is not the embedded one
		new JarVerifier(signed.toURI().toURL()).verify(other);
		// Refused even though the signature itself verified just above.
		refused(dir, "signed.jar");
	}
}
