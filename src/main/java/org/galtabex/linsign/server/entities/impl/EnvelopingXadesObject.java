package org.galtabex.linsign.server.entities.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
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
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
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
import org.galtabex.linsign.utils.encode.HashUtils;
import org.galtabex.linsign.utils.file.FileUtils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EnvelopingXadesObject extends SignedDocumentsContainer
{

    /** Signature xml document. */
	private Document documentSignature;

	/**
	 * Creates the container with the given id.
	 * @param id the container's id
	 */
	public EnvelopingXadesObject(String id)
	{
		super(id);
	}
	
	public EnvelopingXadesObject()
	{
		super();
	}
	
  	/**
  	 * First step of the signature process.
	 * @return The dummy-key signature decrypted with the dummy public key.
	 * @throws ComputeSignatureException Exception thrown if smth goes wrong during the process.
  	 */
  	@Override
  	@SuppressWarnings("unchecked")
    protected byte[] computeSignature(SignaturePolicy policy) throws ComputeSignatureException
    {
  		/* Declaration of signature id */
		String signatureId = "S0";
		
		byte decryptedSignatureByte[] = null;
		
		try
		{
  			/* Only RSA keys are supported; the signature is RSA with SHA1 */
			String digestMethod  = DigestMethod.SHA1;
			String keyAlgorithm = getSignercert().getPublicKey().getAlgorithm();
			String requiredKeyAlgorithm = "RSA";
			if (!keyAlgorithm.equalsIgnoreCase(requiredKeyAlgorithm))
			{
				throw new java.security.KeyException("Invalid private key alorithm ("
						+keyAlgorithm+"). Must be "+requiredKeyAlgorithm);
			}
			String signatureMethod = SignatureMethod.RSA_SHA1;
			
			/** 
			 * Definition of XML digital signature in DOM mode.
			 * The provider class can be set by the 'jsr105Provider' system property.
			 * */
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance
				("DOM", (Provider)Class.forName( System.getProperty
						("jsr105Provider","org.jcp.xml.dsig.internal.dom.XMLDSigRI") 
					).newInstance());
		
			/** Initialization of signature document */
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setNamespaceAware(true);			
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			documentSignature = documentBuilder.newDocument();
	
			/** The main reference list (each data file, and the signed properties) */
			List<Reference> refs = new ArrayList<Reference>();
			
			int attachement = 0;
			for (File file : sourceDocuments)
			{
				List<Transform>transformlist = null;
				if (FileUtils.getExtension(file).equalsIgnoreCase(".xml"))
				{
					/** Type of xml transformation */
					Transform transform = fac.newTransform
							("http://www.w3.org/2001/10/xml-exc-c14n#", (TransformParameterSpec)null);
					transformlist = Collections.singletonList(transform);
				}
				DigestMethod dmEnvelop = fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null);
				// the digest is the file's: the Base64 transform decodes the ds:Object back to it
				Reference refEnvelop  = fac.newReference("#attachement-"+attachement, dmEnvelop,
						Collections.singletonList(fac.newTransform(Transform.BASE64, (TransformParameterSpec) null)), null,
						file.getName(), HashUtils.hashSha1(file));
				refs.add(refEnvelop);
				attachement++;
			}

			/** Reference to the SignedProperties element */
			Transform transform = fac.newTransform
					("http://www.w3.org/2001/10/xml-exc-c14n#", (TransformParameterSpec)null);
			List<Transform>transformlist = Collections.singletonList(transform);
			Reference signedproperties = fac.newReference("#"+signatureId+"-SignedProperties",
					fac.newDigestMethod(digestMethod, null), transformlist, null, null);
			refs.add(signedproperties);

			/**
			 * Second step : compute all the SignedInfo elements
			 * Declaration of various method types, as defined in DigitalSignatures standard  
			 * */
			SignedInfo si = fac.newSignedInfo (fac.newCanonicalizationMethod
					("http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec)null),
					fac.newSignatureMethod(signatureMethod, null), refs);
			
			/** KeyInfo is filled with certificate and issuer serial */
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			X509Certificate certif = getSignercert();
			List<Object>certifs = new ArrayList<Object>(Collections.singletonList(certif));
			certifs.add(kif.newX509IssuerSerial(certif.getIssuerX500Principal().getName(),
					certif.getSerialNumber()));
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(certifs)));
			
			/**
			 * Third step : compute all signature objects
			 * */
			List<XMLObject>objectList = new ArrayList<XMLObject>();
			XadesSetup xadesSetup = new XadesSetup(policy.getProperties());
							
			/* Fill the "XAdES" qualifying properties object. */
			SignedProperties signedprops = new SignedProperties(xadesSetup, signatureId, certif);
			QualifyingProperties qualifyingprops = new QualifyingProperties(signatureId, signedprops, null);
			List nodeProps = new ArrayList();
			nodeProps.add(ConvertJaxbDom.jaxbToDom(qualifyingprops));
			XMLObject oSignProps = fac.newXMLObject(nodeProps, signatureId + "-XAD", null, null);
			objectList.add(oSignProps);
				
			/* Embed each source document as a base64 object */
			int attachement1=0;
			for (File file : sourceDocuments)
			{
				Text data =  documentSignature.createTextNode(
						FileUtils.encodeFileBase64(file));
				DOMStructure elemRef = new DOMStructure(data);
				String mimetype = null;
				if (FileUtils.getExtension(file).equalsIgnoreCase(".xml"))
				{
					mimetype = "text/xml";
				}
				XMLObject objectSource = fac.newXMLObject(Collections.singletonList(elemRef), 
						"attachement-"+attachement1, mimetype,
						"http://www.w3.org/2000/09/xmldsig#base64");
				objectList.add(objectSource);
				attachement1++;
			}
					
			/** Fourth step : ready to compute signature itself :
			 * compile all various parts above
			 *  */
			XMLSignature signature = fac.newXMLSignature(si, ki, objectList, signatureId, signatureId + "-SIG");
        
			/* Fake sign with a dummy key to get the canonicalized/digested signature */
			KeyPair dummyKeys = SignCipher.getDummyRSAkeyPair();
			PrivateKey dummyKey = dummyKeys.getPrivate();
			DOMSignContext signContext = new DOMSignContext(dummyKey, documentSignature);
			signContext.putNamespacePrefix
				("http://www.w3.org/2000/09/xmldsig#", "ds");
			signContext.setBaseURI(".");
			signature.sign(signContext);
			this.signature = signature.getSignatureValue().getValue(); 

			/* Decrypt the dummy signature to recover the data to be signed by the client */
			decryptedSignatureByte = SignCipher.decryptSignature(this.signature,dummyKeys.getPublic());
			
		} catch (Exception ex)
		{
			throw new ComputeSignatureException(ex);
		}
		return decryptedSignatureByte;
	}

  	/** {@inheritDoc} */
	@Override
    public File computeFinalizeDocument(String signaturePostB64) throws FinalizeDocumentException
	{
		/** Last part, save back xml document. */
		OutputStream os = null;
		try
		{
			if (endDocument == null)
			{
				endDocument = ArchiveFile.getOutputName(sourceDocuments.get(0));
	        }

			signature = Base64Utils.decode(signaturePostB64);
			NodeList nl = documentSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","SignatureValue");
			Node signatureElem = nl.item(nl.getLength()-1);
			Node txt =  signatureElem.getFirstChild();			
		 	txt.setNodeValue(signaturePostB64);
			os = new FileOutputStream(endDocument);
			TransformerFactory.newInstance().newTransformer().transform
				(new DOMSource(documentSignature),new StreamResult(os));
		} catch (Exception ex)
		{
			throw new FinalizeDocumentException(ex);
		} finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
			} catch (IOException ioe)
			{
				// Unable to close resources. Nothing to do.
			}
		}
		return endDocument;
    }
	
}
