package org.galtabex.linsign.server.entities.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.utils.archive.XadesZipArchiveManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

/**
 * Each container signs a test document with web1's key; the output is read back and its
 * signature checked.
 */
public class SignedDocumentsContainersTest {

	@BeforeClass
	public static void bc() {
		Security.addProvider(new BouncyCastleProvider());
	}

	@Test
	public void pdf() throws Exception {
		assertPdfSigned(ContainerSigner.sign(new PdfObject("1"), "doc.pdf", "web1"));
	}

	@Test
	public void pdfA1() throws Exception {
		assertPdfSigned(ContainerSigner.sign(new PdfA1Object("1"), "doc.pdf", "web1"));
	}

	@Test
	public void pdfMultipleSign() throws Exception {
		assertPdfSigned(ContainerSigner.sign(new PdfMultipleSignObject("1"), "doc.pdf", "web1"));
	}

	@Test
	public void cms() throws Exception {
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(ContainerSigner.sign(new CmsObject("1"), "doc.txt", "web1").toPath()));
		SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(ContainerSigner.WEB1, "BC"));
		assertEquals("Test\n", new String((byte[]) cms.getSignedContent().getContent(), "UTF-8"));
	}

	@Test
	public void envelopedXmlDsig() throws Exception {
		assertXmlValid(ContainerSigner.sign(new EnvelopedXmlDsigObject("1"), "doc.xml", "web1"));
	}

	@Test
	public void envelopedXmlXades() throws Exception {
		assertXmlValid(ContainerSigner.sign(new EnvelopedXmlXadesObject("1"), "doc.xml", "web1"));
	}

	@Test
	public void envelopingXades() throws Exception {
		assertXmlValid(ContainerSigner.sign(new EnvelopingXadesObject("1"), "doc.txt", "web1"));
	}

	@Test
	public void detachedXades() throws Exception {
		assertXmlValid(extract(ContainerSigner.sign(new DetachedXadesObject("1"), "doc.txt", "web1"), "signature.xml"));
	}

	@Test
	public void detachedXadesSha256() throws Exception {
		assertXmlValid(extract(ContainerSigner.sign(new DetachedXadesSHA256Object("1"), "doc.txt", "web1"), "signature.xml"));
	}

	@Test
	public void detachedXadesWithoutZip() throws Exception {
		assertXmlValid(ContainerSigner.sign(new DetachedXadesWithoutZipObject("1"), "doc.txt", "web1"));
	}

	@Test
	public void odf() throws Exception {
		File signatures = extract(ContainerSigner.sign(new OdfObject("1"), "doc.odt", "web1"), "META-INF/documentsignatures.xml");
		assertXmlValid(signatures, signatures.getParentFile().getParentFile());
	}

	@Test(expected = CheckSignerKeyException.class)
	public void otherKeyRefused() throws Exception {
		ContainerSigner.sign(new DetachedXadesObject("1"), "doc.txt", "other");
	}

	private static void assertPdfSigned(File pdf) throws Exception {
		AcroFields fields = new PdfReader(pdf.getPath()).getAcroFields();
		String name = (String) fields.getSignatureNames().get(0);
		assertTrue(fields.signatureCoversWholeDocument(name));
		assertTrue(fields.verifySignature(name).verify());
	}

	private static File extract(File archive, String signatureFile) throws Exception {
		File folder = new File(archive.getPath() + "_x");
		XadesZipArchiveManager.extract(archive, folder);
		return new File(folder, signatureFile);
	}

	/** JSR 105 validates every ds:Signature of the file, its references resolved beside it. */
	static void assertXmlValid(File xml) throws Exception {
		assertXmlValid(xml, xml.getParentFile());
	}

	/** The same, references resolved from the folder. */
	static void assertXmlValid(File xml, File folder) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(xml);
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertTrue(signatures.getLength() > 0);
		for (int i = 0; i < signatures.getLength(); i++) {
			DOMValidateContext context = new DOMValidateContext(ContainerSigner.WEB1.getPublicKey(), signatures.item(i));
			context.setBaseURI(folder.toURI().toString());
			NodeList props = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
			for (int j = 0; j < props.getLength(); j++) {
				context.setIdAttributeNS((Element) props.item(j), null, "Id");
			}
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			assertTrue(xml + " validates", signature.validate(context));
		}
	}
}
