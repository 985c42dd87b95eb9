/*
 * Signs documents with a detached XAdES container outside the DAO flow. testSignatureinstance
 * builds the container from the test directory and the signer certificate file, gets the Base64
 * hash to be signed, signs it with the PKCS12 test key and finalizes it. testRelativeNames writes
 * two small files in the working directory, signs them through ContainerSigner and expects the
 * archive path to resolve beside them. The files it creates are deleted afterwards even when the
 * test fails.
 */
package org.galtabex.linsign.test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.server.entities.impl.ContainerSigner;
import org.galtabex.linsign.server.entities.impl.DetachedXadesObject;
import org.galtabex.linsign.server.entities.impl.DetachedXadesSHA256Object;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.springframework.beans.factory.annotation.Autowired;

public class TestDetachedXadesObject extends AbstractLinSignTestClass {

	/**
	 * Gives the test directory, the certificate file, the PKCS12 file and its password; the last
	 * three are relative to getRootDirectory.
	 */
	@Autowired
	private AbstractLinSignTestClassProperties testProperties;


	/**
	 * Empty override: no XML fixture is loaded and the DAO path is not emptied before these tests,
	 * which need neither; the inherited tearDown still runs.
	 */
	@Override
	@Before
	public void setup() {
	}




	@Test
	public void testSignatureinstance()  throws Exception {
	// The id is only given to the container's constructor; nothing is registered in the DAO.
	String signatureId = "12";

	    File root = new File(testProperties.getFileToTestDirectoryPath());
	    File[] files = root.listFiles();
	    org.junit.Assert.assertTrue("There '"+testProperties.getFileToTestDirectoryPath()+"'"+" is empty, add some xml,xades and pdf files to pass this test.",files!=null && files.length>0);
	    SignedDocumentsContainer container = new DetachedXadesObject(signatureId);
        // Every directory entry becomes a source, subdirectories included.
        container.setSourceDocuments(Arrays.asList(files));

        File file = new File(testProperties.getRootDirectory()+testProperties.getSignercertFile());
        try (FileInputStream in = new FileInputStream(file)) {
            container.setSignercert((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        // The hash is signed with the test key, whose certificate is the signer certificate. The
        // assertions only check that the outputs are non-null.
        String hash = container.getBase64HashTBS(SignaturePolicies.getInstance().getSignaturePolicy("a.b.c.0"));
        // The key is read with the same password used to open the store.
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(testProperties.getRootDirectory()+testProperties.getP12File())) {
            p12.load(in, testProperties.getP12Password().toCharArray());
        }
        // Uses the key under the first alias returned by aliases().
        container.finalizeDocument(SignCipher.signHash(hash, (PrivateKey) p12.getKey(p12.aliases().nextElement(), testProperties.getP12Password().toCharArray())));
        org.junit.Assert.assertTrue(container.getSignature()!=null);
        org.junit.Assert.assertTrue(container.getEndDocument()!=null);
        org.junit.Assert.assertTrue(container.getSignature()!=null);
        org.junit.Assert.assertTrue(container.getSignercert()!=null);


	}

	/** Several documents given by bare file names, in the working folder: the archive goes beside them. */
	@Test
	public void testRelativeNames() throws Exception {
		// Bare names resolve against the working directory, and each file's content is its own
		// name.
		File[] files = {new File("linsign-a.txt"), new File("linsign-b.txt")};
		File zip = new File("signed_archive.zip");
		try {
			SignedDocumentsContainer container = new DetachedXadesSHA256Object();
			for (File file : files) {
				Files.write(file.toPath(), file.getName().getBytes());
				container.addSourceDocument(file);
			}
			// The returned archive must equal signed_archive.zip resolved against the working
			// directory, the same folder as the sources.
			org.junit.Assert.assertEquals(zip.getAbsoluteFile(), ContainerSigner.sign(container, "web1"));
		} finally {
			for (File file : files)
				file.delete();
			zip.delete();
		}
	}
}
