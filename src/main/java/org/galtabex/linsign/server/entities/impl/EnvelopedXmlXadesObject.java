/*
 * Embeds an enveloped XAdES signature into the first source XML document, in two calls on the same
 * object. computeSignature parses the file into documentSignature and signs two references: the
 * whole document through the enveloped transform, and the XAdES SignedProperties carried in a
 * ds:Object. It appends the resulting ds:Signature to the root element, signed with a key pair
 * from SignCipher.getDummyRSAkeyPair, and returns the bytes SignCipher.decryptSignature derives
 * from that value. computeFinalizeDocument then puts the supplied base64 signature value in place
 * and writes the document to endDocument.
 */
package org.galtabex.linsign.server.entities.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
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
import javax.xml.parsers.DocumentBuilder;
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
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * File protection with EnvelopedXml-XAdES ds:Signature signature.
 */
public class EnvelopedXmlXadesObject extends SignedDocumentsContainer {
	
	public EnvelopedXmlXadesObject(String id){
		super(id);
	}

	public EnvelopedXmlXadesObject(){
		super();
	}
	
	/**
	 * Parsed source document that carries the appended signature, shared by both methods; it is
	 * null until computeSignature has run.
	 */
	private Document documentSignature;
	
	@Override
	protected byte[] computeSignature(SignaturePolicy signaturePolicy) throws ComputeSignatureException {
		// Prefix for the Ids S0, S0-SIG and S0-XAD, and for the S0-SignedProperties reference
		// target.
		String referenceId="S0";
		File outputFile = null;

		try {
			String digestUrl = "http://www.w3.org/2000/09/xmldsig#sha1";
			String keyAlgorithm;
			String signatureAlgorithm;
			X509Certificate cert = getSignercert();

			keyAlgorithm = cert.getPublicKey().getAlgorithm();
			// Only RSA keys pass; for example, an EC certificate raises KeyException, which is
			// wrapped as ComputeSignatureException.
			if(! keyAlgorithm.equalsIgnoreCase("RSA") ){
				throw new KeyException("Invalid private key alorithm ("+keyAlgorithm+"). Must be RSA");
			}else {
				signatureAlgorithm= "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			}
		
				
			// The provider class comes from the jsr105Provider system property and is loaded by
			// reflection.
			String jsr105Provider = System.getProperty
					("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					(Provider)
					Class.forName(jsr105Provider).newInstance());


			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Keep external entities and DTDs out of the parsed document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Only the first source document is parsed; an empty list throws, and the failure is
			// wrapped like the rest.
			try (FileInputStream fis = new FileInputStream(sourceDocuments.get(0))) {
				documentSignature = db.parse(fis);
			}
			Element datasRoot = documentSignature.getDocumentElement();

			
			List<Reference> listReferences = new ArrayList<Reference>();

			// Empty URI plus the enveloped transform: the whole document is digested without this
			// ds:Signature.
			listReferences.add(fac.newReference
					("", 
					fac.newDigestMethod(digestUrl, null), 
					Collections.singletonList
					(fac.newTransform
							(Transform.ENVELOPED,
									(TransformParameterSpec) null)), 
							null, 
							null));
			
			List<Transform> transformList = Collections.singletonList(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
			// Resolves only if the ds:Object built below from the same referenceId contains an
			// element with Id S0-SignedProperties.
			Reference refSignedProp = fac.newReference( "#"+referenceId+"-SignedProperties", 
					fac.newDigestMethod(digestUrl, null),
					transformList, null, null);

			listReferences.add(refSignedProp);

			// Create the SignedInfo.
			SignedInfo si = fac.newSignedInfo
					(fac.newCanonicalizationMethod
							(CanonicalizationMethod.EXCLUSIVE,
									(C14NMethodParameterSpec) null), 
							fac.newSignatureMethod(signatureAlgorithm, null),
							listReferences);

			// Create a KeyInfo holding the signer certificate and its issuer/serial
			KeyInfoFactory kif = fac.getKeyInfoFactory();

			List<Object> listCert = new ArrayList<Object>(Collections.singletonList(cert));
			// X509Data holds the certificate and its issuer name in getName form with its serial
			// number.
			listCert.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
			
			KeyInfo ki = kif.newKeyInfo
					(Collections.singletonList(kif.newX509Data(listCert)));
	
			// The XAdES properties come from the policy properties and the signer certificate.
			XadesSetup xadesSetup = new XadesSetup(signaturePolicy.getProperties());
			SignedProperties signedPropertyObj = new SignedProperties(xadesSetup,referenceId,cert);
			QualifyingProperties qualiPropertyObj = new QualifyingProperties(referenceId,signedPropertyObj,null);
			
			// Converted from JAXB to a DOM node so it fits inside the ds:Object with Id S0-XAD.
			XMLObject xadesObject = fac.newXMLObject
					(Collections.singletonList(ConvertJaxbDom.jaxbToDom(qualiPropertyObj)), 
							referenceId+"-XAD", null, null);
			
			XMLSignature signature = fac.newXMLSignature(si,ki, Collections.singletonList(xadesObject), referenceId, referenceId+"-SIG");

			KeyPair dummyKeyPair = SignCipher.getDummyRSAkeyPair();

			// With the root element as parent, ds:Signature becomes the root's last child.
			DOMSignContext dsc = new DOMSignContext
					(dummyKeyPair.getPrivate(), datasRoot);
			// XMLDSig elements are written with the ds prefix, such as ds:SignatureValue.
			dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			dsc.setBaseURI(".");
			signature.sign(dsc);
			// The inherited signature field keeps the locally made value until
			// computeFinalizeDocument replaces it with the decoded final one.
			this.signature = signature.getSignatureValue().getValue();
			return SignCipher.decryptSignature(this.signature, dummyKeyPair.getPublic());

		} catch (Exception e) {
			throw new ComputeSignatureException(e);
		}
	}
	
	@Override
	public File computeFinalizeDocument(String signatureValue) throws FinalizeDocumentException {
		OutputStream os = null;
		try {
			// A preset endDocument is kept; otherwise ArchiveFile.getOutputName derives it from
			// the source file.
			if(endDocument==null){
				endDocument=ArchiveFile.getOutputName(sourceDocuments.get(0));	
			}
			signature=Base64Utils.decode(signatureValue);


			// The last SignatureValue in document order belongs to the signature just appended,
			// because it is the root's last child. If computeSignature never ran, the null field
			// ends as FinalizeDocumentException.
			NodeList nodes = documentSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
			nodes.item(nodes.getLength()-1).getFirstChild().setNodeValue(signatureValue); 

			os = new FileOutputStream(endDocument);

			// A default Transformer writes the DOM to the file without indentation.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(documentSignature), new StreamResult(os));
		}

		catch (Exception e) { throw new FinalizeDocumentException(e); }
		finally { 
			// A close failure is ignored, and endDocument is still returned.
			if(os!=null) try {os.close();} catch (IOException e) {}
		}
		
		return endDocument;
	}
	
}
