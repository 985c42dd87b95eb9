/*
 * Implements the client-side bridge by forwarding each session operation, keyed by the id that
 * initSignatureProcess returns, to the injected ServerInterface, while doing keystore work
 * locally. getCertificates and sign each build a fresh KeystoreService chosen by KeystoreType.
 * sign then takes the private key from that service and hands it, with the service's provider
 * name, to the injected SignatureService, which produces the signatures that finalizeDocument
 * later forwards to the server. Both setters must run before the delegating methods are used,
 * since those methods read the fields directly and nothing here creates a default.
 */
package org.galtabex.linsign.client.ui.impl;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.client.services.KeystoreService;
import org.galtabex.linsign.client.services.SignatureService;
import org.galtabex.linsign.client.services.impl.KeystoreServiceBrowserImpl;
import org.galtabex.linsign.client.services.impl.KeystoreServiceFirefoxImpl;
import org.galtabex.linsign.client.services.impl.KeystoreServiceJksImpl;
import org.galtabex.linsign.client.services.impl.KeystoreServiceKeyChainImpl;
import org.galtabex.linsign.client.services.impl.KeystoreServiceMSCAPIImpl;
import org.galtabex.linsign.client.services.impl.KeystoreServicePkcs11Impl;
import org.galtabex.linsign.client.services.impl.KeystoreServicePkcs12Impl;
import org.galtabex.linsign.client.ui.UiService;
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
import org.galtabex.linsign.server.portal.ServerInterface;

/**
 * UiService implementation
 */
public class UiServiceImpl implements UiService {

	/**
	 * The interface used to talk to the server
	 */
	private ServerInterface serverInterface;

	/**
	 * The signature cipher
	 */
	private SignatureService signatureService;

	/**
	 * Injects the server connection that every session method delegates to, so it must be set
	 * before any of them is called.
	 */
	public void setServerInterface(ServerInterface serverInterface) {
		this.serverInterface = serverInterface;
	}

	/**
	 * Injects the signer, which only sign uses; getCertificates and the server-bound methods work
	 * without it.
	 */
	public void setSignatureService(SignatureService signatureService) {
		this.signatureService = signatureService;
	}

	/**
	 * @see UiService
	 */
	@Override
	public void cleanSignatureProcess(String id, boolean removeDocuments) {
		// Only forwards the call; whether server-side documents for this id survive depends on
		// removeDocuments alone.
		serverInterface.cleanSignatureProcess(id, removeDocuments);
	}

	/**
	 * @see UiService
	 */
	@Override
	public void finalizeDocument(String id, Map<String, String> signatures) throws ObjectNotFoundException,
		FinalizeDocumentException, CheckSignerKeyException, CorruptedFileException {
		// Only forwards the map; any CheckSignerKeyException, FinalizeDocumentException or
		// CorruptedFileException comes from the server interface.
		serverInterface.finalizeDocument(id, signatures);
	}

	/**
	 * @see UiService
	 */
	@Override
	public Date getSigningTime(String id) throws ObjectNotFoundException {
		return serverInterface.getSigningTime(id);
	}

	/**
	 * @see UiService
	 */
	@Override
	public Map<String, String> getAllBase64HashTBS(String id) throws ObjectNotFoundException,
		ComputeSignatureException, CorruptedFileException {
		return serverInterface.getAllBase64HashTBS(id);
	}

	/**
	 * @see UiService
	 */
	@Override
	public String initSignatureProcess(String policyId) throws PolicyNotFoundException {
		return serverInterface.initSignatureProcess(policyId);
	}

	/**
	 * @see UiService
	 */
	@Override
	public void sendCertificate(String id, byte[] certificate) throws ObjectNotFoundException, CertificateException {
		serverInterface.sendCertificate(id, certificate);

	}

	/**
	 * @see UiService
	 */
	@Override
	public void sendDocuments(String id, List<File> files, boolean needRetrieveSourceDoc)
		throws ObjectNotFoundException, CreateSignedDocumentContainerException,
		IOException {
		// Both overloads call a server method of the same name, and the List or Map argument type
		// decides which server overload runs.
		serverInterface.sendDocument(id, files, needRetrieveSourceDoc);
	}

	/**
	 * @see UiService
	 */
	@Override
	public void sendDocuments(String id, Map<String, File> documents, boolean needRetrieveSourceDoc)
		throws ObjectNotFoundException, CreateSignedDocumentContainerException, IOException {
		serverInterface.sendDocument(id, documents, needRetrieveSourceDoc);
	}

	/**
	 * @see UiService
	 */
	@Override
	public List<KeyStoreEntry> getCertificates(KeystoreType type, String location, String password,
		KeystoreFilters filters) throws KeyStoreException,
		KeystoreAccessException {
		// A new keystore service is built on each call, so nothing opened here is kept between
		// getCertificates and a later sign.
		KeystoreService service = null;
		// Only PKCS12, JKS, PKCS11 and BROWSER receive location. The MSCAPI, FIREFOX and KEYCHAIN
		// services are built without it, which is why callers may pass null for those types.
		if (type == KeystoreType.PKCS12) {
			service = new KeystoreServicePkcs12Impl(location);
		} else if (type == KeystoreType.MSCAPI) {
			service = new KeystoreServiceMSCAPIImpl();
		} else if (type == KeystoreType.JKS) {
			service = new KeystoreServiceJksImpl(location);
		} else if (type == KeystoreType.PKCS11) {
			service = new KeystoreServicePkcs11Impl(location);
		} else if (type == KeystoreType.BROWSER) {
			service = new KeystoreServiceBrowserImpl(location);
		} else if (type == KeystoreType.FIREFOX) {
			service = new KeystoreServiceFirefoxImpl();
		} else if (type == KeystoreType.KEYCHAIN) {
			service = new KeystoreServiceKeyChainImpl();
		}

		// Opening the store with the password and applying the filters both happen inside the
		// chosen service. Its KeyStoreException or KeystoreAccessException passes straight through
		// to the caller.
		return service.getCertificates(password, filters);

	}

	/**
	 * @see UiService
	 */
	@Override
	public Map<String, String> sign(Map<String, String> base64ToSign, KeystoreType keystoreType, String location,
		String alias, String keystorePasswd) throws SignatureException,
		BadKeyTypeException, KeyStoreException, KeystoreAccessException {
		// This repeats the type-to-service mapping of getCertificates. A change to one chain needs
		// the same change in the other, so that the certificates listed and the key used come from
		// the same kind of store.
		KeystoreService service = null;
		if (keystoreType == KeystoreType.PKCS12) {
			service = new KeystoreServicePkcs12Impl(location);
		} else if (keystoreType == KeystoreType.MSCAPI) {
			service = new KeystoreServiceMSCAPIImpl();
		} else if (keystoreType == KeystoreType.JKS) {
			service = new KeystoreServiceJksImpl(location);
		} else if (keystoreType == KeystoreType.PKCS11) {
			service = new KeystoreServicePkcs11Impl(location);
		} else if (keystoreType == KeystoreType.BROWSER) {
			service = new KeystoreServiceBrowserImpl(location);
		} else if (keystoreType == KeystoreType.FIREFOX) {
			service = new KeystoreServiceFirefoxImpl();
		} else if (keystoreType == KeystoreType.KEYCHAIN) {
			service = new KeystoreServiceKeyChainImpl();
		}

		// Looks the key up by alias in the store just opened; keystorePasswd is the only password
		// this call passes on.
		PrivateKey key = service.getPrivateKey(alias, keystorePasswd);

		// Passes the same service's provider name along with the key, so the signing step can use
		// the provider that loaded it. The resulting map goes back to the caller unchanged.
		return this.signatureService.signHash(base64ToSign, key, service.getProviderName());
	}

	/**
	 * @see UiService
	 */
	@Override
	public List<File> getFinalizedDocument(String id) throws ObjectNotFoundException {
		// Reads the signed results for this session id from the server; it is meant to be called
		// after finalizeDocument.
		return serverInterface.retrieveDocuments(id);
	}

}
