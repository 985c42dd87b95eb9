/*
 * Runs the server side of a signing process in the client's JVM, keyed by the id that
 * initSignatureProcess returns after saving a new SignatureInstance with its policy and signing
 * time. The other methods take that id and either read or update the instance through the DAO, or
 * hand off to three services: documents in, signer certificate in, then hashes to sign out and
 * signatures merged into the end documents. The no-argument constructor builds every service over
 * one shared in-memory DAO, so they all see the same instances. cleanSignatureProcess drops the
 * instance and can delete the files it produced.
 */
package org.galtabex.linsign.server.portal.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.exceptions.CreateSignedDocumentContainerException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;
import org.galtabex.linsign.server.dao.SignatureInstanceDAO;
import org.galtabex.linsign.server.dao.impl.InMemorySignatureInstanceDAO;
import org.galtabex.linsign.server.entities.SignatureInstance;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.server.portal.ServerInterface;
import org.galtabex.linsign.server.services.CertificateService;
import org.galtabex.linsign.server.services.InputDocumentService;
import org.galtabex.linsign.server.services.OutputDocumentService;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

/**
 * The server side of the signature process, in the same JVM as its client.
 */
public class ServerImpl implements ServerInterface {

	private SignatureInstanceDAO signatureInstanceDAO;

	private InputDocumentService inputDocumentService;

	private OutputDocumentService outputDocumentService;

	private CertificateService certificateService;

	/**
	 * A server over its own in-memory DAO, whose documents folder is a new one under
	 * java.io.tmpdir.
	 */
	public ServerImpl() {
		// The DAO is made once and passed on, so the DAO field and all three services hold the
		// same instance; a Java this(...) call cannot use a local variable, which is why a private
		// constructor takes it.
		this(newInMemoryDAO());
	}

	private ServerImpl(SignatureInstanceDAO signatureInstanceDAO) {
		this(signatureInstanceDAO, new InputDocumentService(signatureInstanceDAO),
				new OutputDocumentService(signatureInstanceDAO), new CertificateService(signatureInstanceDAO));
	}

	public ServerImpl(SignatureInstanceDAO signatureInstanceDAO, InputDocumentService inputDocumentService,
			OutputDocumentService outputDocumentService, CertificateService certificateService) {
		this.signatureInstanceDAO = signatureInstanceDAO;
		this.inputDocumentService = inputDocumentService;
		this.outputDocumentService = outputDocumentService;
		this.certificateService = certificateService;
	}

	/**
	 * The folder name starts with "linsign" and gets a unique suffix; a failure to create it
	 * becomes an IllegalStateException, since the constructor declares no checked exception.
	 */
	private static SignatureInstanceDAO newInMemoryDAO() {
		InMemorySignatureInstanceDAO dao = new InMemorySignatureInstanceDAO();
		try {
			dao.setPath(Files.createTempDirectory("linsign").toString());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return dao;
	}

	@Override
	public String initSignatureProcess(String signaturePolicyId) throws PolicyNotFoundException {
		// An unknown policy id fails here, before any instance is created or saved.
		SignaturePolicy policy = SignaturePolicies.getInstance().getSignaturePolicy(signaturePolicyId);
		SignatureInstance instance = signatureInstanceDAO.newSignatureInstance();
		instance.setSignaturePolicy(policy);
		instance.setSigningTime(new Date());
		signatureInstanceDAO.save(instance);
		return instance.getId();
	}

	/**
	 * Drops the signature process; with removeDocuments also deletes its signed documents and the
	 * copies of its documents in the DAO's folder.
	 */
	@Override
	public void cleanSignatureProcess(String processId, boolean removeDocuments) {
		// An unknown id skips the file deletion, but the delete below still runs for it.
		if (removeDocuments && signatureInstanceDAO.idExist(processId)) {
			try {
				// Files are compared by canonical path, so only documents directly inside the
				// DAO's folder are deleted. For example, /tmp/linsign1/../linsign1/a.pdf resolves
				// to parent /tmp/linsign1 and is deleted, while /home/u/a.pdf is left alone.
				File folder = new File(signatureInstanceDAO.getPath()).getCanonicalFile();
				for (SignedDocumentsContainer container : signatureInstanceDAO.getSignatureInstance(processId)
						.getSignedDocumentsContainers()) {
					for (File document : container.getSourceDocuments()) {
						if (folder.equals(document.getCanonicalFile().getParentFile())) {
							document.delete();
						}
					}
					// The end document is deleted wherever it lies, when there is one.
					if (container.getEndDocument() != null) {
						container.getEndDocument().delete();
					}
				}
			} catch (ObjectNotFoundException | IOException e) {
				// nothing left to delete
			}
		}
		// The instance is removed even when reading it or deleting its files failed.
		signatureInstanceDAO.delete(processId);
	}

	@Override
	public void sendDocument(String processId, List<File> docList, boolean needRetrieveSourceDoc)
			throws ObjectNotFoundException, CreateSignedDocumentContainerException, IOException {
		inputDocumentService.sendDocumentsFiles(docList, processId, needRetrieveSourceDoc);
	}

	/**
	 * @param signedObjectDocumentMap Base64 SHA-1 hash -> document, kept to check the documents
	 *        before their hashes to sign are computed
	 */
	@Override
	public void sendDocument(String processId, Map<String, File> signedObjectDocumentMap, boolean needRetrieveSourceDoc)
			throws ObjectNotFoundException, CreateSignedDocumentContainerException, IOException {
		SignatureInstance instance = signatureInstanceDAO.getSignatureInstance(processId);
		// The map is copied, so later changes to the caller's map do not affect the hashes kept
		// for control. It is saved before the documents are sent.
		instance.setDocumentsHashForControl(new HashMap<String, File>(signedObjectDocumentMap));
		signatureInstanceDAO.save(instance);
		// Only the files go on; the hashes stay in the instance.
		sendDocument(processId, new ArrayList<File>(signedObjectDocumentMap.values()), needRetrieveSourceDoc);
	}

	@Override
	public void sendCertificate(String processId, byte[] signerCert)
			throws ObjectNotFoundException, CertificateException {
		certificateService.sendCertificate(signerCert, processId);
	}

	@Override
	public Map<String, String> getAllBase64HashTBS(String processId)
			throws ObjectNotFoundException, ComputeSignatureException, CorruptedFileException {
		return outputDocumentService.getAllBase64HashTBS(processId);
	}

	@Override
	public Date getSigningTime(String id) throws ObjectNotFoundException {
		// This is the time set when the process was created.
		return signatureInstanceDAO.getSignatureInstance(id).getSigningTime();
	}

	@Override
	public void finalizeDocument(String processId, Map<String, String> base64SignatureMap)
			throws ObjectNotFoundException, FinalizeDocumentException, CheckSignerKeyException, CorruptedFileException {
		outputDocumentService.finalizeEndDocument(processId, base64SignatureMap);
	}

	/**
	 * @return the signed documents, then the documents sent with needRetrieveSourceDoc
	 */
	@Override
	public List<File> retrieveDocuments(String processId) throws ObjectNotFoundException {
		// Signed documents come first; the source files kept by the instance follow, and null
		// means none were kept.
		List<File> documents = outputDocumentService.getEndDocuments(processId);
		List<File> sources = signatureInstanceDAO.getSignatureInstance(processId).getSourceFiles();
		if (sources != null) {
			documents.addAll(sources);
		}
		return documents;
	}
}
