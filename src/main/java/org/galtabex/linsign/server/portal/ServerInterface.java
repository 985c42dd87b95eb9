/*
 * Declares the server side of a signing session identified by a process id: the session is opened
 * for a signature policy, given documents and a signer certificate, asked for base64 hashes,
 * handed back base64 signatures, and then yields the resulting files.
 */
package org.galtabex.linsign.server.portal;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.exceptions.CreateSignedDocumentContainerException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;

public interface ServerInterface {
	
    public String initSignatureProcess(String signaturePolicyId)  throws  PolicyNotFoundException ;	
    public void cleanSignatureProcess(String processId, boolean removeDocuments);
	/**
	 * Two overloads: one takes a plain list of files, the other takes files keyed by a string.
	 */
	public void sendDocument(String processId, List<File> docList,boolean needRetrieveSourceDoc)  throws ObjectNotFoundException, CreateSignedDocumentContainerException, IOException;
    public void sendDocument(String processId, Map<String,File> signedObjectDocumentMap,boolean needRetrieveSourceDoc)  throws ObjectNotFoundException, CreateSignedDocumentContainerException, IOException;
    public void sendCertificate(String processId, byte[] signerCert)  throws ObjectNotFoundException, CertificateException;
	
    /**
     * Hashes come back as base64 strings keyed by string; finalizeDocument takes signatures in the
     * same shape, a map of strings to base64 values.
     */
    public Map<String,String> getAllBase64HashTBS(String processId)  throws ObjectNotFoundException, ComputeSignatureException, CorruptedFileException;
    public Date getSigningTime(String id) throws ObjectNotFoundException ;
    
    public void finalizeDocument(String processId, Map<String,String> base64SignatureMap)  throws ObjectNotFoundException, FinalizeDocumentException, CheckSignerKeyException , CorruptedFileException;
    public List<File> retrieveDocuments(String processId) throws ObjectNotFoundException;

}
