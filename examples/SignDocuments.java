/*
 * Runs one signing process from start to end against a server object in the same JVM. It opens a
 * process for the policy OID in args[0] and uploads the files given from args[3] on. It then sends
 * the certificate of the PKCS#12 file args[1], opened with password args[2], and signs the
 * returned hashes with that key. Finally it prints the signed files and cleans up; every call
 * after initSignatureProcess takes the id it returned.
 */
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.services.impl.SignatureServiceImpl;
import org.galtabex.linsign.client.ui.impl.UiServiceImpl;
import org.galtabex.linsign.server.portal.impl.ServerImpl;

/**
 * Signs documents with the library: the server in this JVM, the first key of a PKCS#12 file.
 *
 * Usage: SignDocuments policyOid keystore.p12 password document...
 */
public class SignDocuments {

	public static void main(String[] args) throws Exception {
		UiServiceImpl ui = new UiServiceImpl();
		ui.setServerInterface(new ServerImpl());
		ui.setSignatureService(new SignatureServiceImpl());

		String id = ui.initSignatureProcess(args[0]);
		List<File> documents = new ArrayList<File>();
		for (int i = 3; i < args.length; i++) {
			documents.add(new File(args[i]));
		}
		ui.sendDocuments(id, documents, false);

		// Only the first entry the file yields is used, and the first certificate of its chain
		// goes to the server in DER form.
		KeyStoreEntry entry = ui.getCertificates(KeystoreType.PKCS12, args[1], args[2], null).get(0);
		ui.sendCertificate(id, ((X509Certificate) entry.getCertificateChain()[0]).getEncoded());
		System.out.println("signing time: " + ui.getSigningTime(id));

		Map<String, String> hashes = ui.getAllBase64HashTBS(id);
		// The keystore file and password are given again because sign opens the store itself to
		// reach the private key under the entry's alias.
		ui.finalizeDocument(id, ui.sign(hashes, KeystoreType.PKCS12, args[1], entry.getAlias(), args[2]));
		for (File signed : ui.getFinalizedDocument(id)) {
			System.out.println("signed: " + signed);
		}
		ui.cleanSignatureProcess(id, false);
	}
}
