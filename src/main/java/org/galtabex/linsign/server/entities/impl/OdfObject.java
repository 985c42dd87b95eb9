package org.galtabex.linsign.server.entities.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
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

import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.archive.ArchiveFile;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;
import org.galtabex.signature.odf.OdfArchiveManager;
import org.galtabex.signature.odf.OdfManifestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registration of the necessaries information to sign a document.<br>
 * This object store all the information needed to process signature 
 * correctly on all step.  
 * 
 * Restrictions : ODF 
 *   
 */
public class OdfObject extends SignedDocumentsContainer
{
    /** Odf tmp. */
    private static final String ODF_EXTRACT_SUFFIX_TMP = "_extract";

	/** Extraction directory of the ODF file. */
    private File extractDir;
    
    /** ODF signature file. */
    private File signatureFile;
    
    /** ODF signature xml file. */
	private Document documentSignature;
	
	/**
	 * Creates the container with the given id.
	 * @param id the container's id
	 */
	public OdfObject(String id)
	{
		super(id);
	}
	
	public OdfObject()
	{
	    super();
	}
	

	/**
  	 * First step of the signature process.
	 * @return The dummy-key signature decrypted with the dummy public key.
	 * @throws ComputeSignatureException Exception thrown if smth goes wrong during the process.
  	 * 
  	 */
  	@Override
  	protected byte[] computeSignature(SignaturePolicy policy) throws ComputeSignatureException
    {
		byte decryptedSignatureByte[] = null;
    	
		try
		{
			File orignalFile = getSourceDocuments().get(0);
			extractDir = new File(orignalFile.toString() + ODF_EXTRACT_SUFFIX_TMP);
			File manifestFile = new File(extractDir.toString() + File.separatorChar + "META-INF" +
					File.separatorChar + "manifest.xml");
			signatureFile = new File(extractDir.toString() + File.separatorChar + "META-INF" +
					File.separatorChar + "documentsignatures.xml");
		
			/** Decompress document to be signed */
			if (extractDir.exists())
			{
				OdfArchiveManager.deleteDirectory(extractDir);
			}
			OdfArchiveManager.extract(orignalFile, extractDir);
		
			/* Steps 1 : get sign refs. */
			List<String>toSign = new OdfManifestUtils(manifestFile).getEntriesToSign();

			/* Steps 2 : only RSA keys are supported; the signature is RSA with SHA1 */
			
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
			/* The signature file comes from the user document: no external entities */
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			if (!signatureFile.exists())
			{
				documentSignature = documentFactory.newDocumentBuilder().newDocument();
				Element rootElem =  documentSignature.createElementNS(
						"http://openoffice.org/2004/documentsignatures", 
						"document-signatures");
				documentSignature.appendChild(rootElem);
			} else
			{
				documentSignature = documentBuilder.parse(signatureFile);
			}
			Node signatureElement = documentSignature.getElementsByTagName("document-signatures").item(0);
				
			/** The main reference list (each entry to sign) */
			List<Reference> refs = new ArrayList<Reference>();
			
			String signId = UUID.randomUUID().toString();		
			for (String elemToSign : toSign)
			{
				String basePath = new File(".").toURI().relativize(new File(elemToSign).toURI()).toString();
				Reference refEnvelop = null;
				
				if (elemToSign.endsWith(".xml"))
				{
					/** XML entries are canonicalized before digest */
					Transform transform = fac.newTransform
							("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (TransformParameterSpec)null);
					List<Transform>listTransforms = Collections.singletonList(transform);
					refEnvelop  = fac.newReference(basePath, fac.newDigestMethod(digestMethod, null),
							listTransforms, null, null);
				} else
				{
					refEnvelop  = fac.newReference(basePath, fac.newDigestMethod(digestMethod, null));
				}
				refs.add(refEnvelop);
			}
			
			/**
			 * Second step : compute all the SignedInfo elements
			 * Declaration of various method types, as defined in DigitalSignatures standard  
			 * */
			SignedInfo si = fac.newSignedInfo (fac.newCanonicalizationMethod(
					CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
					fac.newSignatureMethod(signatureMethod, null), refs);
			
			/** KeyInfo is filled with certificate and issuer serial */
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			// No extra certificate list is set: only the signer certificate is used.
			List<X509Certificate> certs = null;
			List<Object>x509Content;
			if (certs == null || certs.size() == 0)
			{
				x509Content = new ArrayList<Object>();
				x509Content.add(signercert);
			} else
			{
				x509Content = new ArrayList<Object>(certs);
			}
			X509Certificate certif = signercert;
			x509Content.add(kif.newX509IssuerSerial(certif.getIssuerX500Principal().toString(),
					certif.getSerialNumber()));
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509Content)));
			List<XMLObject> objects = null;
			
			/** Signature date property (dc:date, GMT) */
			Date date = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SS");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String formattedDate = dateFormat.format(date);
		
			Element dateTag =  documentSignature.createElementNS("http://purl.org/dc/elements/1.1/", 
					"date");
			dateTag.appendChild(documentSignature.createTextNode(formattedDate));
			dateTag.setPrefix("dc");
			List<DOMStructure> contentProperties = new ArrayList<DOMStructure>();
			contentProperties.add(new DOMStructure(dateTag));
        
			SignatureProperty timestamp = fac.newSignatureProperty(
					contentProperties, "#"+signId, signId + "signdatetime" );
			SignatureProperties signatureProperties = fac.newSignatureProperties(
					Collections.singletonList(timestamp), null);
			XMLObject timestampObj = fac.newXMLObject(
					Collections.singletonList(signatureProperties), null, null, null);
			
			objects = Collections.<XMLObject>singletonList(timestampObj);		
					
			KeyPair dummyKeys = SignCipher.getDummyRSAkeyPair();
			
	        /** Fourth step : ready to compute signature itself :
	         * compile all data above
	         *  */
			XMLSignature signature = fac.newXMLSignature(si, ki, objects, signId, signId + "value");

			/* Fake sign with a dummy key to get the canonicalized/digested signature */
			PrivateKey dummyKey = dummyKeys.getPrivate();
			DOMSignContext signContext = new DOMSignContext(dummyKey, signatureElement);
			signContext.setBaseURI(extractDir.toURI().toString());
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

  	/**
  	 * Reflect the final signature in the original document, and give it back
  	 * to the client application, finalizing the signature process. 
  	 * @return Signed document
  	 */
	@Override
	public File computeFinalizeDocument(String signatureB64) throws FinalizeDocumentException
	{
    	OutputStream os = null;
    	try
    	{
    		/* Ensure we have an "output" signature file */
    		if (documentSignature == null) throw new IllegalStateException("Signature not processed yet.");
    		if (endDocument == null)
    		{
    			endDocument = ArchiveFile.getOutputName(sourceDocuments.get(0));
            }
    		signature = Base64Utils.decode(signatureB64);
    		
            NodeList nl = documentSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
            			"SignatureValue");
            Node signatureElem = nl.item(nl.getLength() - 1);
            Node txt =  signatureElem.getFirstChild();			
            txt.setNodeValue(signatureB64);
    					
			/* Serialize the signature document */
        	ByteArrayOutputStream xmlResult = new ByteArrayOutputStream();    	
        	TransformerFactory.newInstance().newTransformer().transform
				(new DOMSource(documentSignature),new StreamResult(xmlResult));
        	byte xmlData[] = xmlResult.toByteArray();
        	
        	/* Re-create ODF file with signaturefile in it */
    		os = new FileOutputStream(signatureFile);
    		os.write(xmlData);
    		os.flush();
    		if (endDocument.exists())
    		{
    			endDocument.delete();
    		}
    		OdfArchiveManager.zipDirectory(extractDir, endDocument);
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
    		if (extractDir != null && extractDir.exists())
    		{
    		    OdfArchiveManager.deleteDirectory(extractDir);
    		}
    	}
    	return endDocument;
    }
	

}
