/*
 * Holds one group of source documents bound for a single signature, together with the signer
 * certificate, the hash to be signed and the signing time. Subclasses supply computeSignature,
 * which builds the hash from a SignaturePolicy, and computeFinalizeDocument, which merges an
 * encoded signature into the result file. The expected order is setSignercert, then getHashTBS or
 * getBase64HashTBS to compute and cache hashTbs, then finalizeDocument. That last step checks the
 * signature against the cached hash and certificate before the subclass does the merge.
 */
package org.galtabex.linsign.server.entities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

/**
 * The documents the server must sign.
 */
public abstract class SignedDocumentsContainer {

	private String id;

	protected X509Certificate signercert;

	protected byte[] signature;

	protected List<File> sourceDocuments;

	protected File endDocument;

	protected byte[] hashTbs;

	protected Date signingTime;

	/**
	 * 
	 * @param policy
	 * @return the hash to sign. Must compute it if it is not.
	 * @throws ComputeSignatureException
	 */
	public byte[] getHashTBS(SignaturePolicy policy) throws ComputeSignatureException {
		// The hash is computed only once. Later calls return the cached bytes whatever policy they
		// pass, so a policy given after the first call has no effect.
		if (this.hashTbs == null) {
			this.hashTbs = this.computeSignature(policy);
		}
		return this.hashTbs;
	}

	public String getBase64HashTBS(SignaturePolicy policy) throws ComputeSignatureException {
		// Returns the same cached bytes as getHashTBS, Base64-encoded for sending to the client.
		return Base64Utils.encodeBytes(getHashTBS(policy));
	}

	/**
	 * @param encodedSignature
	 * @return the file merged with the signature
	 * @throws FinalizeDocumentException
	 * @throws CheckSignerKeyException
	 */
	public File finalizeDocument(String encodedSignature) throws FinalizeDocumentException, CheckSignerKeyException {
		// Verification reads the hashTbs field directly rather than calling getHashTBS, so the
		// hash must already be cached. A CheckSignerKeyException stops the call before
		// computeFinalizeDocument runs.
		SignCipher.checkSignerKey(Base64Utils.decode(encodedSignature), hashTbs, signercert);
		return this.computeFinalizeDocument(encodedSignature);
	}

	/**
	 * 
	 * @param encodedSignature
	 * @return the file merged with the signature
	 * @throws FinalizeDocumentException
	 */
	protected abstract File computeFinalizeDocument(String encodedSignature) throws FinalizeDocumentException;

	/**
	 * 
	 * @param policy
	 * @return the hash to sign. Must compute it if it is not.
	 * @throws ComputeSignatureException
	 */
	protected abstract byte[] computeSignature(SignaturePolicy policy) throws ComputeSignatureException;

	/**
	 * Create a SignedDocumentsContainers with the given id
	 * 
	 * @param id
	 */
	public SignedDocumentsContainer(String id) {
		// Every field except sourceDocuments starts as null, and the no-arg constructor also
		// leaves id null.
		this.id = id;
		this.signature = null;
		this.sourceDocuments = new ArrayList<File>();
		this.signercert = null;
		this.endDocument = null;
		this.hashTbs = null;
		this.signingTime = null;
	}

	public SignedDocumentsContainer() {
		this(null);
	}

	public List<File> getSourceDocuments() {
		return sourceDocuments;
	}

	public void setSourceDocuments(List<File> sourceDocuments) {
		this.sourceDocuments = sourceDocuments;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getSignature() {
		return signature;
	}

	public File getEndDocument() {
		return endDocument;
	}

	public void setEndDocument(File endDocument) {
		this.endDocument = endDocument;
	}

	public void addSourceDocument(File doc) {
		// Recreates the list if setSourceDocuments had set it to null.
		if (this.sourceDocuments == null) {
			this.sourceDocuments = new ArrayList<File>();
		}
		this.sourceDocuments.add(doc);
	}

	public X509Certificate getSignercert() {
		return signercert;
	}

	public void setSignercert(X509Certificate signercert) {
		this.signercert = signercert;
	}

	/**
	 * Parses the raw bytes as an X.509 certificate. Unreadable bytes raise CertificateException
	 * before the assignment, so the previous certificate stays in place.
	 */
	public void setSignercert(byte[] signercertRaw) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		this.signercert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signercertRaw));
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

}
