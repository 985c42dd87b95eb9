package org.galtabex.linsign.server.services;

import java.security.cert.CertificateException;

import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.dao.SignatureInstanceDAO;
import org.galtabex.linsign.server.entities.SignatureInstance;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;

/**
 * Receives the signer certificate of a signature process.
 */
public class CertificateService {

	private SignatureInstanceDAO signatureInstanceDAO;

	public CertificateService(SignatureInstanceDAO signatureInstanceDAO) {
		this.signatureInstanceDAO = signatureInstanceDAO;
	}

	/**
	 * The certificate goes on the signature process and becomes the signer certificate of each of
	 * its containers.
	 *
	 * @param certificate the encoded X.509 certificate
	 * @param id the signature process id
	 * @throws CertificateException the bytes are no certificate
	 */
	public void sendCertificate(byte[] certificate, String id) throws ObjectNotFoundException, CertificateException {
		SignatureInstance instance = signatureInstanceDAO.getSignatureInstance(id);
		for (SignedDocumentsContainer container : instance.getSignedDocumentsContainers()) {
			container.setSignercert(certificate);
		}
		instance.setCertificate(certificate);
		signatureInstanceDAO.save(instance);
	}
}
