/*
 * Embeds an enveloped XMLDSig signature into the first source XML document in two calls on the
 * same object. computeSignature parses that file into documentSignature and appends a ds:Signature
 * as the last child of its root element. Through the enveloped transform, that signature covers
 * the whole document except itself. The signature is made with a key pair from
 * SignCipher.getDummyRSAkeyPair, and the method returns the bytes that SignCipher.decryptSignature
 * derives from it. computeFinalizeDocument must run afterwards: it places the supplied base64
 * value in the new ds:SignatureValue and writes the document to endDocument. Only the first entry
 * of sourceDocuments is used.
 */
package org.galtabex.linsign.server.entities.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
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

import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.archive.ArchiveFile;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * File protection with EnvelopedXmlDsig ds:Signature signature.
 */
public class EnvelopedXmlDsigObject extends SignedDocumentsContainer {
	
	public EnvelopedXmlDsigObject(String id){
		super(id);
	}

	public EnvelopedXmlDsigObject(){
		super();
	}
	
	/**
	 * Parsed source document that carries the appended signature; it is set by computeSignature
	 * and read by computeFinalizeDocument.
	 */
	private Document documentSignature;
	
	@Override
	protected byte[] computeSignature(SignaturePolicy signaturePolicy) throws ComputeSignatureException {
		File outputFile = null;

		try {

			
			// The provider class comes from the jsr105Provider system property and is loaded by
			// reflection; a missing class fails here.
			String jsr105Provider = System.getProperty
			  ("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					(Provider)
					      Class.forName(jsr105Provider).newInstance());

			// An empty URI selects the whole containing document, and the enveloped transform
			// strips this ds:Signature before digesting, so adding the signature does not change
			// the digest.
			DigestMethod dm = fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1",
			         null);
			        Reference ref = fac.newReference
			         ("", 
			          dm, 
			          Collections.singletonList
			           (fac.newTransform
			            (Transform.ENVELOPED,
			             (TransformParameterSpec) null)), 
			             null, 
			             null);
			        
					// Create the SignedInfo.
					SignedInfo si = fac.newSignedInfo(
							fac.newCanonicalizationMethod(
									CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
									    (C14NMethodParameterSpec) null), 
							    fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), 
							    Collections.singletonList(ref));
					
					// Any failure from here to the end, including file or parse errors, is
					// rethrown as ComputeSignatureException.
					KeyPair dummyKeyPair = SignCipher.getDummyRSAkeyPair();
					
					// Create a KeyInfo holding the signer certificate and its issuer/serial
					KeyInfoFactory kif = fac.getKeyInfoFactory();

					// A null inherited certificate fails on the next line and is wrapped like any
					// other error.
					X509Certificate cert = signercert;
					List<Object> listCert = new ArrayList<Object>(Collections.singletonList(cert));
					// The issuer name here is the principal's toString() form.
					listCert.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().toString(), cert.getSerialNumber()));
					
					KeyInfo ki = kif.newKeyInfo
						(Collections.singletonList(kif.newX509Data(listCert)));
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					// Keep external entities and DTDs out of the parsed document
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				    DocumentBuilder db = dbf.newDocumentBuilder();
					// try-with-resources closes the input before signing begins.
					try (FileInputStream fis = new FileInputStream(sourceDocuments.get(0))) {
						documentSignature = db.parse(fis);
					}
					
					// Passing the root element as parent appends ds:Signature as its last child,
					// inside the signed document itself.
					DOMSignContext dsc = new DOMSignContext
					   (dummyKeyPair.getPrivate(), documentSignature.getDocumentElement());
					
					// Unlike the XAdES containers, this signature has no ds:Object and no Id
					// attributes.
					XMLSignature signature = fac.newXMLSignature(si, ki);
					signature.sign(dsc);
					
					// The inherited signature field holds the locally made value until
					// computeFinalizeDocument replaces it.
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

			
			// Takes the last SignatureValue in document order, which belongs to the signature
			// appended at the end of the root; any signature already in the source comes earlier.
			// Without a prior computeSignature call, the null field ends as
			// FinalizeDocumentException.
			NodeList nodes = documentSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
			nodes.item(nodes.getLength()-1).getFirstChild().setNodeValue(signatureValue); 

			os = new FileOutputStream(endDocument);

			// A default Transformer writes the DOM to the file without indentation.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(documentSignature), new StreamResult(os));
		}

		 catch (Exception e) { throw new FinalizeDocumentException(e); }
		finally { 
			// A close error is ignored, and endDocument is returned anyway.
			if(os!=null) try {os.close();} catch (IOException e) {}
			}
		return endDocument;
	}
	
}
