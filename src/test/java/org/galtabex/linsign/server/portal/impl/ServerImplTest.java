/*
 * Runs the whole signature process as a client would, through a UiServiceImpl wired to a new
 * ServerImpl and SignatureServiceImpl. A process is opened for a policy and the documents, or
 * their hashes, are sent. The signer certificate is uploaded, the hashes to sign are fetched and
 * signed with a PKCS#12 key, and the finalized files are retrieved. Each output is then checked by
 * kind: PDF through iText, .p7m through BouncyCastle CMS, and everything else through JSR 105
 * against the uploaded certificate. The certificate field is written by certifyAndSign and read by
 * every check, so a process must be signed before its outputs are validated.
 */
package org.galtabex.linsign.server.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.services.impl.SignatureServiceImpl;
import org.galtabex.linsign.client.ui.impl.UiServiceImpl;
import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;
import org.galtabex.linsign.utils.archive.XadesZipArchiveManager;
import org.galtabex.linsign.utils.encode.HashUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

/**
 * The signature process as a client runs it: UiServiceImpl over a new ServerImpl, the keys of
 * the test PKCS#12 files.
 */
public class ServerImplTest {

	private static final String[] POLICIES = {"a.b.c.0", "a.b.c.1", "a.b.c.2", "a.b.c.3", "1.2.3.4.5.6.1"};

	/**
	 * JUnit 4 builds a new instance for each test, so each test gets its own UiServiceImpl and
	 * ServerImpl and starts with no processes.
	 */
	private UiServiceImpl ui = new UiServiceImpl();

	/** The PKCS#12 file (and alias) whose certificate is sent and whose key signs. */
	private String signer = "web1";

	/**
	 * Stays null until certifyAndSign runs. It is the key used by the .p7m check and by
	 * assertXmlValid.
	 */
	private X509Certificate certificate;

	@BeforeClass
	public static void bc() {
		// Registers the provider once for the class. The "BC" name passed to
		// SignerInformation.verify relies on it.
		Security.addProvider(new BouncyCastleProvider());
	}

	public ServerImplTest() {
		ui.setServerInterface(new ServerImpl());
		ui.setSignatureService(new SignatureServiceImpl());
	}

	/** The documents of src/test/resources/files, copied to a new folder. */
	private static List<File> documents() throws Exception {
		// Each call uses a new folder, so Files.copy never finds an existing target and the copies
		// of one call do not clash with another's.
		File folder = Files.createTempDirectory("docs").toFile();
		List<File> documents = new ArrayList<File>();
		// The count of four is what signedProcess adds when sources are returned. The order
		// matters elsewhere: index 2 is note.txt, and report.odt comes last.
		for (String name : new String[] {"letter.pdf", "invoice.xml", "note.txt", "report.odt"}) {
			File copy = new File(folder, name);
			// new File(URI) accepts only file: URIs, so the resources must sit on the file system
			// rather than inside a jar.
			Files.copy(new File(ServerImplTest.class.getResource("/files/" + name).toURI()).toPath(), copy.toPath());
			documents.add(copy);
		}
		return documents;
	}

	private static String p12(String alias) throws Exception {
		return new File(ServerImplTest.class.getResource("/" + alias + ".p12").toURI()).getPath();
	}

	/** Signs the hashes of the process with the key of the PKCS#12 file, the certificate of the signer sent. */
	private Map<String, String> certifyAndSign(String id, String key) throws Exception {
		// The first entry of the signer's PKCS#12 supplies the certificate. The key that signs may
		// come from a different file.
		KeyStoreEntry entry = ui.getCertificates(KeystoreType.PKCS12, p12(signer), "password", null).get(0);
		certificate = (X509Certificate) entry.getCertificateChain()[0];
		// The certificate is uploaded before the hashes are requested, which is the same order
		// ContainerSigner follows.
		ui.sendCertificate(id, certificate.getEncoded());
		// The alias equals the file name. When key differs from signer, the uploaded certificate
		// and the signing key do not match.
		return ui.sign(ui.getAllBase64HashTBS(id), KeystoreType.PKCS12, p12(key), key, "password");
	}

	private String signedProcess(String policy, boolean sources) throws Exception {
		String id = ui.initSignatureProcess(policy);
		ui.sendDocuments(id, documents(), sources);
		Map<String, String> signatures = certifyAndSign(id, signer);
		ui.finalizeDocument(id, signatures);
		// Expects one finalized file per signature, plus the four source copies when sources is
		// true. For example, 4 signatures with sources give 4 + 4 = 8 files.
		assertEquals(signatures.size() + (sources ? 4 : 0), ui.getFinalizedDocument(id).size());
		return id;
	}

	@Test
	public void everyPolicySignsItsDocuments() throws Exception {
		assertPoliciesSign(POLICIES);
	}

	/** A 2048-bit key whose certificate its issuer signed with SHA256withRSA. */
	@Test
	public void largerKeyCertifiedWithSha256() throws Exception {
		// Only this instance's field changes, so other tests still sign with web1.
		signer = "web2";
		assertPoliciesSign("a.b.c.0", "a.b.c.1", "a.b.c.2");
	}

	private void assertPoliciesSign(String... policies) throws Exception {
		for (String policy : policies) {
			// Sources are not requested, so every file returned here is a signed output.
			String id = signedProcess(policy, false);
			for (File signed : ui.getFinalizedDocument(id)) {
				String name = signed.getName();
				if (name.endsWith(".pdf")) {
					AcroFields fields = new PdfReader(signed.getPath()).getAcroFields();
					// Only the first signature field of the PDF is verified.
					assertTrue(name, fields.verifySignature((String) fields.getSignatureNames().get(0)).verify());
				} else if (name.endsWith(".p7m")) {
					CMSSignedData cms = new CMSSignedData(Files.readAllBytes(signed.toPath()));
					// The first signer is checked against the uploaded certificate through the BC
					// provider registered in bc().
					assertTrue(name, ((SignerInformation) cms.getSignerInfos().getSigners().iterator().next()).verify(certificate, "BC"));
				} else if (name.endsWith(".zip")) {
					assertXmlValid(extract(signed, "signature.xml"), null);
				} else if (name.endsWith(".odt")) {
					File signatures = extract(signed, "META-INF/documentsignatures.xml");
					// The file sits at extract/META-INF/documentsignatures.xml, so its grandparent
					// is the extraction root, where the package paths it references are resolved.
					assertXmlValid(signatures, signatures.getParentFile().getParentFile());
				} else {
					// Any other output is validated as an XML signature file on its own, with
					// references resolved beside it.
					assertXmlValid(signed, null);
				}
			}
		}
	}

	private static File extract(File archive, String signatureFile) throws Exception {
		File folder = Files.createTempDirectory("extract").toFile();
		XadesZipArchiveManager.extract(archive, folder);
		return new File(folder, signatureFile);
	}

	/** JSR 105 validates each ds:Signature of the file; references are resolved from the folder, or beside the file. */
	private void assertXmlValid(File xml, File folder) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed, or getElementsByTagNameNS finds no ds:Signature.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(xml);
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertTrue(signatures.getLength() > 0);
		for (int i = 0; i < signatures.getLength(); i++) {
			DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatures.item(i));
			// Relative references in the signature resolve against this base URI.
			context.setBaseURI((folder == null ? xml.getParentFile() : folder).toURI().toString());
			NodeList props = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
			for (int j = 0; j < props.getLength(); j++) {
				// A parser without a schema does not know that Id is an ID attribute, so a "#..."
				// reference to the XAdES SignedProperties would not resolve until it is
				// registered.
				context.setIdAttributeNS((Element) props.item(j), null, "Id");
			}
			assertTrue(xml + " validates", XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		}
	}

	@Test
	public void unknownPolicyAndUnknownProcess() throws Exception {
		// A null policy must fail the same way as an unknown OID.
		for (String policy : new String[] {"9.9.9", null}) {
			try {
				ui.initSignatureProcess(policy);
				fail(policy + " found");
			} catch (PolicyNotFoundException e) {
				// expected
			}
		}
		try {
			ui.sendDocuments("no-such-process", documents(), false);
			fail("process found");
		} catch (ObjectNotFoundException e) {
			// The message must name the kind of object that was not found.
			assertTrue(e.getMessage().contains("SignatureInstance"));
		}
	}

	@Test(expected = CorruptedFileException.class)
	public void documentChangedAfterItsHashWasSent() throws Exception {
		String id = ui.initSignatureProcess("a.b.c.3");
		List<File> documents = documents();
		// Only the hashes are sent, mapped to their files. The third file, note.txt, is then
		// changed on disk, and the next request for hashes must detect the mismatch.
		ui.sendDocuments(id, HashUtils.hashSha1withBase64(documents), false);
		Files.write(documents.get(2).toPath(), "changed".getBytes());
		ui.getAllBase64HashTBS(id);
	}

	@Test(expected = CheckSignerKeyException.class)
	public void signatureOfAnotherKeyIsRefused() throws Exception {
		String id = ui.initSignatureProcess("a.b.c.3");
		ui.sendDocuments(id, documents(), false);
		// The web1 certificate is uploaded but the hashes are signed with the other key, so
		// finalizing must refuse the signatures.
		ui.finalizeDocument(id, certifyAndSign(id, "other"));
	}

	@Test
	public void sourcesRetrievedThenCleaned() throws Exception {
		String id = signedProcess("a.b.c.0", true);
		List<File> files = ui.getFinalizedDocument(id);
		// With sources returned, the list ends with report.odt, the last of the four documents.
		assertEquals("report.odt", files.get(files.size() - 1).getName());
		// Passing true must delete every file returned above and drop the process, so a later
		// lookup throws ObjectNotFoundException.
		ui.cleanSignatureProcess(id, true);
		for (File file : files) {
			assertFalse(file + " left", file.exists());
		}
		try {
			ui.getFinalizedDocument(id);
			fail("process kept");
		} catch (ObjectNotFoundException e) {
			// expected
		}
	}
}
