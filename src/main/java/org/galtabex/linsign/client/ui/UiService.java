package org.galtabex.linsign.client.ui;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.exceptions.CreateSignedDocumentContainerException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.exceptions.KeystoreAccessException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;
import org.galtabex.linsign.exceptions.SignatureException;

/**
 * UiService. The goal of this class is to make a bridge between the PEI and the galtabex client.
 */
public interface UiService {

	/**
	 * Init the signature process.
	 * 
	 * @return An id representing the signature process. You can use it to retrieve your documents when you'll have
	 *         signed them
	 * @throws PolicyNotFoundException The policyId parameter is null or the policy is not found in the galtabex server
	 */
	public String initSignatureProcess(String policyId) throws PolicyNotFoundException;

	/**
	 * Clean the signature process (close the signature process) using the signature id.
	 * 
	 * If removeDocuments parameter is true, the documents (on server side) using the signature id will be removed.
	 * 
	 * @param id The id of the signature process
	 * @param removeDocuments true if you want to remove the documents
	 */
	public void cleanSignatureProcess(String id, boolean removeDocuments);

	/**
	 * Send the source documents and the isSigningCertificate.
	 * 
	 * They will be linked to the signature id, and the policy will apply.
	 * 
	 * 
	 * WARNING : this method must be used after setSignaturePolicy()
	 * 
	 * @param id The signatureId
	 * @param files The source documents
	 * @param needRetrieveSourceDoc if admin parametrized this signature process to retrieve (or not) the source
	 *        documents with the signed container "policy
	 * @throws CreateSignedDocumentContainerException
	 * @throws ObjectNotFoundException
	 * 
	 * @throws IOException
	 */
	public void sendDocuments(String id, List<File> files, boolean needRetrieveSourceDoc) throws ObjectNotFoundException,
		CreateSignedDocumentContainerException, IOException;

	/**
	 * Same as sendDocuments(id, files) but you can set a key to a document (The key is not used)
	 * 
	 * @param id The signatureId
	 * @param documents The source documents. The key is a name for a file.
	 * @param needRetrieveSourceDoc if admin parametrized this signature process to retrieve (or not) the source
	 *        documents with the signed container "policy
	 * @throws CreateSignedDocumentContainerException
	 * @throws ObjectNotFoundException
	 * @throws IOException
	 */
	public void sendDocuments(String id, Map<String, File> documents, boolean needRetrieveSourceDoc)
		throws ObjectNotFoundException, CreateSignedDocumentContainerException, IOException;

	/**
	 * Must be used if a problem happen with the sendDocument
	 * 
	 * @throws CertificateException the certificate cannot be read
	 * @throws ObjectNotFoundException
	 * 
	 */
	public void sendCertificate(String id, byte[] certificate) throws ObjectNotFoundException, CertificateException;

	/**
	 * Get the signature date that will be set in the signature. THIS DATE MUST BE USED FOR THE USER SIGNATURE.
	 * 
	 * @param id The signatureId
	 * @return The signature date
	 * @throws ObjectNotFoundException
	 */
	public Date getSigningTime(String id) throws ObjectNotFoundException;

	/**
	 * Get the Hash Base64 documents due to be sign. ONLY AVAILABLE IF PKCS11 IS ACTIVATED.
	 * 
	 * @param id The signatureId
	 * @return A Map containing the Base64 hashes to sign.
	 * 
	 * @throws ObjectNotFoundException
	 * @throws ComputeSignatureException
	 * @throws CorruptedFileException
	 */
	public Map<String, String> getAllBase64HashTBS(String id) throws ObjectNotFoundException, ComputeSignatureException,
		CorruptedFileException;

	/**
	 * You can get your documents if there are finalized. THIS IS A LIST CAUSE SOME PEI CAN SEND A ZIP.
	 * 
	 * @param id The signatureId
	 * @return The finalized documents
	 * @throws ObjectNotFoundException
	 */
	public List<File> getFinalizedDocument(String id) throws ObjectNotFoundException;

	/**
	 * Must be used if PKCS11 isn't activated
	 * 
	 * @throws CheckSignerKeyException the signature is not the signature of the hash arg
	 * @throws ObjectNotFoundException
	 * @throws CorruptedFileException
	 * @throws FinalizeDocumentException
	 */
	public void finalizeDocument(String id, Map<String, String> signatures) throws ObjectNotFoundException,
		FinalizeDocumentException, CheckSignerKeyException,
		CorruptedFileException;

	/**
	 * Get the certificates according to filters and the keystore.
	 * 
	 * @param type The kind of keystore to be used (PKCS12 or MSCAPI or ...)
	 * @param location A given location for the retrieving certificates. If the keystore is MSCAPI, FIREFOX or
	 *            KEYCHAIN this parameter is not taken into account (send null in this case)
	 * @param password the mother password to access the keystore
	 * @param keystoreFilters the keystoreFilters.
	 * @return the list of keystore entry
	 * @throws KeyStoreException KeyStoreException during the opening of keystore
	 * @throws ObjectNotFoundException
	 * @throws KeystoreAccessException access to the keystore is not possible (not platform supported)
	 */
	public List<KeyStoreEntry> getCertificates(KeystoreType type, String location, String password,
		KeystoreFilters keystoreFilters) throws KeyStoreException,
		ObjectNotFoundException, KeystoreAccessException;

	/**
	 * Sign of hashes given in parameter by the user.
	 * 
	 * The signing key alias and the password to unlock this key must be provided.
	 * 
	 * @param hashes A map containing K = SignedDocumentsContainer id & E = Base64(hash) to sign.
	 * @param type The kind of keystore to be used (PKCS12 or MSCAPI or ...)
	 * @param location A given location for the retrieving certificates. If the keystore is MSCAPI, FIREFOX or
	 *            KEYCHAIN this parameter is not taken into account (send null in this case)
	 * @param alias the alias of the selected certificate
	 * @param keystorePasswd the keystore password
	 * @return The map containing for each base64 hash to sign the base64(E) hash signature.
	 */
	public Map<String, String> sign(Map<String, String> hashes, KeystoreType type, String location,
		String alias, String keystorePasswd) throws SignatureException, ObjectNotFoundException,
		BadKeyTypeException, KeyStoreException, KeystoreAccessException;

}
