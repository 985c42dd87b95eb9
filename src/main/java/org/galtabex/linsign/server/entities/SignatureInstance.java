package org.galtabex.linsign.server.entities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

/**
 * This class is used the server to store documents in a session We save files to send them back to the user and we save
 * temp X509Certificates You need to save the hash of the sent documents to ensure that PEI returns us only those files.
 */
public class SignatureInstance {

	private String id;

	private byte[] certificate;

	private List<File> sourceFiles;

	/**
	 * This map is used to verify that all the docs pei gives to us are the same we send to them
	 */
	private Map<String, File> documentsHashForControl;

	/**
	 * The signaturePolicy related to object.
	 */
	private SignaturePolicy signaturePolicy;

	private Date signingTime;

	private List<SignedDocumentsContainer> signedDocumentsContainers;

	/**
	 * Create a new SignatureInstance with the given id
	 */
	@SuppressWarnings("hiding")
	public SignatureInstance(String id) {
		// Only this constructor creates the source file list and the control map.
		this.signedDocumentsContainers = new ArrayList<SignedDocumentsContainer>();
		this.id = id;
		this.sourceFiles = new ArrayList<File>();
		this.documentsHashForControl = new HashMap<String, File>();

	}

	/**
	 * Gets a random UUID string as id but leaves sourceFiles and documentsHashForControl null.
	 * addSourceFile handles the first; callers of getDocumentsHashForControl can get null.
	 */
	public SignatureInstance() {
		this.signedDocumentsContainers = new ArrayList<SignedDocumentsContainer>();
		this.id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	@SuppressWarnings("hiding")
	public void setId(String id) {
		this.id = id;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	public List<SignedDocumentsContainer> getSignedDocumentsContainers() {
		return signedDocumentsContainers;
	}

	public void setSignedDocumentsContainers(List<SignedDocumentsContainer> signedDocumentsContainers) {
		this.signedDocumentsContainers = signedDocumentsContainers;
	}

	@Override
	public String toString() {
		// The list is null only after setSignedDocumentsContainers(null); the default Object form
		// is returned then.
		if (this.signedDocumentsContainers != null) {
			return this.id + ":" + this.signedDocumentsContainers.toString();
		}
		return super.toString();
	}

	/**
	 * Equality depends only on an exact, case-sensitive id match. The DAO's indexOf and
	 * remove(Object) depend on this, so two objects with the same id count as one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SignatureInstance) {
			return ((SignatureInstance) obj).getId().equals(this.getId());
		}
		return false;
	}

	public List<File> getSourceFiles() {
		return sourceFiles;
	}

	public void setSourceFiles(List<File> sourceFiles) {
		this.sourceFiles = sourceFiles;
	}

	public void addSourceFile(File doc) {
		// the no-arg constructor leaves the list unset
		if (this.sourceFiles == null) {
			this.sourceFiles = new ArrayList<File>();
		}
		this.sourceFiles.add(doc);
	}

	public Map<String, File> getDocumentsHashForControl() {
		return documentsHashForControl;
	}

	public void setDocumentsHashForControl(Map<String, File> documentsHashForControl) {
		this.documentsHashForControl = documentsHashForControl;
	}

	public SignaturePolicy getSignaturePolicy() {
		return signaturePolicy;
	}

	public void setSignaturePolicy(SignaturePolicy signaturePolicy) {
		this.signaturePolicy = signaturePolicy;
	}

}
