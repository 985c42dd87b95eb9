package org.galtabex.linsign.utils.signedjar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.galtabex.linsign.exceptions.SignedJarException;
import org.galtabex.linsign.utils.encode.Base64Utils;

/**
 * Verifies that a jar is signed by the one embedded certificate and records each outcome per key,
 * so a key that failed once keeps failing without another check.
 */
public final class SignedJar {
	private static X509Certificate providerCert = null; 
	private static final String providerBase64Cert = "MIIDWTCCAkGgAwIBAgIIH4o0NNWy0u4wDQYJKoZIhvcNAQEFBQAwVjEcMBoGA1UEAwwTRUpCQ0EgQ1ZTIEF1dGhvcml0eTESMBAGA1UECwwJRUpCQ0EgQ1ZTMRUwEwYDVQQKDAxhc3lkIGRvdCBuZXQxCzAJBgNVBAYTAkZSMB4XDTA4MDExMDE3MTkyOFoXDTEwMDEwOTE3MTkyOFowXDEYMBYGA1UEAwwPamFyIHNpZ25lciB0ZXN0MRwwGgYDVQQLDBNFSkJDQSBDVlMgQXV0aG9yaXR5MRUwEwYDVQQKDAxhc3lkIGRvdCBuZXQxCzAJBgNVBAYTAkZSMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvnF6NVDYYgI/PUk7t00loSB1Fpky+qK8bPi7D6rR9rX4i29jSqKiYd+yCfbbw6rTcF9Eu4lOeTq6PxdRwFJFsn5jhmuTQFf80NiL8yI49Z4r8xyID9opGBHGpO70IWrYT+9cYGzF3MxNlzCFX2kg0jENWlbfdIuOL/iAyBADg3wIDAQABo4GoMIGlMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgWgMEUGA1UdJQQ+MDwGCCsGAQUFBwMBBggrBgEFBQcDAgYIKwYBBQUHAwMGCCsGAQUFBwMEBggrBgEFBQcDBQYIKwYBBQUHAwcwHQYDVR0OBBYEFH1gFgoZUIN30VIsJbVw5/c55bBBMB8GA1UdIwQYMBaAFDkNzICQD1PxFaNEn/jNAjSoaV64MA0GCSqGSIb3DQEBBQUAA4IBAQA4p8pGuwK5L/6QwzRaWjjUGGnyZeUo15/yZyhJ+z80wTI7cYAnTp0XGOm7/CtX5oGh0dAdgbjNzhDYNfinSAe8wuj/CdsaOpSoKsf4nAxJHk4k6kbP5gqJKOyiEPGESA+tk76rcFEVaceUSWXZd2KKyt74KZeNmGFHyPokh6360XR+dpTXULh/4c5jhmd3Fb2RhpD7NoCvLLe3FoNXLqttrJZt+0WSKK7Qe9A89PpTQgdm47qyZdYKLorY8iawWQPMcW1/+CJdwOHAmm4PZaVTetEKwwRyVJxNngZEdlNTL0IcaUAJSiF2mUB7umthka6m8y07agF7xxesbg1OUkAK";
	private static Class currentClassToAnalyse;
	private static Map<String, Boolean> verifiedJars = new HashMap<String, Boolean>();

	private SignedJar() {
	}

	/**
	 * Check if the resource given in param is a signed jar or not
	 * 
	 * @param oneresource
	 *            the resource to check
	 * @throws SignedJarException
	 *             if the check failed
	 */
	public final static synchronized void selfIntegrityChecking(
			final String oneresource) {
		// check if we have already checked this resource and it failed
		Boolean haveDoneTheCheck = verifiedJars.get(oneresource);
		// Only a recorded failure short-circuits; a recorded success still runs the full check
		// again.
		if (haveDoneTheCheck != null) {
			if (haveDoneTheCheck == false) {
				throw new SignedJarException();
			}
		}
		// find the current jar
		URL providerURL = null;
		// The context loader is tried first and may be null; in that case the lookup falls through
		// to this class.
		ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
		if (contextCl != null) {
			providerURL = Thread.currentThread().getContextClassLoader()
					.getResource(oneresource);
		}
		if (providerURL == null) {
			// Class.getResource resolves names relative to this class's package; the leading slash
			// makes the name absolute from the classpath root, matching the context loader lookup.
			providerURL = SignedJar.class.getResource("/" + oneresource);
		}
		if (providerURL == null) {
			verifiedJars.put(oneresource, false);
			throw new SignedJarException();
		}
		// check the signature
		JarVerifier jv = new JarVerifier(providerURL);
		try {
			// The certificate is built once and reused; the class-wide lock of these synchronized
			// methods keeps two threads from building it together.
			if (providerCert == null) {
				providerCert = setupProviderCert();
			}
			jv.verify(providerCert);
		} catch (Exception e) {
			verifiedJars.put(oneresource, false);
			throw new SignedJarException();
		}
		verifiedJars.put(oneresource, true);
	}

	/**
	 * Check if the class is properly signed
	 * 
	 * @param myclass
	 *            the class to check
	 * @throws SignedJarException
	 *             if the check failed
	 */
	public final static synchronized void selfIntegrityChecking(
			Class myclass) {
		// check if we have already checked this class and it failed
		Boolean haveDoneTheCheck = verifiedJars.get(myclass.toString());
		if (haveDoneTheCheck != null) {
			if (haveDoneTheCheck == false) {
				throw new SignedJarException();
			}
		}
		// find the current jar
		currentClassToAnalyse = myclass;
		URL providerURL = AccessController
				.doPrivileged(new PrivilegedAction<URL>() {
					public URL run() {
						CodeSource cs = currentClassToAnalyse
								.getProtectionDomain().getCodeSource();
						return cs.getLocation();
					}
				});
		if (providerURL == null) {
			// The key is the class's toString(), so "class a.B" is stored separately from resource
			// names such as "a/B.class".
			verifiedJars.put(myclass.toString(), false);
			throw new SignedJarException();
		}
		// check the signature
		JarVerifier jv = new JarVerifier(providerURL);
		try {
			if (providerCert == null) {
				providerCert = setupProviderCert();
			}
			jv.verify(providerCert);
		} catch (Exception e) {
			verifiedJars.put(myclass.toString(), false);
			throw new SignedJarException();
		}
		verifiedJars.put(myclass.toString(), true);
	}

	/**
	 * Decodes the embedded Base64 DER certificate; malformed data throws, and the callers turn
	 * that into SignedJarException.
	 */
	private static X509Certificate setupProviderCert() throws IOException,
			CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream inStream = new ByteArrayInputStream(Base64Utils
				.decode(providerBase64Cert.toString()));
		X509Certificate cert = (X509Certificate) cf
				.generateCertificate(inStream);
		inStream.close();
		return cert;
	}



}
