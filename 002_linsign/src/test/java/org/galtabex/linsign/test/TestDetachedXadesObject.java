package org.galtabex.linsign.test;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.server.entities.impl.DetachedXadesObject;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.springframework.beans.factory.annotation.Autowired;

public class TestDetachedXadesObject extends AbstractLinSignTestClass {

	@Autowired
	private AbstractLinSignTestClassProperties testProperties;


	/**
	 * The empty override means no fixture XML is loaded and no directory cleanup runs before the
	 * test. tearDown still runs afterwards.
	 */
	@Override
	@Before
	public void setup() {
	}




	@Test
	public void testSignatureinstance()  throws Exception {
	String signatureId = "12";

	    File root = new File(testProperties.getFileToTestDirectoryPath());
	    File[] files = root.listFiles();
	    org.junit.Assert.assertTrue("There '"+testProperties.getFileToTestDirectoryPath()+"'"+" is empty, add some xml,xades and pdf files to pass this test.",files!=null && files.length>0);
	    // The container is built directly, without the DAO or the services.
	    SignedDocumentsContainer signatureInstance = new DetachedXadesObject(signatureId);
        // All directory entries are used as sources, including subdirectories.
        signatureInstance.setSourceDocuments(Arrays.asList(files));

        // The certificate path is the root directory, which ends with a separator, followed by the
        // configured file name.
        File file = new File(testProperties.getRootDirectory()+testProperties.getSignercertFile());
        signatureInstance.setSignercert((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(file)));
        // The returned hashes are not used here. The call runs before finalizeDocument.
        signatureInstance.getBase64HashTBS(SignaturePolicies.getInstance().getSignaturePolicy("a.b.c.0"));
        // A fixed string is passed as the signature value. The assertions only check that the
        // outputs are non-null.
        signatureInstance.finalizeDocument("aaaaaaaaaaaaaa");
        org.junit.Assert.assertTrue(signatureInstance.getSignature()!=null);
        org.junit.Assert.assertTrue(signatureInstance.getEndDocument()!=null);
        org.junit.Assert.assertTrue(signatureInstance.getSignature()!=null);
        org.junit.Assert.assertTrue(signatureInstance.getSignercert()!=null);


	}
}
