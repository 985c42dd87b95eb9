/*
 * Runs the client signing flow end to end against an in-process ServerImpl and
 * SignatureServiceImpl, with one test per keystore kind. start() lists the input files once and
 * wires a UiServiceImpl to both services, keeping it and the chosen policy OID in static fields
 * that every test shares. Each test calls the UiService in a fixed order: open a session, send the
 * map of file hashes, choose a certificate, send its encoded form, fetch the to-be-signed values,
 * sign them, finalize and clean up. The session id returned by the first call is passed to each
 * later session call. A separate method checks each XML Signature element in a file with the JSR
 * 105 API, using the certificate carried in its KeyInfo.
 */
package org.galtabex.linsign.test;

import java.io.File;
import java.io.FilenameFilter;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.filters.IssuerDnCertificateFilter;
import org.galtabex.linsign.client.keystore.filters.KeyUsageSignatureFilter;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.client.services.impl.SignatureServiceImpl;
import org.galtabex.linsign.client.ui.UiService;
import org.galtabex.linsign.client.ui.impl.UiServiceImpl;
import org.galtabex.linsign.server.portal.impl.ServerImpl;
import org.galtabex.linsign.utils.encode.HashUtils;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TestUiCmd {

    /**
     * Every keystore and input path is absolute or built from this root, so the tests only run
     * where these locations exist.
     */
    public static final String WORKSPACE = "/DEV_JAVA/workspace_esignbox/linSign";
    public static final String P12FILE = WORKSPACE + "/src/test/resources/web1.p12";
    public static final String JKSFILE = WORKSPACE + "/src/test/resources/web1.jks";
    public static final String P11FILE = "C:/WINDOWS/system32/eTPKCS11.dll";
    public static final String READ_FILES_FROM_DIR = WORKSPACE + "/src/test/resources/files/testUICmd";
    public static final String P12PASSWORD = "password";
    public static final String JKSPASSWORD = "password";
    public static final String P11PASSWORD = "crotale";
    public static final String CHOOSECN = "web1";
    public static final String OID_POLICY_CHOICE = "a.b.c.3";
    /**
     * Passed as the second argument of every cleanSignatureProcess call.
     */
    public static final boolean DELETE_ALL_FILES_END_PROCESS = false;

    /**
     * Filled once in start() and hashed again by each test, so every test signs the same set of
     * files.
     */
    public static File[] originalFiles;
    public static UiService ui;
    public static String policyChoice;
    
    /**
     * Builds the shared state in this order: the file list, then the UiServiceImpl wired to its
     * two services, then the policy OID.
     */
    @BeforeClass public static void start() {
	// listFiles returns null when the directory is missing or unreadable, and Arrays.asList in the
	// tests then throws on that null array.
	originalFiles = new File(READ_FILES_FROM_DIR).listFiles(
		new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
			// Entries whose names end with ".svn" are left out of the file list, so they are never
			// hashed or signed.
			if (name.endsWith(".svn"))
			    return false;
			return true;
		    }
		});
	ServerImpl server = new ServerImpl();
	SignatureServiceImpl signatureService = new SignatureServiceImpl();
	ui = new UiServiceImpl();
	((UiServiceImpl) ui).setServerInterface(server);
	((UiServiceImpl) ui).setSignatureService(signatureService);
	// The constant is non-null, so the else branch runs; if it were set to null, the first OID
	// from the available policies' iterator would be used instead.
	if (OID_POLICY_CHOICE == null)
	    policyChoice = SignaturePolicies.getInstance()
		    .getAvailableSignaturePolicyOID().iterator().next();
	else
	    policyChoice = OID_POLICY_CHOICE;
    }

    /**
     * PKCS#12 flow: the keystore is opened from a file path with a password, and the same path and
     * password are passed again to sign.
     */
    @Test public void testUserUiP12() throws Exception {
	String sessionId = ui.initSignatureProcess(policyChoice);
	// The map built here, with String keys and File values, is the only document input
	// sendDocuments receives for the session.
	Map<String, File> base64HashDoc = HashUtils
		.hashSha1withBase64(Arrays.asList(originalFiles));
	ui.sendDocuments(sessionId, base64HashDoc, true);
	// 3ask password and certificate
	String password = P12PASSWORD;
	File f = new File(P12FILE);
	// The last argument is null, so no KeystoreFilters narrow the entries returned.
	List<KeyStoreEntry> certPossibles = ui.getCertificates(
		KeystoreType.PKCS12,
		f.toString(), password, null);
        // Index 0 takes the first entry returned; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        int countcert = 0;
        X509Certificate selectUserCert = (X509Certificate) certPossibles
                .get(countcert).getCertificateChain()[0];
        String selectAlias = certPossibles.get(countcert).getAlias();
        // Only chain[0] of the chosen entry is sent, as DER bytes from getEncoded.
        ui.sendCertificate(sessionId, selectUserCert.getEncoded());
        // Must follow sendCertificate in this flow; its map is handed unchanged to sign, and the
        // map sign returns goes to finalizeDocument.
        Map<String, String> allTbs = ui.getAllBase64HashTBS(sessionId);
        // The alias from the chosen entry picks the signing key, so the key matches the
        // certificate sent for this session.
        Map<String, String> signatures = ui.sign(allTbs, KeystoreType.PKCS12,
                f.toString(), selectAlias, password);
        ui.finalizeDocument(sessionId, signatures);
        ui.cleanSignatureProcess(sessionId, DELETE_ALL_FILES_END_PROCESS);
    }
    /**
     * MSCAPI flow: no path or password is given to getCertificates or sign, and a filter set
     * limits which entries are offered.
     */
    @Test
    public void testUserUiMSCAPI() throws Exception {
        String sessionId = ui.initSignatureProcess(policyChoice);
        Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays
                .asList(originalFiles));
        ui.sendDocuments(sessionId, base64HashDoc, true);
        // 3ask password and certificate
        KeystoreFilters filters = new KeystoreFilters();
        // digital signature
        filters.add(new KeyUsageSignatureFilter(false));
        // A second filter, given the issuer name "AdminCA1", is added to the same KeystoreFilters
        // after the key-usage filter.
        filters.add(new IssuerDnCertificateFilter(
                new String[] {"AdminCA1"}));
        List<KeyStoreEntry> certPossibles = ui.getCertificates(
                KeystoreType.MSCAPI,
                null, null, filters);
        // Starting at -1 and incrementing before each check leaves countcert equal to the index of
        // the first entry whose subject CN equals CHOOSECN; e.g. a match at the third entry stops
        // with countcert = 2.
        int countcert = -1;
        Iterator<KeyStoreEntry> ite = certPossibles.iterator();
        while (ite.hasNext()) {
            countcert++;
            KeyStoreEntry e = ite.next();
            // If no entry matches, the loop ends with countcert at the last index, so that last
            // entry is used; an empty list leaves -1, and get(-1) throws.
            if (e.getSubjectCN().equals(CHOOSECN)) {
                break;
            }
        }

        X509Certificate selectUserCert = (X509Certificate) certPossibles.get(
                countcert).getCertificateChain()[0];
        String selectAlias = certPossibles.get(countcert).getAlias();
        ui.sendCertificate(sessionId, selectUserCert.getEncoded());
        Map<String, String> allTbs = ui.getAllBase64HashTBS(sessionId);
        // Path and password are null here, as in the getCertificates call for the same keystore
        // type.
        Map<String, String> signatures = ui.sign(allTbs,
                KeystoreType.MSCAPI, null, selectAlias, null);
        ui.finalizeDocument(sessionId, signatures);
        ui.cleanSignatureProcess(sessionId, DELETE_ALL_FILES_END_PROCESS);
    }

    /**
     * JKS flow: the same steps as the PKCS#12 test, with the JKS file, its password and
     * KeystoreType.JKS.
     */
    @Test
    public void testUserUiJks() throws Exception {
	String sessionId = ui.initSignatureProcess(policyChoice);
	Map<String, File> base64HashDoc = HashUtils
		.hashSha1withBase64(Arrays.asList(originalFiles));
	ui.sendDocuments(sessionId, base64HashDoc, true);
	// 3ask password and certificate
	String password = JKSPASSWORD;
	File f = new File(JKSFILE);
	List<KeyStoreEntry> certPossibles = ui.getCertificates(
		KeystoreType.JKS,
		f.toString(), password, null);
        int countcert = 0;
        X509Certificate selectUserCert = (X509Certificate) certPossibles
                .get(countcert).getCertificateChain()[0];
        String selectAlias = certPossibles.get(countcert).getAlias();
        ui.sendCertificate(sessionId, selectUserCert.getEncoded());
        Map<String, String> allTbs = ui.getAllBase64HashTBS(sessionId);
        Map<String, String> signatures = ui.sign(allTbs, KeystoreType.JKS,
                f.toString(), selectAlias, password);
        ui.finalizeDocument(sessionId, signatures);
        ui.cleanSignatureProcess(sessionId, DELETE_ALL_FILES_END_PROCESS);
    }
    /**
     * PKCS#11 flow: the path given is a native library file rather than a keystore file, and the
     * password goes with it to both getCertificates and sign.
     */
    @Test
    public void testUserUiPkcs11WindowsToken() throws Exception {
        String sessionId = ui.initSignatureProcess(policyChoice);
        Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays
                .asList(originalFiles));
        ui.sendDocuments(sessionId, base64HashDoc, true);
        // 3ask password and certificate
        String password = P11PASSWORD;
        File f = new File(P11FILE);
        List<KeyStoreEntry> certPossibles = ui.getCertificates(
                KeystoreType.PKCS11,
                f.toString(), password, null);
        int countcert = 0;
        X509Certificate selectUserCert = (X509Certificate) certPossibles
                .get(countcert).getCertificateChain()[0];
        String selectAlias = certPossibles.get(countcert).getAlias();
        ui.sendCertificate(sessionId, selectUserCert.getEncoded());
        Map<String, String> allTbs = ui.getAllBase64HashTBS(sessionId);
        Map<String, String> signatures = ui.sign(allTbs, KeystoreType.PKCS11,
                f.toString(), selectAlias, password);
        ui.finalizeDocument(sessionId, signatures);
        ui.cleanSignatureProcess(sessionId, DELETE_ALL_FILES_END_PROCESS);
    }
    /**
     * Firefox flow: the same filters and CN search as the MSCAPI test, with KeystoreType.FIREFOX.
     */
    @Test
    public void testUserUiFirefox() throws Exception {
        String sessionId = ui.initSignatureProcess(policyChoice);
        Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays
                .asList(originalFiles));
        ui.sendDocuments(sessionId, base64HashDoc, true);
        // 3ask password and certificate
        KeystoreFilters filters = new KeystoreFilters();
        // digital signature
        filters.add(new KeyUsageSignatureFilter(false));
        filters.add(new IssuerDnCertificateFilter(
                new String[] {"AdminCA1"}));
        List<KeyStoreEntry> certPossibles = ui.getCertificates(KeystoreType.FIREFOX,
                null, null, filters);
        // Same index search as in the MSCAPI test: the first CN match, else the last entry.
        int countcert = -1;
        Iterator<KeyStoreEntry> ite = certPossibles.iterator();
        while (ite.hasNext()) {
            countcert++;
            KeyStoreEntry e = ite.next();
            if (e.getSubjectCN().equals(CHOOSECN)) {
                break;
            }
        }

        X509Certificate selectUserCert = (X509Certificate) certPossibles.get(
                countcert).getCertificateChain()[0];
        String selectAlias = certPossibles.get(countcert).getAlias();
        ui.sendCertificate(sessionId, selectUserCert.getEncoded());
        Map<String, String> allTbs = ui.getAllBase64HashTBS(sessionId);
        Map<String, String> signatures = ui.sign(allTbs,
                KeystoreType.FIREFOX, null, selectAlias, null);
        ui.finalizeDocument(sessionId, signatures);
        ui.cleanSignatureProcess(sessionId, DELETE_ALL_FILES_END_PROCESS);
    }

    /**
     * Keychain flow: like the MSCAPI test, but with an empty KeystoreFilters, so entries are
     * chosen only by the CN search.
     */
    public void testUserMacKeychain() throws Exception {
        String sessionId = ui.initSignatureProcess(policyChoice);
        Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays
                .asList(originalFiles));
        ui.sendDocuments(sessionId, base64HashDoc, true);
        // 3ask password and certificate
        KeystoreFilters filters = new KeystoreFilters();
        // The filter set is empty here, and the path and password are null.
        List<KeyStoreEntry> certPossibles = ui.getCertificates(
                KeystoreType.KEYCHAIN, null, null, filters);
        int countcert = -1;
        Iterator<KeyStoreEntry> ite = certPossibles.iterator();
        while (ite.hasNext()) {
            countcert++;
            KeyStoreEntry e = ite.next();
            if (e.getSubjectCN().equals(CHOOSECN)) {
                break;
            }
        }

        X509Certificate selectUserCert = (X509Certificate) certPossibles.get(
                countcert).getCertificateChain()[0];
        String selectAlias = certPossibles.get(countcert).getAlias();
        ui.sendCertificate(sessionId, selectUserCert.getEncoded());
        Map<String, String> allTbs = ui.getAllBase64HashTBS(sessionId);
        Map<String, String> signatures = ui.sign(allTbs, KeystoreType.KEYCHAIN,
                null, selectAlias, null);
        ui.finalizeDocument(sessionId, signatures);
        ui.cleanSignatureProcess(sessionId, DELETE_ALL_FILES_END_PROCESS);
    }

    /**
     * Parses /tmp2/signature.xml and prints, for each Signature element, whether core validation
     * passed; on failure it also prints the signature-value result and the result of each
     * reference.
     */
    public void testValidateAllXml() throws Exception {
        // Only signature.xml is read below; the listing serves only to return early when listFiles
        // gives null because /tmp2 cannot be listed.
        File[] filesXml = new File("/tmp2").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith("signature.xml"))
                    return true;
                else
                    return false;
            }
        });
        if (filesXml == null)
            return;
        File fileXml = new File("/tmp2", "signature.xml");

        // Load the input xml document, parse it and find the Signature
        // element.
        System.out.println("check:" + fileXml);
        try {
            // Instantiate the document to be validated
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(fileXml);
            // Signature elements are matched by the XML-DSig namespace and local name, which works
            // because the factory above is namespace aware.
            NodeList nl = doc.getElementsByTagNameNS(
                    XMLSignature.XMLNS, "Signature");
            // A file with no Signature element fails the method with XMLSignatureException.
            if (nl.getLength() == 0) {
                throw new XMLSignatureException("Cannot find any Signature elements");
            }

            for (int i = 0; i < nl.getLength(); i++) {
                // Each Signature element must carry an Id attribute; without one getNamedItem
                // returns null and this line throws.
                String id = nl.item(i).getAttributes().getNamedItem("Id").getNodeValue();

                // The provider class name comes from the jsr105Provider system property, with
                // XMLDSigRI as the default, and is instantiated by reflection for each signature.
                XMLSignatureFactory factory = XMLSignatureFactory.getInstance(
                        "DOM", (Provider) Class.forName(
                                System.getProperty(
                                        "jsr105Provider",
                                        "org.jcp.xml.dsig.internal.dom.XMLDSigRI")
                        ).newInstance()
                );
                DOMStructure domStructure = new DOMStructure(nl.item(i));
                XMLSignature signature = factory.unmarshalXMLSignature(domStructure);

                // The key used for checking is taken from the signature's own KeyInfo, so this
                // checks integrity against that embedded certificate, not trust in it.
                X509Certificate certificate = getSigningCertificate(signature);
                PublicKey publicKey = certificate.getPublicKey();
                // Validation context built from the signer certificate's
                // public key
                DOMValidateContext valContext = new DOMValidateContext(
                        publicKey, nl.item(i)
                );

                // The parent of a file built from "/tmp2" is never null, so the fallback to the
                // current directory is not reached on this path.
                File basedir = fileXml.getParentFile();
                if (basedir == null) {
                    basedir = new File(".");
                }
                // The base URI lets relative reference URIs resolve against the directory that
                // holds the XML file.
                valContext.setBaseURI(basedir.getCanonicalFile().toURI().toString());

                // core validation: signature value and all references
                boolean coreValidity = signature.validate(valContext);
                String signatureChecked = "Signature id=" + id;
                // Core validity is false if the signature value or any reference fails, so the two
                // are rechecked on their own to show which one failed.
                if (coreValidity == false) {
                    System.out.println(
                            signatureChecked + " failed core validation"
                    );
                    boolean sv = signature.getSignatureValue().validate(
                            valContext);
                    System.out.println(
                            signatureChecked + " signature validation: " + sv
                    );
                    // check the validation status of each Reference
                    Iterator<?> i3 = signature.getSignedInfo().getReferences().iterator();
                    // j counts references from 0 in SignedInfo order, so each printed index
                    // matches the reference's position.
                    for (int j = 0; i3.hasNext(); j++) {
                        Reference ref = (Reference) i3.next();
                        boolean refValid = ref.validate(valContext);
                        System.out.println(
                                signatureChecked + " - ref[" + j
                                        + "] \""
                                        + ref.getURI() + "\" validity status: "
                                        + refValid
                        );
                    }

                } else {
                    System.out.println(signatureChecked
                            + " has passed core validation");
                }
            }

        } catch (Exception e) {
            // Any exception is thrown again unchanged, so the test fails with the original cause.
            throw e;
        }
    }

    /**
     * Returns the first X509Certificate inside the first X509Data of the KeyInfo, and throws
     * SecurityException when either is absent.
     */
    private static X509Certificate getSigningCertificate(XMLSignature signature)
            throws GeneralSecurityException {
        X509Certificate certificate = null;

        // The KeyInfo content may mix X509Data with other types, so it is searched by type rather
        // than by position.
        List<?> keyInfo = signature.getKeyInfo().getContent();

        List<?> content = null;
        // Only the first X509Data is used, even when the KeyInfo holds more than one.
        for (Object o : keyInfo) {
            if (o instanceof X509Data) {
                content = ((X509Data) o).getContent();
                break;
            }
        }
        if (content == null) {
            throw new SecurityException("getSigningCertificate: X509Data element not found");
        }

        // X509Data content can also hold other X509 items, so items that are not certificates are
        // skipped.
        for (Object o : content) {
            if (o instanceof X509Certificate) {
                certificate = (X509Certificate) o;
                break;
            }
        }
        if (certificate == null) {
            throw new SecurityException("getSigningCertificate: X509Certificate element not found");
        }
        return certificate;
    }
    
}
