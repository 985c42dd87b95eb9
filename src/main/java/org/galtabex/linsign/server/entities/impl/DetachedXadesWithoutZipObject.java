/*
 * Builds a detached XAdES signature over one or more files, kept as its own XML document rather
 * than inside a zip archive, in two calls on the same object. computeSignature references every
 * file in sourceDocuments by a path relative to the first file's folder. It adds the XAdES
 * qualifying properties in a ds:Object and signs the whole ds:Signature into the documentSignature
 * field with a key pair from SignCipher.getDummyRSAkeyPair. It returns the bytes that
 * SignCipher.decryptSignature derives from that value. computeFinalizeDocument must follow: it
 * writes the supplied base64 signature value into the ds:SignatureValue text of that same DOM and
 * saves the DOM to endDocument.
 */
package org.galtabex.linsign.server.entities.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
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
import org.galtabex.linsign.utils.encode.HashUtils;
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
import org.w3c.dom.NodeList;

/**
 * File protection with Detached-XAdES ds:Object signature.
 * 
 * This class do not use zip format.
 */
public class DetachedXadesWithoutZipObject extends SignedDocumentsContainer {
	
	
	public DetachedXadesWithoutZipObject(String id){
		super(id);
	}

	public DetachedXadesWithoutZipObject(){
		super();
	}
	
	
	/**
	 * DOM created by computeSignature and later edited and written by computeFinalizeDocument; it
	 * is null until computeSignature has run.
	 */
	private Document documentSignature;
	
	/**
	 * Method compute signature.
	 * 
	 * Basically, it does :
	 * <ul>
	 * <li>Check algorithm and prepare signature tools</li>
	 * <li>Iterate on all files and make all references</li>
	 * <li>Now we put all of this things into an AdES qualifying property, 
	 * embedded into a ds:Object of the signature.</li>
	 * <li>Create the signature with a blank template and a dummy key pair. </li>
	 * </ul>
	 * 
	 * @param signaturePolicy : {@link SignaturePolicy} signature parameters configuration
	 * @throws ComputeSignatureException
	 */
	@Override
	protected byte[] computeSignature(SignaturePolicy signaturePolicy) throws ComputeSignatureException {
		// Shared prefix for the Ids S0 (Signature), S0-SIG (SignatureValue), S0-XAD (Object) and
		// the S0-SignedProperties reference target.
		String referenceId="S0";
		File outputFile = null;

		try {
		    // Relative reference URIs are built against the first file's parent folder, or the
		    // working folder when that file has no parent; an empty sourceDocuments makes get(0)
		    // throw, which surfaces as ComputeSignatureException.
		    URI baseUri = (sourceDocuments.get(0).getParentFile() != null) ? sourceDocuments.get(0).getParentFile().toURI() : new File(".").toURI();
			// Only RSA signer keys pass; any other algorithm, such as EC, raises KeyException,
			// wrapped like every failure here in ComputeSignatureException.
			String keyAlgorithm = getSignercert().getPublicKey().getAlgorithm();
			if( ! keyAlgorithm.equalsIgnoreCase("RSA") )
				throw new KeyException("Invalid private key alorithm ("+keyAlgorithm+"). Must be RSA");

			String digestUrl = "http://www.w3.org/2000/09/xmldsig#sha1";
			String signMethodUrl = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			
			// The provider class can be swapped through the jsr105Provider system property; it is
			// loaded by reflection, so a missing class or one that is not a Provider fails here.
			String jsr105Provider = System.getProperty
			  ("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					(Provider)
					      Class.forName(jsr105Provider).newInstance());


			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// An empty, namespace-aware document: signing into it makes ds:Signature its document
			// element.
			documentSignature = db.newDocument();
			
			List<Reference> listReferences = new ArrayList<Reference>();
			
			// Exclusive canonicalization is applied to the SignedProperties before they are
			// digested.
			List<Transform> transformList = Collections.singletonList
			      (fac.newTransform
			        (CanonicalizationMethod.EXCLUSIVE,
			         (TransformParameterSpec) null));
			
			// A same-document reference that resolves only if the ds:Object built below from the
			// same referenceId contains an element with that Id, so referenceId must stay shared.
			Reference refSignedProp = fac.newReference( "#"+referenceId+"-SignedProperties", 
					fac.newDigestMethod(digestUrl, null),
					transformList, null, null);

			// The SignedProperties reference comes first in SignedInfo, then one reference per
			// file in sourceDocuments order.
			listReferences.add(refSignedProp);
			for(File file : sourceDocuments){
				// Example: base file:/data/in/ and file /data/in/a.pdf give the URI a.pdf; a file
				// outside the base folder keeps its full absolute URI, because URI.relativize
				// returns it unchanged.
				String uriPath = baseUri.relativize(file.toURI()).toString();
				// The digest value is passed in advance, so signing does not dereference the file
				// URI; no transforms apply to the file bytes.
				Reference reference = fac.newReference(uriPath, 
						fac.newDigestMethod(digestUrl, null), 
						null, 
						null, 
						null,
						HashUtils.hashSha1(file));
				listReferences.add(reference);
			}


			// Create the SignedInfo.
			SignedInfo si = fac.newSignedInfo
				(fac.newCanonicalizationMethod
				(CanonicalizationMethod.EXCLUSIVE,
				 (C14NMethodParameterSpec) null), 
				 fac.newSignatureMethod(signMethodUrl, null),
				 listReferences);

			// Create a KeyInfo holding the signer certificate and its issuer/serial
			KeyInfoFactory kif = fac.getKeyInfoFactory();

			X509Certificate cert = getSignercert();
			// X509Data carries both the certificate and its issuer name in getName (RFC 2253) form
			// with its serial number.
			List<Object> listCert = new ArrayList<Object>(Collections.singletonList(cert));
			
			listCert.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
			
			KeyInfo ki = kif.newKeyInfo
				(Collections.singletonList(kif.newX509Data(listCert)));

			// The XAdES SignedProperties are built from the policy properties and the signer
			// certificate, then wrapped in QualifyingProperties.
			XadesSetup xadesSetup = new XadesSetup(signaturePolicy.getProperties());
			SignedProperties signedPropertyObj = new SignedProperties(xadesSetup,referenceId,cert);
			QualifyingProperties qualiPropertyObj = new QualifyingProperties(referenceId,signedPropertyObj,null);
			
			// JAXB objects are turned into a DOM node so they can sit inside the ds:Object with Id
			// S0-XAD.
			XMLObject XadesObject = fac.newXMLObject
			(Collections.singletonList(ConvertJaxbDom.jaxbToDom(qualiPropertyObj)), 
					referenceId+"-XAD", null, null);
			
			// Create the XML signature with the XAdES object. 
			XMLSignature signature = fac.newXMLSignature(si,ki, Collections.singletonList(XadesObject), referenceId, referenceId+"-SIG");

			// Create a DOMSignContext and sign the document with
			// a dummy key pair. 
			KeyPair dummyKeyPair = SignCipher.getDummyRSAkeyPair();
			// The local key pair yields a complete signature; only its SignatureValue text is
			// replaced later by computeFinalizeDocument.
			DOMSignContext dsc = new DOMSignContext
				(dummyKeyPair.getPrivate(), documentSignature);
			// Serialises XMLDSig elements with the ds prefix, such as ds:SignedInfo.
			dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			// Same folder that was used for relativize, so relative file URIs resolve back to the
			// source files.
			dsc.setBaseURI(baseUri.toString());
			signature.sign(dsc);
			// The inherited signature field first holds the value made with the local key;
			// computeFinalizeDocument overwrites it with the decoded final value.
			this.signature = signature.getSignatureValue().getValue();
			// The returned bytes are what SignCipher.decryptSignature recovers from that value
			// with the matching public key.
			return SignCipher.decryptSignature(this.signature, dummyKeyPair.getPublic());

		} catch (Exception e) {
			throw new ComputeSignatureException(e);
		}
	}
	
	/**
	 * Method finalize document.
	 * 
	 * It puts signature in the file
	 * @param signatureValue : base64 encoded signature value
	 * @return file which is signed
	 * @throws FinalizeDocumentException
	 */
	@Override
	public File computeFinalizeDocument(String signatureValue) throws FinalizeDocumentException {
		FileOutputStream fos = null;
		try {
			
			// A preset endDocument is kept; otherwise ArchiveFile derives the name from the first
			// source document.
			if(endDocument==null){
				endDocument=ArchiveFile.getOutputNameForXmlSignatureFile(sourceDocuments.get(0));
			}
			// Keeps the raw bytes of the final value in the inherited field, while the DOM
			// receives the base64 text unchanged.
			signature=Base64Utils.decode(signatureValue);

			
			// Needs documentSignature from computeSignature, else the null field ends as
			// FinalizeDocumentException. The last SignatureValue in document order is the one
			// created there, and its first child is the text node that gets overwritten.
			NodeList nodes = documentSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
			nodes.item(nodes.getLength()-1).getFirstChild().setNodeValue(signatureValue); 

			fos = new FileOutputStream(endDocument);

			// A default Transformer copies the DOM to the file without adding indentation.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(documentSignature), new StreamResult(fos));
		}

		 catch (Exception e) { throw new FinalizeDocumentException(e); }
		finally { 
			// A close failure is swallowed and the file is still returned.
			if(fos!=null) try {fos.close();} catch (IOException e) {}
			}
		
		return endDocument;
	}
	
}
