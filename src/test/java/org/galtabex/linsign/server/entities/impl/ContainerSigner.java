package org.galtabex.linsign.server.entities.impl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;

/**
 * Signs a test document (src/test/resources/files) through a container, as the server and the
 * client do: hash to sign, signature with a test key, finalized document.
 */
public class ContainerSigner {

	/** The certificate of web1.p12, the signer every container is told about. */
	public static final X509Certificate WEB1 = (X509Certificate) entry("web1").getCertificate();

	/**
	 * @param container the container
	 * @param document a file name in src/test/resources/files, copied to a new folder first
	 * @param key the key that signs the hash: "web1" or "other"
	 * @return the signed document
	 */
	public static File sign(SignedDocumentsContainer container, String document, String key) throws Exception {
		File source = new File(Files.createTempDirectory("linsign").toFile(), document);
		try (InputStream in = ContainerSigner.class.getResourceAsStream("/files/" + document)) {
			Files.copy(in, source.toPath());
		}
		container.addSourceDocument(source);
		return sign(container, key);
	}

	/** Signs the container's source documents the same way. */
	public static File sign(SignedDocumentsContainer container, String key) throws Exception {
		container.setSignercert(WEB1);
		container.setSigningTime(new Date());
		String hash = container.getBase64HashTBS(SignaturePolicies.getInstance().getSignaturePolicy("a.b.c.0"));
		return container.finalizeDocument(SignCipher.signHash(hash, entry(key).getPrivateKey()));
	}

	private static KeyStore.PrivateKeyEntry entry(String name) {
		try (InputStream in = ContainerSigner.class.getResourceAsStream("/" + name + ".p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, "password".toCharArray());
			return (KeyStore.PrivateKeyEntry) ks.getEntry(name, new KeyStore.PasswordProtection("password".toCharArray()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
