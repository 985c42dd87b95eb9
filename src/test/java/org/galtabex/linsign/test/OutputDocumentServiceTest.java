/*
 * Runs two end-to-end checks of OutputDocumentService on the SignatureInstance loaded from this
 * class's XML fixture. testGetSignedInfos fills the fixture's first container with the regular
 * files of the test directory, leaves the DAO holding only that instance and asks for the signed
 * infos. testFinalizeEndDocument drives the whole exchange through UiService in a fixed order:
 * send documents, send certificate, fetch hashes, sign with the PKCS12 key and finalize. It then
 * cleans the process up. Both tests need a non-empty test directory, and the second also needs the
 * PKCS12 file and password named in the injected test properties.
 */
package org.galtabex.linsign.test;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.ui.UiService;
import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.exceptions.CreateSignedDocumentContainerException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.exceptions.KeystoreAccessException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.exceptions.SignatureException;
import org.galtabex.linsign.server.entities.SignatureInstance;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.server.services.OutputDocumentService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Test for OutputDocumentService
 *
 */
public class OutputDocumentServiceTest extends AbstractLinSignTestClass {
    /**
     * Injected beans: the service under test, the client-side service used to run the signing
     * steps, and the bean giving the test file locations and the PKCS12 password.
     */
    @Autowired
    private OutputDocumentService outputDocumentService;
    @Autowired
    private UiService uiService;
    @Autowired
    private AbstractLinSignTestClassProperties testProperties;

    /**
     * initialise object to be sent to the server if neded
     *
     * {@inheritDoc}
     *
     * @see org.galtabex.linsign.test.AbstractLinSignTestClass#setup()
     */
    @Override
    @Before
    public void setup() {
        // Only delegates, so the inherited setup still empties the DAO path and adds the fixture
        // to the DAO.
        super.setup();
    }

    /**
     * Test the getSignedInfos method
     *
     * @throws ObjectNotFoundException
     */
    @Test
    public void testGetSignedInfos() throws ObjectNotFoundException {
        if (this.objectFromFlat instanceof SignatureInstance) {
            File root = new File(testProperties.getFileToTestDirectoryPath());
            File[] files = root.listFiles();

            // For a fixture "/x/test-classes/ctx.xml" and a directory setting "/docs", the path is
            // "/x/test-classes/docs"; the test fails here if that directory is missing or empty.
            org.junit.Assert.assertTrue("There '" + testProperties.getFileToTestDirectoryPath() + "'"
                                        + " is empty, add some xml,xades and pdf files to pass this test.",
                    files != null && files.length > 0);
            SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;

            if (files != null && files.length > 0) {
                // add sources documents from selected file
                SignedDocumentsContainer container = signatureInstance.getSignedDocumentsContainers().iterator().next();
                // Only regular files are kept as sources; subdirectories of the test directory are
                // skipped.
                List<File> sources = new ArrayList<File>(5);
                for (File file : files) {
                    if (file.isFile()) {
                        sources.add(file);
                    }
                }

                container.setSourceDocuments(sources);
            }

            // The inherited setup has already added this same object, so the list is cleared first
            // so the DAO holds one entry for it instead of two.
            this.signatureInstanceDAO.getCollectionSignatureInstance().clear();
            this.signatureInstanceDAO.getCollectionSignatureInstance().add(signatureInstance);

        }
        SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;
        Map<String, File> infos = null;

        try {
            // The id comes from the fixture, so the lookup finds the instance that was just
            // re-registered above.
            infos = outputDocumentService.getSignedInfos(signatureInstance.getId());
        } catch (ComputeSignatureException e1) {
            org.junit.Assert.assertTrue(false);
            e1.printStackTrace();
        } catch (CorruptedFileException e) {
            org.junit.Assert.assertTrue(false);
            e.printStackTrace();
        }

        // The returned map must map the key "200" to a non-null file.
        org.junit.Assert.assertTrue(infos.containsKey("200") && infos.get("200") != null);
    }

    /**
     * Test the finalizeEndDocument method
     */
    @Test
    public void testFinalizeEndDocument() {
        org.junit.Assert.assertTrue(this.objectFromFlat != null && this.objectFromFlat instanceof SignatureInstance);

        SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;
        String signatureId = signatureInstance.getId();
        // The path passed to uiService.sendDocuments; unlike testGetSignedInfos, all directory
        // entries are sent, including subdirectories.
        String filesToSignedDirectoryPath = testProperties.getFileToTestDirectoryPath();
        String workingDir = testProperties.getRootDirectory();
        File root = new File(filesToSignedDirectoryPath);
        File[] files = root.listFiles();

        org.junit.Assert.assertTrue("There '" + filesToSignedDirectoryPath + "'"
                                    + " is empty, add some xml,xades and pdf files to pass this test.",
                files != null && files.length > 0);

        String p12Password = testProperties.getP12Password();
        // getRootDirectory keeps its trailing separator: "/x/test-classes/ctx.xml" minus "ctx.xml"
        // gives "/x/test-classes/", so the configured name is appended directly.
        File p12File = new File(workingDir + testProperties.getP12File());

        try {
            uiService.sendDocuments(signatureId, Arrays.asList(files), true);

            final List<KeyStoreEntry> entries = uiService.getCertificates(KeystoreType.PKCS12,
                    p12File.toString(), p12Password, null);
            // The first keystore entry is used, so the PKCS12 file's key must be the first alias
            // returned.
            int index = 0;

            // The certificate sent to the server comes from the fixture's first container, not
            // from the keystore entries read above.
            X509Certificate signercert = signatureInstance.getSignedDocumentsContainers().iterator().
                    next().getSignercert();
            String p12Alias = entries.get(index).getAlias();

            uiService.sendCertificate(signatureId, signercert.getEncoded());

            Map<String, String> hashs = uiService.getAllBase64HashTBS(signatureId);

            // The hash map returned for this signature id is signed with the key under the chosen
            // alias, and the resulting map goes unchanged to finalizeEndDocument.
            Map<String, String> signatures = uiService.sign(hashs, KeystoreType.PKCS12,
                    p12File.toString(), p12Alias, p12Password);

            outputDocumentService.finalizeEndDocument(signatureId, signatures);
        } catch (ObjectNotFoundException
                | SignatureException
                | CertificateEncodingException e1) {

            org.junit.Assert.assertTrue(false);
        } catch (GeneralSecurityException
                | BadKeyTypeException
                | CreateSignedDocumentContainerException
                | ComputeSignatureException
                | FinalizeDocumentException
                | IOException
                | KeystoreAccessException
                | CheckSignerKeyException e) {
            org.junit.Assert.assertTrue(false);
        } catch (CorruptedFileException e) {
            org.junit.Assert.assertTrue(false);
            e.printStackTrace();
        }

        // Reached only if no exception was caught, since each catch fails the test by throwing an
        // AssertionError first.
        uiService.cleanSignatureProcess(signatureId, true);
    }
}
