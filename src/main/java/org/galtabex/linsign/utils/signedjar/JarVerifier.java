package org.galtabex.linsign.utils.signedjar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that every class and resource of a jar is signed by a certificate chain holding a given
 * certificate.
 */
public class JarVerifier {

	private URL jarURL;

	public JarVerifier(URL jarURL) {
		this.jarURL = jarURL;
	}

	/**
	 * Reads every entry of the jar, which checks its digest against the jar's signature, then
	 * requires each entry outside META-INF to be signed by a chain holding the certificate.
	 *
	 * @param certificate the certificate the jar must be signed with
	 * @throws IOException the jar cannot be read or an entry does not match its signed digest
	 * @throws SecurityException an entry is not signed with the certificate
	 */
	public void verify(X509Certificate certificate) throws IOException {
		JarFile jarFile = openJar();
		try {
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				InputStream in = jarFile.getInputStream(entry);
				while (in.read(buffer) != -1) {
					// reading the entry checks its digest
				}
				in.close();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				if (!isSignedWith(entry.getCodeSigners(), certificate)) {
					throw new SecurityException(entry.getName() + " is not signed with "
							+ certificate.getSubjectX500Principal());
				}
			}
		} finally {
			jarFile.close();
		}
	}

	private JarFile openJar() throws IOException {
		if ("jar".equals(jarURL.getProtocol())) {
			JarURLConnection connection = (JarURLConnection) jarURL.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		}
		try {
			return new JarFile(new File(jarURL.toURI()), true);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private static boolean isSignedWith(CodeSigner[] signers, X509Certificate certificate) {
		if (signers != null) {
			for (CodeSigner signer : signers) {
				if (signer.getSignerCertPath().getCertificates().contains(certificate)) {
					return true;
				}
			}
		}
		return false;
	}
}
