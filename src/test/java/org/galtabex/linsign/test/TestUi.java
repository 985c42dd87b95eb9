/*
 * Drives one complete signing process through UiService in a fixed order: start a process for a
 * policy, upload the test documents, read certificates from a PKCS#12 file, send one certificate,
 * fetch the hashes to be signed, sign them, finalize, and clean up. The processId returned by
 * initSignatureProcess ties every later call to the same process. Paths and the password come from
 * the injected test properties.
 */
package org.galtabex.linsign.test;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.ui.UiService;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.springframework.beans.factory.annotation.Autowired;

public class TestUi extends AbstractLinSignTestClass
{
	@Autowired
	private AbstractLinSignTestClassProperties testProperties;

	@Autowired
    private UiService uiService;

	/**
	 * The inherited setup is overridden with an empty body.
	 */
	@Override
	@Before
	public void setup()
	{
	}
	
	@Test
	public void testUserUi() throws Exception
	{
        // Etape 1: select a signature policy
		// Takes whichever policy the set yields first; throws NoSuchElementException if none is
		// available.
		final String policyOid =
				SignaturePolicies.getInstance().getAvailableSignaturePolicyOID().iterator().next();
        String processId = this.uiService.initSignatureProcess(policyOid);
        
        // Étape 2: select documents of the signature        
        final String documentsDirectory = this.testProperties.getFileToTestDirectoryPath();
        final String rootDirectory = this.testProperties.getRootDirectory();
        
        // listFiles returns null when the path is not a readable directory. The assertion below
        // therefore covers both a null result and an empty one.
        File[] files = new File(documentsDirectory).listFiles();

        Assert.assertTrue("There '" + documentsDirectory +"'" +
				" is empty, add some xml,xades and pdf files to pass this test.",
        		(files != null) && (files.length > 0));

        // Every entry that listFiles returns is sent, including any subdirectories.
        this.uiService.sendDocuments(processId, Arrays.asList(files), true);


        // Étape 5: Get certicate for signature
		String password = this.testProperties.getP12Password();
		// The two property values are joined by plain string concatenation with no separator
		// added, so the properties themselves must provide one.
		File p12File = new File(rootDirectory+
			this.testProperties.getP12File());

		List<KeyStoreEntry> entries = this.uiService.getCertificates(
				KeystoreType.PKCS12, p12File.toString(), password, 
				null);

		// Index 0 takes the first key store entry, and get throws IndexOutOfBoundsException if the
		// file yields none. Element 0 of its chain is the certificate that gets sent.
		int selectedCertificate = 0;
		X509Certificate certificate = (X509Certificate) entries.get(
				selectedCertificate).getCertificateChain()[0];
		final String certificateAlias = entries.get(selectedCertificate).getAlias();
        // The certificate travels as its DER encoding from getEncoded.
        this.uiService.sendCertificate(processId, certificate.getEncoded());

        // Étape 6: Signature calculation
        final Map<String, String> base64HashTBSs = 
        		this.uiService.getAllBase64HashTBS(processId);        
        // Signing uses the same key store, password and alias as the certificate sent earlier, so
        // the signatures match that certificate.
        Map signatureOnHashes = this.uiService.sign(
        		base64HashTBSs, KeystoreType.PKCS12, 
        		p12File.toString(), certificateAlias, password);

        // Étape 7: Signatures are finalized and documents to be downloaded
        this.uiService.finalizeDocument(processId, signatureOnHashes);

        
        // Cleaning
        this.uiService.cleanSignatureProcess(processId, true);
	}
}
