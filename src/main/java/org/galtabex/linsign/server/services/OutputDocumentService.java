package org.galtabex.linsign.server.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.dao.SignatureInstanceDAO;
import org.galtabex.linsign.server.entities.SignatureInstance;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.file.CheckFileHash;

/**
 * Computes the hashes to sign of a signature process and builds its signed documents.
 */
public class OutputDocumentService {

	private SignatureInstanceDAO signatureInstanceDAO;

	public OutputDocumentService(SignatureInstanceDAO signatureInstanceDAO) {
		this.signatureInstanceDAO = signatureInstanceDAO;
	}

	/**
	 * Checks the documents against the hashes sent with them, if any, then computes the hash to
	 * sign of each container at the signing time of the process.
	 *
	 * @return container id -> Base64 hash to sign
	 */
	public Map<String, String> getAllBase64HashTBS(String id)
			throws ObjectNotFoundException, ComputeSignatureException, CorruptedFileException {
		SignatureInstance instance = signatureInstanceDAO.getSignatureInstance(id);
		if (instance.getDocumentsHashForControl() != null) {
			CheckFileHash.controlIntegrity(instance.getDocumentsHashForControl());
		}
		Map<String, String> hashes = new HashMap<String, String>();
		for (SignedDocumentsContainer container : instance.getSignedDocumentsContainers()) {
			container.setSigningTime(instance.getSigningTime());
			hashes.put(container.getId(), container.getBase64HashTBS(instance.getSignaturePolicy()));
		}
		return hashes;
	}

	/**
	 * The same computation as getAllBase64HashTBS.
	 *
	 * @return container id -> the document it signs
	 */
	public Map<String, File> getSignedInfos(String id)
			throws ObjectNotFoundException, ComputeSignatureException, CorruptedFileException {
		getAllBase64HashTBS(id);
		Map<String, File> infos = new HashMap<String, File>();
		for (SignedDocumentsContainer container : signatureInstanceDAO.getSignatureInstance(id)
				.getSignedDocumentsContainers()) {
			infos.put(container.getId(), container.getSourceDocuments().get(0));
		}
		return infos;
	}

	/**
	 * Merges each signature into the document of its container.
	 *
	 * @param signatures container id -> Base64 signature of its hash
	 */
	public void finalizeEndDocument(String id, Map<String, String> signatures)
			throws ObjectNotFoundException, FinalizeDocumentException, CheckSignerKeyException {
		for (SignedDocumentsContainer container : signatureInstanceDAO.getSignatureInstance(id)
				.getSignedDocumentsContainers()) {
			container.finalizeDocument(signatures.get(container.getId()));
		}
	}

	/**
	 * @return the signed documents of the process
	 */
	public List<File> getEndDocuments(String id) throws ObjectNotFoundException {
		List<File> endDocuments = new ArrayList<File>();
		for (SignedDocumentsContainer container : signatureInstanceDAO.getSignatureInstance(id)
				.getSignedDocumentsContainers()) {
			if (container.getEndDocument() != null) {
				endDocuments.add(container.getEndDocument());
			}
		}
		return endDocuments;
	}
}
