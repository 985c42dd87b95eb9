package org.galtabex.linsign.server.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.galtabex.linsign.exceptions.CreateSignedDocumentContainerException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.dao.SignatureInstanceDAO;
import org.galtabex.linsign.server.entities.SignatureInstance;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.file.FileUtils;
import org.galtabex.linsign.utils.file.invariance.CheckHtmlInvariance;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

/**
 * Receives the documents of a signature process and puts them into the containers its policy
 * names.
 */
public class InputDocumentService {

	private SignatureInstanceDAO signatureInstanceDAO;

	public InputDocumentService(SignatureInstanceDAO signatureInstanceDAO) {
		this.signatureInstanceDAO = signatureInstanceDAO;
	}

	/**
	 * Copies each document into the DAO's folder and adds it to a container: the class the policy
	 * gives for its extension, else its unrecognized class. A policy in multi mode makes one
	 * container per document, otherwise one container per class holds all its documents.
	 *
	 * @param files the documents
	 * @param id the signature process id
	 * @param needRetrieveSourceDoc the copies are given back with the signed documents
	 */
	public void sendDocumentsFiles(List<File> files, String id, boolean needRetrieveSourceDoc)
			throws ObjectNotFoundException, CreateSignedDocumentContainerException, IOException {
		SignatureInstance instance = signatureInstanceDAO.getSignatureInstance(id);
		SignaturePolicy policy = instance.getSignaturePolicy();
		Map<String, SignedDocumentsContainer> containerOfClass = new HashMap<String, SignedDocumentsContainer>();
		for (File file : files) {
			File copy = new File(signatureInstanceDAO.getPath(), file.getName());
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			String extension = FileUtils.getExtension(copy).replace(".", "").toLowerCase();
			if (policy.isEnabledFilesInvariance() && extension.startsWith("htm")
					&& !CheckHtmlInvariance.getInstance().validateFileInvariance(copy)) {
				throw new CreateSignedDocumentContainerException(file + " holds a string a page to sign must not hold");
			}
			String className = policy.getClassName(extension);
			if (className == null) {
				className = policy.getUnrecognized();
			}
			SignedDocumentsContainer container = containerOfClass.get(className);
			if (container == null || policy.isOuputModeMulti()) {
				container = newContainer(className, instance.getCertificate());
				containerOfClass.put(className, container);
				instance.getSignedDocumentsContainers().add(container);
			}
			container.addSourceDocument(copy);
			if (needRetrieveSourceDoc) {
				instance.addSourceFile(copy);
			}
		}
		signatureInstanceDAO.save(instance);
	}

	private SignedDocumentsContainer newContainer(String className, byte[] certificate)
			throws CreateSignedDocumentContainerException {
		try {
			SignedDocumentsContainer container = (SignedDocumentsContainer) Class.forName(className)
					.getConstructor(String.class).newInstance(UUID.randomUUID().toString());
			if (certificate != null) {
				container.setSignercert(certificate);
			}
			return container;
		} catch (ReflectiveOperationException | ClassCastException | CertificateException e) {
			throw new CreateSignedDocumentContainerException(e);
		}
	}
}
