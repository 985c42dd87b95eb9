/*
 * Runs an end-to-end detached XAdES signing flow through UiService for several keystore types,
 * then checks that the resulting archive holds a valid XML signature. start() runs once and fills
 * the shared static state: the single input file, a UiService wired to a ServerImpl and a
 * SignatureServiceImpl, and the policy OID. Each test then makes the same calls on that service,
 * all keyed by the id from initSignatureProcess: hash and send the document, pick a certificate,
 * send it, fetch the data to be signed, sign locally, finalize, validate, then clean up.
 * Validation extracts the finalized zip and checks each Signature element with the JSR 105 XML
 * signature API, printing the results.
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

import javax.xml.crypto.XMLStructure;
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
import org.galtabex.linsign.utils.archive.XadesZipArchiveManager;
import org.galtabex.linsign.utils.encode.HashUtils;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestUiCmdDetachedXades {

	/**
	 * Every path below except the PKCS#11 library is built from this root, so moving the test
	 * resources only needs this value changed.
	 */
	public final static String WORKSPACE = "/DEV_JAVA/workspace_esignbox/linSign";
	public final static String P12FILE = WORKSPACE+"/src/test/resources/web1.p12";
	public final static String JKSFILE = WORKSPACE+"/src/test/resources/web1.jks";
	public final static String P11FILE = "C:/WINDOWS/system32/eTPKCS11.dll";
	/**
	 * start() lists this directory and keeps only the entry whose name equals XADES_TEST_FILE,
	 * ignoring case, so each test signs that single document.
	 */
	public final static String READ_FILES_FROM_DIR = WORKSPACE+"/src/test/resources/files/testUICmd";
	public final static String XADES_TEST_FILE = "textpourxades.txt";
	public final static String P12PASSWORD = "password";
	public final static String JKSPASSWORD = "password";
	public final static String P11PASSWORD = "crotale";
	/** test sign contains this CN */
	public final static String CHOOSECN = "web1";

	
	/**
	 * Policy OID passed to initSignatureProcess; if set to null, start() uses the first OID that
	 * SignaturePolicies reports instead.
	 */
	public final static String OID_POLICY_CHOICE = "a.b.c.3";
	
	// useful to check documents
	public final static boolean DELETE_ALL_FILES_END_PROCESS = false;
	
	
	/**
	 * Filled once by start() and read by every test; listFiles gives null when the directory is
	 * missing, and Arrays.asList then throws in each test.
	 */
	public static File []originalFiles;
	/**
	 * One service instance is shared by all tests, and each test opens its own signature process
	 * on it, identified by the id that initSignatureProcess returns.
	 */
	public static UiService ui;
	public static String policyChoice;
	/**
	 * Runs once before any test; the tests rely on originalFiles, ui and policyChoice all being
	 * set here.
	 */
	@BeforeClass
	public static void start(){
		//read Files
		File dir = new File(READ_FILES_FROM_DIR);
		originalFiles = dir.listFiles(new FilenameFilter() {
			
			// Names ending in .svn are rejected first; any other name passes only on a
			// case-insensitive exact match, so the result holds zero or one file.
			public boolean accept(File dir, String name) {
				if (name.endsWith(".svn"))
					return false;
				return name.equalsIgnoreCase(XADES_TEST_FILE);
			}
		});
		
		ServerImpl serverImpl = new ServerImpl();
		SignatureServiceImpl signatureServiceImpl = new SignatureServiceImpl();
		// The setters are reached through casts to UiServiceImpl, so ui must stay that concrete
		// type for this wiring to work.
		ui = new UiServiceImpl();
		((UiServiceImpl)ui).setServerInterface(serverImpl);
		((UiServiceImpl)ui).setSignatureService(signatureServiceImpl);
		
		// The fallback takes whatever the iterator of the available OIDs yields first.
		if (OID_POLICY_CHOICE==null){
			policyChoice =  SignaturePolicies.getInstance().getAvailableSignaturePolicyOID().iterator().next();
		}else 
			policyChoice = OID_POLICY_CHOICE;
	}
	
	/** check all Xmls of the Xades archive and print content */
	private void unzipAndValidateSignedXades(File xadesZip) throws Exception{
		// Extraction always goes to this fixed directory, and earlier contents are deleted first
		// so validation only sees files from the current archive.
		File tmpdir = new File("/tmp2");
		if (tmpdir.exists())
			XadesZipArchiveManager.deleteDirectory(tmpdir);

		// The archive is expected to hold a signature.xml at its top level, which
		// testValidateAllXml reads.
		org.galtabex.linsign.utils.archive.XadesZipArchiveManager.extract(xadesZip, tmpdir);
		testValidateAllXml(tmpdir);
	}
	
	/** validate every Signature element of the extracted signature.xml and print the result */
	private void testValidateAllXml(File tmpdir) throws Exception{
		// The filter's result only decides whether to go on: a null result, meaning tmpdir is not
		// a readable directory, returns quietly; the file parsed is always tmpdir/signature.xml.
		File[] xmls = tmpdir.listFiles(new FilenameFilter() {
			
			public boolean accept(File arg0, String fileName) {
				if (fileName.endsWith("signature.xml"))
					return true;
				else
					return false;
			}
		});
		
		if (xmls==null) 
			return;
		File xmlfile = new File(tmpdir, "signature.xml");
		System.out.println("check:"+xmlfile);

		
    try {
	      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	      // Namespace awareness is needed so that getElementsByTagNameNS and the DOM unmarshalling
	      // find elements in the XMLDSig namespace.
	      dbf.setNamespaceAware(true);
	      Document doc = dbf.newDocumentBuilder().parse(xmlfile);
	      NodeList nl =
	          doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
	      // A file with no Signature element is treated as a failure rather than an empty pass.
	      if (nl.getLength() == 0) {
	        throw new XMLSignatureException("Cannot find any Signature elements");
	      }
	      for (int i = 0; i < nl.getLength(); i++) {
	          // Each Signature element must carry an Id attribute; without one, getNamedItem
	          // returns null and the test stops with a NullPointerException.
	          String id = nl.item(i).getAttributes().getNamedItem("Id").getNodeValue();
	          // The provider class name comes from the jsr105Provider system property and defaults
	          // to the JSR 105 reference implementation; it is instantiated by reflection on every
	          // pass of the loop.
	          XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
	              (Provider)Class.forName
	              (System.getProperty("jsr105Provider",
	                                  "org.jcp.xml.dsig.internal.dom.XMLDSigRI")).newInstance());
	          
	          Node sigElement = nl.item(i);
	          XMLStructure xmlSigStructure = new DOMStructure(sigElement);
	          XMLSignature signature = fac.unmarshalXMLSignature(xmlSigStructure);
	          // public key of the first X509Certificate found in the KeyInfo
	          X509Certificate certificate = getSigningCertificate(signature);
	          // The key comes from the certificate embedded in the signature itself, so this
	          // proves that the signature and its references are intact, not who signed.
	          PublicKey publicKey = certificate.getPublicKey();
	          //2° :reference to the signature element (node) to validate
	          DOMValidateContext valContext = new DOMValidateContext
	              (publicKey, nl.item(i));

	          // Set base URI, otherwise the references of detached signatures cannot be resolved
		    	File parent = xmlfile.getParentFile();
		    	// getParentFile is null only for a bare relative name; falling back to the current
		    	// directory keeps the base URI defined.
		    	if (parent==null)	    		
		    		parent = new File(".");
		    	// The canonical directory becomes a file URI, so relative Reference URIs, such as
		    	// the name of the detached document, resolve against the extracted files.
		    	valContext.setBaseURI(parent.getCanonicalFile().toURI().toString());	          

	          // Validate the XMLSignature
	          boolean coreValidity = signature.validate(valContext);
	          // Check core validation status
	          String label = "Signature id="+id;
	          // On failure, the signature value and each reference are validated separately, so
	          // the output shows whether the SignedInfo signature or a particular digest failed.
	          if (coreValidity == false) {
	              System.out.println(label + " failed core validation");
	              boolean sv = signature.getSignatureValue().validate(valContext);
	              System.out.println(label + " signature validation: " + sv);
	              boolean refValid;
	              int k = 0;
	              // k follows the order of the references in SignedInfo, so ref[0] is the first
	              // Reference listed.
	              for (Iterator ir = signature.getSignedInfo().getReferences().iterator(); ir.hasNext(); ) {
	                  Reference ref = (Reference)ir.next();
	                  refValid = ref.validate(valContext);
	                  System.out.println(label + " - ref["+k+"] \""+ref.getURI()+"\" validity status: " + refValid);
	                  k++;
	              }
	          } else {
	              System.out.println(label + " has passed core validation");
	          }
	      }

      } catch (Exception e) {
          throw e;
      }
		
	}
  /**
   * Takes the first X509Data in the KeyInfo and, inside it, the first entry that is an
   * X509Certificate; other X509Data content is skipped, and a missing X509Data or certificate
   * raises SecurityException.
   */
  private static X509Certificate getSigningCertificate(XMLSignature signature) throws GeneralSecurityException {
      X509Certificate certificate = null;
      List keyInfoContent = signature.getKeyInfo().getContent();
      List certlist = null;
      for (Iterator it = keyInfoContent.iterator(); it.hasNext();){
    	  Object keyInfoItem = it.next();
		if (keyInfoItem instanceof X509Data) {
              certlist =  ((X509Data)keyInfoItem).getContent();
              break;
          }
      }
      if (null == certlist) {
          throw new SecurityException("getSigningCertificate: X509Data element not found");
      }
      for (Iterator it = certlist.iterator(); it.hasNext();){
    	  Object certel = it.next();
		if (certel instanceof X509Certificate) {
              certificate = (X509Certificate)certel;
              break;
          }
      }
      if (null == certificate) {
          throw new SecurityException("getSigningCertificate: X509Certificate element not found");
      }
      return certificate;
  }
	
	
	/**
	 * Signs with a PKCS12 file, using the first entry that getCertificates lists.
	 */
	@Test
	public void testUserUiP12() throws Exception {
		
		// Every later call in this flow passes this id back so the service acts on the same
		// signature process.
		String myzippedSignatureId = ui.initSignatureProcess(policyChoice);
		
		//read and hash
		Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays.asList(originalFiles));
		// The map from HashUtils pairs a string key with each input file and is sent as the
		// documents of this process.
		ui.sendDocuments(myzippedSignatureId, base64HashDoc, true);
		
		
		String motdepasse = P12PASSWORD;
		File p12choose = new File(P12FILE);
		
		List<KeyStoreEntry> list = ui.getCertificates(KeystoreType.PKCS12, p12choose.toString(), motdepasse, null);
		int i = 0;
		// Index 0 takes whichever entry the keystore lists first, and element 0 of its chain is
		// used as the signing certificate.
		X509Certificate chosencertificate = (X509Certificate)list.get(i).getCertificateChain()[0];
		String aliascertificate = list.get(i).getAlias();
			
		
		// The next four calls go in this order: register the DER-encoded signer certificate, fetch
		// the per-document data to be signed, sign it locally, then hand the signatures back for
		// assembly.
		ui.sendCertificate(myzippedSignatureId, chosencertificate.getEncoded());
		Map<String, String> signaturetokens = ui.getAllBase64HashTBS(myzippedSignatureId);
		// Signing uses the keystore path, alias and password locally; only the resulting map of
		// signatures is passed to finalizeDocument.
		Map<String, String> signatures = ui.sign(signaturetokens, KeystoreType.PKCS12, p12choose.toString(), aliascertificate, motdepasse);
		ui.finalizeDocument(myzippedSignatureId, signatures);
		
		// Only the first finalized file is validated, which matches the single input document.
		unzipAndValidateSignedXades(ui.getFinalizedDocument(myzippedSignatureId).get(0));
		
		ui.cleanSignatureProcess(myzippedSignatureId, DELETE_ALL_FILES_END_PROCESS);
	}
	
	
	@Test
	public void testUserUiMSCAPI() throws Exception {
		
		String myzippedSignatureId = ui.initSignatureProcess(policyChoice);
		
		//read and hash
		Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays.asList(originalFiles));
		ui.sendDocuments(myzippedSignatureId, base64HashDoc, true);
		
		
		KeystoreFilters filters = new KeystoreFilters();
		filters.add(new KeyUsageSignatureFilter(false));
		filters.add(new IssuerDnCertificateFilter(new String[] {"AdminCA1"}));
		// The Windows store takes no path or password; the filters keep entries that pass both the
		// key-usage filter and the issuer DN filter.
		List<KeyStoreEntry> list = ui.getCertificates(KeystoreType.MSCAPI, null, null, filters);
		
		// Starting at -1 makes i the index of the matching entry after the break; if no entry
		// matches, i ends on the last entry, and on an empty list it stays -1 so get throws.
		int i = -1;
		for (KeyStoreEntry v : list) {
			i++;
			if (v.getSubjectCN().equals(CHOOSECN))
				break;
		}
		X509Certificate chosencertificate = (X509Certificate)list.get(i).getCertificateChain()[0];
		String aliascertificate = list.get(i).getAlias();
			
		
		ui.sendCertificate(myzippedSignatureId, chosencertificate.getEncoded());
		Map<String, String> signaturetokens = ui.getAllBase64HashTBS(myzippedSignatureId);
		// Path and password are null here as well, matching the getCertificates call above.
		Map<String, String> signatures = ui.sign(signaturetokens, KeystoreType.MSCAPI, null, aliascertificate, null);
		ui.finalizeDocument(myzippedSignatureId, signatures);
		
		unzipAndValidateSignedXades(ui.getFinalizedDocument(myzippedSignatureId).get(0));
		
		ui.cleanSignatureProcess(myzippedSignatureId, DELETE_ALL_FILES_END_PROCESS);
	}
	
	@Test
	public void testUserUiJks() throws Exception {
		
		String myzippedSignatureId = ui.initSignatureProcess(policyChoice);
		
		//read and hash
		Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays.asList(originalFiles));
		ui.sendDocuments(myzippedSignatureId, base64HashDoc, true);
		
		
		String motdepasse = JKSPASSWORD;
		File choose = new File(JKSFILE);
		
		List<KeyStoreEntry> list = ui.getCertificates(KeystoreType.JKS, choose.toString(), motdepasse, null);
		int i = 0;
		X509Certificate chosencertificate = (X509Certificate)list.get(i).getCertificateChain()[0];
		String aliascertificate = list.get(i).getAlias();
			
		
		ui.sendCertificate(myzippedSignatureId, chosencertificate.getEncoded());
		Map<String, String> signaturetokens = ui.getAllBase64HashTBS(myzippedSignatureId);
		Map<String, String> signatures = ui.sign(signaturetokens, KeystoreType.JKS, choose.toString(), aliascertificate, motdepasse);
		ui.finalizeDocument(myzippedSignatureId, signatures);
		
		unzipAndValidateSignedXades(ui.getFinalizedDocument(myzippedSignatureId).get(0));
		
		ui.cleanSignatureProcess(myzippedSignatureId, DELETE_ALL_FILES_END_PROCESS);
	}
	
	
	/**
	 * For PKCS11, the path argument is the native library file rather than a keystore file, and
	 * the same path and password are given again to sign.
	 */
	@Test
	public void testUserUiPkcs11WindowsToken() throws Exception {
		
		String myzippedSignatureId = ui.initSignatureProcess(policyChoice);
		
		//read and hash
		Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays.asList(originalFiles));
		ui.sendDocuments(myzippedSignatureId, base64HashDoc, true);
		
		String motdepasse = P11PASSWORD;
		File p11Library = new File(P11FILE);
		
		// Index 0 below takes the first entry the token exposes.
		List<KeyStoreEntry> list = ui.getCertificates(KeystoreType.PKCS11, p11Library.toString(), motdepasse, null);
		int i = 0;
		X509Certificate chosencertificate = (X509Certificate)list.get(i).getCertificateChain()[0];
		String aliascertificate = list.get(i).getAlias();
			
		
		ui.sendCertificate(myzippedSignatureId, chosencertificate.getEncoded());
		Map<String, String> signaturetokens = ui.getAllBase64HashTBS(myzippedSignatureId);
		Map<String, String> signatures = ui.sign(signaturetokens, KeystoreType.PKCS11, p11Library.toString(), aliascertificate, motdepasse);
		ui.finalizeDocument(myzippedSignatureId, signatures);
		
		unzipAndValidateSignedXades(ui.getFinalizedDocument(myzippedSignatureId).get(0));
		
		ui.cleanSignatureProcess(myzippedSignatureId, DELETE_ALL_FILES_END_PROCESS);
	}
	
	
	/**
	 * Same flow as the Windows store test but on the FIREFOX keystore type, with identical filters
	 * and the same CN-based selection.
	 */
	@Test
	public void testUserUiFirefox() throws Exception {
		
		String myzippedSignatureId = ui.initSignatureProcess(policyChoice);
		
		//read and hash
		Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays.asList(originalFiles));
		ui.sendDocuments(myzippedSignatureId, base64HashDoc, true);
		
		KeystoreFilters filters = new KeystoreFilters();
		filters.add(new KeyUsageSignatureFilter(false));
		filters.add(new IssuerDnCertificateFilter(new String[] {"AdminCA1"}));
		List<KeyStoreEntry> list = ui.getCertificates(KeystoreType.FIREFOX, null, null, filters);
		
		int i = -1;
		for (KeyStoreEntry v : list) {
			i++;
			if (v.getSubjectCN().equals(CHOOSECN))
				break;
		}
		X509Certificate chosencertificate = (X509Certificate)list.get(i).getCertificateChain()[0];
		String aliascertificate = list.get(i).getAlias();
			
		
		ui.sendCertificate(myzippedSignatureId, chosencertificate.getEncoded());
		Map<String, String> signaturetokens = ui.getAllBase64HashTBS(myzippedSignatureId);
		Map<String, String> signatures = ui.sign(signaturetokens, KeystoreType.FIREFOX, null, aliascertificate, null);
		ui.finalizeDocument(myzippedSignatureId, signatures);
		
		unzipAndValidateSignedXades(ui.getFinalizedDocument(myzippedSignatureId).get(0));
		
		ui.cleanSignatureProcess(myzippedSignatureId, DELETE_ALL_FILES_END_PROCESS);
	}

	/**
	 * Uses the KEYCHAIN type with an empty filter set, so every entry returned is compared against
	 * CHOOSECN.
	 */
	public void testUserMacKeychain() throws Exception {
		
		String myzippedSignatureId = ui.initSignatureProcess(policyChoice);
		
		//read and hash
		Map<String, File> base64HashDoc = HashUtils.hashSha1withBase64(Arrays.asList(originalFiles));
		ui.sendDocuments(myzippedSignatureId, base64HashDoc, true);
		
		KeystoreFilters filters = new KeystoreFilters();
		List<KeyStoreEntry> list = ui.getCertificates(KeystoreType.KEYCHAIN, null, null, filters);
		
		int i = -1;
		for (KeyStoreEntry v : list) {
			i++;
			if (v.getSubjectCN().equals(CHOOSECN))
				break;
		}
		X509Certificate chosencertificate = (X509Certificate)list.get(i).getCertificateChain()[0];
		String aliascertificate = list.get(i).getAlias();
			
		
		ui.sendCertificate(myzippedSignatureId, chosencertificate.getEncoded());
		Map<String, String> signaturetokens = ui.getAllBase64HashTBS(myzippedSignatureId);
		// As with the other system stores, no path or password is passed; the entry is identified
		// only by its alias.
		Map<String, String> signatures = ui.sign(signaturetokens, KeystoreType.KEYCHAIN, null, aliascertificate, null);
		ui.finalizeDocument(myzippedSignatureId, signatures);
		
		unzipAndValidateSignedXades(ui.getFinalizedDocument(myzippedSignatureId).get(0));
		
		ui.cleanSignatureProcess(myzippedSignatureId, DELETE_ALL_FILES_END_PROCESS);
	}
	
	

}
