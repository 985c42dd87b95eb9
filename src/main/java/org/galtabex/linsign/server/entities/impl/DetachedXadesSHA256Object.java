/*
 * Creates a detached XAdES signature over every source document, using SHA-256 digests and
 * rsa-sha256, in two steps around an external RSA signer. computeSignature builds the SignedInfo
 * with a reference to the SignedProperties fragment plus one per file and signs it into
 * documentSignature with a dummy RSA key pair. It returns what SignCipher.decryptSignature
 * recovers from that placeholder value. computeFinalizeDocument writes the externally produced
 * base64 value into the SignatureValue text, serializes the DOM and archives it with the files.
 * documentSignature ties the two calls together, so finalizing requires a preceding
 * computeSignature on the same instance.
 */
package org.galtabex.linsign.server.entities.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galtabex.jaxbxades.jaxb.ConvertJaxbDom;
import org.galtabex.jaxbxades.utils.XadesSetup;
import org.galtabex.jaxbxades.xades.QualifyingProperties;
import org.galtabex.jaxbxades.xades.SignedProperties;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.archive.ArchiveFile;
import org.galtabex.linsign.utils.archive.ArchiveOutputStream;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.encode.HashUtils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DetachedXadesSHA256Object extends SignedDocumentsContainer {

	/**
	 * The DOM holding the signature; it is null until computeSignature runs.
	 */
	private Document documentSignature;

	public DetachedXadesSHA256Object(String id) {
		super(id);
	}

	public DetachedXadesSHA256Object() {
		super();
	}

	@Override
	protected byte[] computeSignature(SignaturePolicy policy)
			throws ComputeSignatureException {
		// The reference URI, the object id and the SignatureValue id are all built from this
		// prefix, giving S0-SignedProperties, S0-XAD and S0-SIG.
		String signatureId = "S0";

		try {
			URI relativeURI;
			// Relative references are anchored at the first document's parent directory, or at the
			// working directory if it has none.
			if (sourceDocuments.get(0).getParentFile() != null)
				relativeURI = sourceDocuments.get(0).getParentFile().toURI();
			else
				relativeURI = new File(".").toURI();

			// Used for the per-file references; the SignedProperties reference repeats the same
			// SHA-256 URI literally.
			String digestUri = "http://www.w3.org/2001/04/xmlenc#sha256";

			String pkAlgo = getSignercert().getPublicKey().getAlgorithm();
			// The certificate key must be RSA, as the rsa-sha256 signature method requires.
			if (!pkAlgo.equalsIgnoreCase("RSA")) {
				throw new KeyException("Invalid private key alorithm (" + pkAlgo
						+ "). Must be RSA");
			}

			// The jsr105Provider system property selects the XML-DSig provider class. Failing to
			// load or instantiate it becomes ComputeSignatureException.
			String providerName = System.getProperty("jsr105Provider",
					"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					(Provider) Class.forName(providerName).newInstance());
			SignatureMethod method = fac
					.newSignatureMethod(
							"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
							null);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			documentSignature = dbf.newDocumentBuilder().newDocument();

			// Order matters: the SignedProperties reference comes first, then one reference per
			// file in list order.
			List<Reference> referenceList = new ArrayList<Reference>();

			// SignedProperties reference (xades)
			Reference reference = fac
					.newReference(
							"#" + signatureId + "-SignedProperties",
							fac.newDigestMethod(
									"http://www.w3.org/2001/04/xmlenc#sha256",
									null),
							Collections.singletonList(fac
									.newTransform(
											CanonicalizationMethod.EXCLUSIVE,
											(TransformParameterSpec) null)),
							null, null);
			referenceList.add(reference);

			// Inject all source documents
			for (File sourceDocument : sourceDocuments) {
				// The SHA-256 digest from HashUtils is supplied precomputed. The URI is relative
				// to relativeURI: with first file /srv/x/a.xml, the file /srv/x/d/c.xml becomes
				// d/c.xml. A path outside /srv/x/ stays absolute.
				Reference refDoc = fac
						.newReference(
								relativeURI.relativize(sourceDocument.toURI())
										.toString(),
								fac
										.newDigestMethod(
												digestUri,
												null),
								null,
								null,
								null,
								HashUtils
										.hashSha256(sourceDocument));
				referenceList.add(refDoc);
			}
			SignedInfo sinf = fac.newSignedInfo(fac.newCanonicalizationMethod(
					CanonicalizationMethod.EXCLUSIVE,
					(C14NMethodParameterSpec) null), method, referenceList);

			KeyInfoFactory kif = fac.getKeyInfoFactory();
			X509Certificate cert = getSignercert();

			List<X509Certificate> x509content = Collections
					.singletonList(cert);
			List<Object> x509contentX509Data = new ArrayList<Object>(
					x509content);
			// The key info lists the certificate and also its issuer DN and serial number.
			x509contentX509Data.add(kif.newX509IssuerSerial(cert
					.getIssuerX500Principal().getName(), cert.getSerialNumber()));

			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif
					.newX509Data(x509contentX509Data)));

			// Create XadesSetup
			XadesSetup setup = new XadesSetup(policy.getProperties());
			// The container's signingTime is recorded in the signed properties.
			SignedProperties signedProperties = new SignedProperties(setup,
					signatureId, cert, signingTime);

			// Wrap everything up into a jaxb object
			QualifyingProperties qualProps = new QualifyingProperties(
					signatureId, signedProperties, null);
			XMLStructure jaxbDocument = ConvertJaxbDom.jaxbToDom(qualProps);
			List<XMLStructure> objects = new ArrayList<XMLStructure>();
			objects.add(jaxbDocument);
			XMLObject xadesObject = fac
					.newXMLObject(objects, signatureId + "-XAD", null, null);

			// Generate the signature
			XMLSignature signature = fac.newXMLSignature(sinf, ki,
					Collections.singletonList(xadesObject), signatureId,
					signatureId + "-SIG");

			// Sign the data using the dummy keypair
			KeyPair dummyKeyPair = SignCipher.getDummyRSAkeyPair();

			DOMSignContext dsc = new DOMSignContext(dummyKeyPair.getPrivate(),
					documentSignature);
			dsc.putNamespacePrefix(javax.xml.crypto.dsig.XMLSignature.XMLNS,
					"ds");
			// The base URI is set to relativeURI so the relative reference URIs resolve against
			// the directory they were built from.
			dsc.setBaseURI(relativeURI.toString());

			signature.sign(dsc);

			// The value produced with the dummy private key is stored in the signature field;
			// decrypting it with the matching public key yields the bytes returned to the caller.
			this.signature = signature.getSignatureValue().getValue();

			return SignCipher.decryptSignature(this.signature,
					dummyKeyPair.getPublic());

		} catch (Exception e) {
			throw new ComputeSignatureException(e);
		}
	}

	@Override
	public File computeFinalizeDocument(String b64Signature)
			throws FinalizeDocumentException {
		OutputStream outputStream = null;
		ArchiveOutputStream archiveOutputStream = null;
		try {
			// Unless endDocument was already set, one document gives a zip name from ArchiveFile,
			// and several give signed_archive.zip in the first document's absolute directory; for
			// example, /srv/x/a.xml and /srv/x/b.xml give /srv/x/signed_archive.zip.
			if (endDocument == null) {
				if (sourceDocuments.size() == 1) {
					endDocument = ArchiveFile.getOutputNameWithZipExtension(sourceDocuments.get(0));
				} else {
					endDocument = new File(sourceDocuments.get(0)
							.getAbsoluteFile().getParentFile().toString()
							+ File.separator
							+ "signed_archive.zip");
				}
			}
			// The decoded bytes go to the signature field, while the DOM receives the base64 text
			// unchanged.
			signature = Base64Utils.decode(b64Signature);

			// create the signature value
			NodeList l = documentSignature.getElementsByTagNameNS(
					javax.xml.crypto.dsig.XMLSignature.XMLNS, "SignatureValue");
			// Only the last SignatureValue element found in document order is updated. A null
			// documentSignature or a missing element surfaces as FinalizeDocumentException.
			l.item(l.getLength() - 1).getFirstChild().setNodeValue(b64Signature);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.transform(new DOMSource(documentSignature),
					new StreamResult(baos));
			// This serialized signature XML is what ArchiveOutputStream receives alongside the
			// source files.
			byte[] signatureContent = baos.toByteArray();

			outputStream = new FileOutputStream(endDocument);
			archiveOutputStream = new ArchiveOutputStream(outputStream,
					signatureContent, sourceDocuments);
			archiveOutputStream.writeAll();
			return endDocument;
		} catch (Exception e) {
			throw new FinalizeDocumentException(e);
		} finally {
			// The archive stream closes before the underlying file stream, and any IOException
			// from closing is dropped.
			try {
				if (archiveOutputStream != null)
					archiveOutputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {}

		}
	}
}
