/*
 * Swing applet that lets a user pick an XML file or a ZIP archive, checks the XML signatures in it
 * and shows one table row per signature. init reads the debug, language and signaturePrefix
 * parameters and checks the runtime version. It then puts either an error label or a file field
 * with two buttons into the content pane. The browse button stores the chosen file in
 * selectedFile, and the check button runs verifySignature. verifySignature picks verifyArchiveZip
 * or verifyOneXmlSignature by extension; both call verifyXmlSignature once per file, and
 * displayResult then replaces the whole content pane with the combined result.
 */
package org.galtabex.linsign.client.applet.verify;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.galtabex.linsign.client.applet.MessageConstants;
import org.galtabex.linsign.utils.archive.XadesZipArchiveManager;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Applet verifying the XAdES signatures of an XML file or of a ZIP archive.
 *
 */
public class LinSignVerifyXadesApplet extends JApplet implements ActionListener {

	/** applet VERSION */
	private static final String VERSION = "1.0";

	/** Prefix filter DEFAULT value for find signatures in archive */
	private static final String PREFIX_FIND_SIGNATURE_FILTER = "Signature";
	
	/** debug mode */
	private boolean debug;
	
	/** True if the applet is correctly initialized */
	private boolean isinitok;
	
	/** selected file to verify */
	private File selectedFile;
	
	
	
	/** input button panel */
	private JTextField textFieldFile;
	private JButton browseButton;
	private JButton checkButton;

	/** table entries for result step */
	private List<SignatureTableEntry> signatureEntries;
	
	/** Represents the panel for inputs */
	private JPanel inputButtonPanel;
	
	/** Represents the prefix filter for find signatures in archive */
	private String signaturePrefix = PREFIX_FIND_SIGNATURE_FILTER;
	
	
	/**
	 * Initialization method that will be called after the applet is loaded into the browser.
	 */
	public void init() {
		super.init();

		// Starts true and is set false only by the version check below; isInitOk reports it.
		this.isinitok = true;
		this.selectedFile = null;
		
		// read parameter debug (by default false)
		String strdebug = this.getParameter("debug");
		// Only a case-insensitive "true" turns debug on; any other value, or no parameter, leaves
		// it false.
		if (strdebug != null) {
			if (strdebug.equalsIgnoreCase("true")) {
				this.debug = true;
			}
		}

		// init language for messages
		String lang = this.getParameter("language");
		// Without the parameter, MessageConstants keeps whatever bundle it already has loaded.
		if (lang != null) {
			Locale locale = new Locale(lang);
			MessageConstants.reloadBundleWithLocale(locale);
		}
		
		// init prefix for find signatures in archive
		String sigprefix = this.getParameter("signaturePrefix");
		// FindSignatureFilter reads this prefix when an archive is checked.
		if (sigprefix != null) {
			this.signaturePrefix = sigprefix;
		}
		
		if (debug) {
			appletLog("*** Applet Galtabex LinSign verify XAdES started version "
					+ VERSION);
			appletLog("param debug:" + debug);
			appletLog("param language:" + lang);
			appletLog("param signature prefix:" + this.signaturePrefix);
		}

		// check the JDK version
		if (!isJdk6orMore()) {
			// On an older runtime only the error label is shown, so the buttons and their
			// actionPerformed paths never exist.
			isinitok = false;
			appletLog("*** JDK MUST BE >= 1.6");
			inputButtonPanel = displayInitKO();
		}
		
		// init panel for selected file and button ok/ko
		if (isinitok) {
			inputButtonPanel = displayInputPanel();
		}
		// One of the two branches above always sets inputButtonPanel, because isinitok is false
		// exactly when the error panel was built.
		getContentPane().add(inputButtonPanel);

		setSize(1000, 200);
	}
	
	/**
	 * Initialization Ko
	 * 
	 * @return the panel
	 */
	private JPanel displayInitKO() {
		JPanel panelinit = new JPanel();
		panelinit.setLayout(new BoxLayout(panelinit, BoxLayout.X_AXIS));
		panelinit.setBackground(Color.WHITE);

		JLabel panellabel = new JLabel();
		panellabel.setText(MessageConstants
				.getmessage("linSignVerifyXadesApplet.error.jdk"));
		panelinit.add(panellabel);
		return panelinit;
	}
	
	/**
	 * Display Select file and Choice message in a panel(two button)
	 * 
	 * @return the panel
	 */
	private JPanel displayInputPanel() {
		JPanel panelbutton = new JPanel();
		panelbutton.setLayout(new BoxLayout(panelbutton, BoxLayout.X_AXIS));
		panelbutton.setBackground(Color.WHITE);

		textFieldFile = new JTextField();
		// Read-only, so the path changes only through the browse button, which keeps selectedFile
		// and the shown text in step.
		textFieldFile.setEditable(false);
		textFieldFile.setBackground(Color.WHITE);
		textFieldFile
				.setBorder(BorderFactory
						.createTitledBorder(MessageConstants
								.getmessage("linSignVerifyXadesApplet.titleborder.selected")));
		textFieldFile.setMaximumSize(new Dimension(700, 60));
		panelbutton.add(textFieldFile);

		// Create the buttons.
		browseButton = new JButton(MessageConstants
				.getmessage("linSignVerifyXadesApplet.browseButton"));

		checkButton = new JButton(MessageConstants
				.getmessage("linSignVerifyXadesApplet.checkButton"));

		// Add the buttons to panel
		panelbutton.add(Box.createRigidArea(new Dimension(10, 0)));
		panelbutton.add(browseButton);

		panelbutton.add(Box.createRigidArea(new Dimension(10, 0)));
		panelbutton.add(checkButton);

		// Add Button actionListener
		browseButton.addActionListener(this);
		checkButton.addActionListener(this);

		return panelbutton;
	}
	
	/**
	 * Display check file and table result in a panel
	 */
	private void displayResult(boolean status,
			List<SignatureTableEntry> signatureEntries) {

		// Panel signature signVerification
		JPanel signVerificationPanel = new JPanel();
		signVerificationPanel.setLayout(new BoxLayout(signVerificationPanel,
				BoxLayout.X_AXIS));
		signVerificationPanel.setBackground(Color.WHITE);

		JLabel icon = new JLabel();

		// status is true only when the list was non-empty and every entry validated (see
		// verifySignature); it picks both the icon and the message.
		if (status) {
			// getImageIcon throws if the image is not on the classpath.
			icon.setIcon(getImageIcon("images/signature-valid.png", null));
			signVerificationPanel.add(Box.createRigidArea(new Dimension(0, 70)));
			signVerificationPanel.add(icon);
			signVerificationPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			signVerificationPanel.add(new JLabel(MessageConstants
					.getmessage("linSignVerifyXadesApplet.signature.valid")));
		} else {
			icon.setIcon(getImageIcon("images/signature-failed.png", null));
			signVerificationPanel.add(Box.createRigidArea(new Dimension(0, 70)));
			signVerificationPanel.add(icon);
			signVerificationPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			signVerificationPanel
					.add(new JLabel(MessageConstants
							.getmessage("linSignVerifyXadesApplet.signature.failed")));
		}

		// Panel table
		JPanel tablePanel = new JPanel();
		tablePanel.setBorder(
				BorderFactory.createTitledBorder(MessageConstants.getmessage("linSignVerifyXadesApplet.table.title"))
			);
		tablePanel.setBackground(Color.WHITE);
		tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.X_AXIS));

		SignatureTable table = new SignatureTable(signatureEntries);
		table.setBackground(Color.WHITE);
		JScrollPane tableScrollpane = new JScrollPane(table);
		tableScrollpane.getViewport().setBackground(Color.WHITE);    
		tableScrollpane.setVisible(true);
		tablePanel.add(tableScrollpane);

		// All content to the name panel
		JPanel resultVerifyPanel = new JPanel();
		resultVerifyPanel.setLayout(new BoxLayout(resultVerifyPanel,
				BoxLayout.Y_AXIS));
		resultVerifyPanel.setBackground(Color.WHITE);

		resultVerifyPanel.add(signVerificationPanel); 
		
		resultVerifyPanel.add(Box.createVerticalStrut(10));
		resultVerifyPanel.add(tablePanel);
		resultVerifyPanel.add(Box.createVerticalGlue());

		// Add name Panel to content pane
		getContentPane().removeAll();
		getContentPane().add(resultVerifyPanel);
		getContentPane().validate();
	}
	
	/**
	 * Launch the filechooser
	 * 
	 * @return selected file
	 */
	public File AddfileChooser() {

		// UIManager defaults are global and are read when a JFileChooser is built, so they must be
		// put before the constructor below for the labels to be localized.
		UIManager
				.put("FileChooser.lookInLabelText",
						(MessageConstants
								.getmessage("linSignVerifyXadesApplet.FileChooser.lookInLabelText")));
		UIManager
				.put("FileChooser.filesOfTypeLabelText",
						(MessageConstants
								.getmessage("linSignVerifyXadesApplet.FileChooser.filesOfTypeLabelText")));
		UIManager
				.put("FileChooser.fileNameLabelText",
						(MessageConstants
								.getmessage("linSignVerifyXadesApplet.FileChooser.fileNameLabelText")));
		UIManager
				.put("FileChooser.upFolderToolTipText",
						(MessageConstants
								.getmessage("linSignVerifyXadesApplet.FileChooser.upFolderToolTipText")));
		UIManager
				.put("FileChooser.cancelButtonText",
						(MessageConstants
								.getmessage("linSignVerifyXadesApplet.FileChooser.cancelButtonText")));
		UIManager
				.put("FileChooser.cancelButtonToolTipText",
						(MessageConstants
								.getmessage("linSignVerifyXadesApplet.FileChooser.cancelButtonToolTipText")));

		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(MessageConstants
				.getmessage("linSignVerifyXadesApplet.browse.dialog.title"));
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setMultiSelectionEnabled(false);
		// The ZIP/XML filter is added alongside the chooser's accept-all filter, so other files
		// can still be picked; verifySignature then rejects them.
		chooser.addChoosableFileFilter(new VerifyFileFilter());
		int val = chooser
				.showDialog(
						getContentPane(),
						MessageConstants
								.getmessage("linSignVerifyXadesApplet.browse.dialog.buttonOk"));
		// Cancel, close or error all return null.
		if (val == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}

	/**
	 * Button choice actionPerformed method action.
	 * 
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == browseButton) {
			this.selectedFile = AddfileChooser();
			// Cancelling clears both the field and selectedFile, so a later check logs a message
			// instead of reusing the earlier file.
			if (this.selectedFile == null) {
				this.textFieldFile.setText("");
			} else {
				this.textFieldFile.setText(this.selectedFile.toString());
			}
		} else if (e.getSource() == checkButton) {
			verifySignature();
		}

	}
	
	
	public void stop() {
		if (debug) {
			appletLog("*** Applet Galtabex LinSign verify XAdES goodbye");
		}
		super.stop();
	}

	private void appletLog(String s) {
		System.err.println(s);
	}
	
	/**
	 * Test the JDK version.
	 * 
	 * @return true if the runtime version is 1.6 or more
	 */
	public boolean isJdk6orMore() {
		// The property read runs in a privileged block, so it uses this applet code's own
		// permissions whatever the callers further up the stack; the result is boxed and cast
		// back.
		return ((Boolean) AccessController
				.doPrivileged(new PrivilegedAction<Object>() {
					public Object run() {
						return isVersionOrmore("1.6.0");
					}
				}));
	}

	/**
	 * Test the JDK version.
	 * 
	 * @return true if the runtime version is 1.5 or more
	 */
	public boolean isJdk5orMore() {
		return ((Boolean) AccessController
				.doPrivileged(new PrivilegedAction<Object>() {
					public Object run() {
						return isVersionOrmore("1.5.0");
					}
				}));
	}

	/**
	 * Compare current java version and needs version.
	 * 
	 * @param versionatget
	 *            version necessary
	 * @return true if the current version is at least the necessary one
	 */
	private boolean isVersionOrmore(String versionatget) {
		boolean versionok = false;
		// The part before the first underscore is compared as a string, not numerically:
		// "1.6.0_45-b06" gives "1.6.0", which equals "1.6.0", so compareTo returns 0 and the check
		// passes.
		String[] cutversion = System.getProperty("java.runtime.version")
				.toUpperCase().trim().split("_");

		if (cutversion[0].compareTo(versionatget) > -1) {
			versionok = true;
		}
		return versionok;
	}
	
	/**
	 * Get the value of the isinitok
	 *
	 * @return True if the applet is correctly initialized
	 */
	public boolean isInitOk() {
		return ((Boolean) AccessController
				.doPrivileged(new PrivilegedAction<Object>() {
					public Object run() {
						return isinitok;
					}
				}));
	}
	
	/**
	 * Method verifySignature.
	 */
	public void verifySignature() {
		if (debug) {
			appletLog("Function verifySignature() is called.");
		}
		// Only .ZIP and .XML names, in any case, are checked; any other extension clears
		// signatureEntries and returns without changing the display.
		if (selectedFile!=null && selectedFile.exists()) {
			if (selectedFile.getName().toUpperCase().endsWith(".ZIP")) {
				signatureEntries = verifyArchiveZip(selectedFile);
			} else if (selectedFile.getName().toUpperCase().endsWith(".XML")) {
				signatureEntries = verifyOneXmlSignature(selectedFile);
			} else {
				appletLog("File with unknown extension?");
				signatureEntries = null;
				return;
			}
			// An empty list starts false, so an archive with no matching signature files counts as
			// failed; otherwise one failure fails the whole result, e.g. true, false, true gives
			// true & false & true = false.
			boolean status = !signatureEntries.isEmpty();
			for (SignatureTableEntry sigentry : signatureEntries) {
				status &= sigentry.getStatus();
			}
			displayResult(status, signatureEntries);
		} else {
			appletLog("Selected file is null?");
		}
	}
	
	private List<SignatureTableEntry> verifyArchiveZip(File selectedFile2) {
		if (debug) {
			appletLog("verifyArchiveZip()");
		}
		File tmpDir = new File("/tmp");
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		// Each call extracts into a fresh directory under /tmp named with a random UUID, so two
		// checks never write into the same folder.
		File unzipDir = new File("/tmp/zip"+UUID.randomUUID().toString());
		try {
			XadesZipArchiveManager.extract(selectedFile2, unzipDir);
			// Writes the field as well as returning it; verifySignature then stores the same list
			// into the field again.
			signatureEntries = new ArrayList<SignatureTableEntry>();
			// Only top-level files accepted by FindSignatureFilter are verified, each on its own.
			// Other extracted files are read only when a signature's references point at them,
			// resolved through the base URI set in verifyXmlSignature.
			for (File file : unzipDir.listFiles(new FindSignatureFilter())) {
				SignatureTableEntry sigentry = verifyXmlSignature(file);
				signatureEntries.add(sigentry);
				if (debug) {
					appletLog("signature:" 
							+ file + " is " 
							+ sigentry.getStatus());
				}
			}
		} catch (IOException e) {
			// An archive that cannot be extracted yields an empty list, which verifySignature
			// shows as failed.
			signatureEntries = new ArrayList<SignatureTableEntry>();
			if (debug) {
				appletLog("verifyArchiveZip(): BAD ZIP");
				e.printStackTrace();
			}
		} finally {
			// Runs on success and on failure, so the extracted tree is removed either way.
			if (unzipDir.exists()) {
				XadesZipArchiveManager.deleteDirectory(unzipDir);
			}
		}
		return signatureEntries;
	}
	
	private List<SignatureTableEntry> verifyOneXmlSignature(File file) {
		if (debug) {
			appletLog("verifyOneXmlSignature()");
		}
		// This local list shadows the field; verifySignature stores the returned list into the
		// field.
		List<SignatureTableEntry> signatureEntries = new ArrayList<SignatureTableEntry>();
		SignatureTableEntry sigentry = verifyXmlSignature(file);
		signatureEntries.add(sigentry);
		if (debug) {
			appletLog("signature:" 
					+ file + " is " 
					+ sigentry.getStatus());
		}
		return signatureEntries;
	}
	
	private SignatureTableEntry verifyXmlSignature(File selectedFile2) {
		if (debug) {
			appletLog("verifyXmlSignature()");
		}
		// index stays 0, so only the first Signature element and the first SigningTime in the
		// document are used, even if the file holds more.
		int index = 0;
		SignatureTableEntry signatureEntry = new SignatureTableEntry();
		boolean status = false;
		try {
			// Parse the document containing the XMLSignature
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for the getElementsByTagNameNS lookups below.
			dbf.setNamespaceAware(true);
			// no external entities or external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc;
			// try-with-resources closes the stream even when parsing throws.
			try (FileInputStream fis = new FileInputStream(selectedFile2)) {
				doc = db.parse(fis);
			}

			NodeList sigElement = doc.getElementsByTagNameNS(
					XMLSignature.XMLNS, "Signature");
			if (sigElement.getLength()==0) {
				throw new XMLSignatureException("Cannot find Signature element");
			}
			if (index>sigElement.getLength()-1) {
				throw new XMLSignatureException("Cannot find Signature position " + index);
			}
			// The Id is used only in the stderr log written when validation fails.
			String id =  ((org.w3c.dom.Element) sigElement.item(index)).getAttribute("Id");
			
			// The jsr105Provider system property can override the provider class. A class that is
			// missing or cannot be instantiated ends in the catch blocks below with status false.
			String providerName = System.getProperty("jsr105Provider",
					"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			@SuppressWarnings("unchecked")
			Class<Provider> pc = (Class<Provider>) Class.forName(providerName);
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", pc
					.newInstance());
			// Unmarshal the XMLSignature
			XMLSignature signature = fac
					.unmarshalXMLSignature(new DOMStructure(sigElement.item(index)));
			// Validation uses the public key of the certificate chosen from KeyInfo.
			X509Certificate certificate = getSigningCertificate(signature);
			PublicKey publicKey = certificate.getPublicKey();
			
			// SigningTime is looked up in the XAdES 1.3.2 namespace; a file without one fails with
			// XMLSignatureException even when its cryptographic signature would verify.
			NodeList signTime = doc.getElementsByTagNameNS(
					"http://uri.etsi.org/01903/v1.3.2#", "SigningTime");
			if (signTime.item(index) == null) {
				throw new XMLSignatureException("Cannot find Signature SigningTime " + index);
			}
			Date signingTime = null;
			try {
				// xsd:dateTime, in its time zone when it gives one
				signingTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						signTime.item(index).getTextContent()).toGregorianCalendar().getTime();
			} catch (IllegalArgumentException | DatatypeConfigurationException e) {
				// A malformed time is reported the same way as a missing one.
				throw new XMLSignatureException("Cannot find Signature SigningTime " + index);
			}
			// These fields are filled only after the certificate and the time were found; an
			// earlier failure returns the entry without them and with status false.
			signatureEntry.setIssuerDN(
					certificate.getIssuerDN().toString()
					);
			signatureEntry.setSubjectDN(
					certificate.getSubjectDN().toString()
					);
			
			signatureEntry.setSignatureDate(signingTime);
			
			
			DOMValidateContext valContext = new DOMValidateContext(publicKey,
					sigElement.item(index));
			// base uri
			File file = selectedFile2.getParentFile();
			if (file==null) {
				file = new File(".");
			}
			valContext.setBaseURI(file.getCanonicalFile().toURI().toString());
			// the #...-SignedProperties references need the Id attributes registered as IDs
			NodeList signedProperties = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
			// Every SignedProperties element in the document is registered, not only the one under
			// the chosen signature.
			for (int i = 0; i < signedProperties.getLength(); i++) {
				valContext.setIdAttributeNS((org.w3c.dom.Element) signedProperties.item(i), null, "Id");
			}
			// Validate the XMLSignature
			boolean coreValidity = signature.validate(valContext);
			
			// Check core validation status
			if (coreValidity == false) {
				String signatureID = "Signature id="+id;
				System.err.println(signatureID+" failed core validation");
				boolean sv = signature.getSignatureValue().validate(valContext);
				System.err.println(signatureID+" signature validation status: " +
						sv);
				// check the validation status of each Reference
				Iterator<?> i = signature.getSignedInfo().getReferences().iterator();
				for (int j = 0; i.hasNext(); j++) {
					Reference ref = (Reference) i.next();
					boolean refValid = ref.validate(valContext);
					System.err.println(signatureID+" - ref["+j+"] "+ref.getURI()+" validity status: " +
						refValid);
				}
				status = false;
			} else {
				status = true;
			}
		}  catch (FileNotFoundException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (DOMException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (SAXException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (IOException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (ParserConfigurationException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (InstantiationException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			status = false;
		} catch (ClassNotFoundException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (MarshalException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (GeneralSecurityException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		} catch (XMLSignatureException e) {
			if (debug) {
				e.printStackTrace();
			}
			status = false;
		}

		if (status) {
			signatureEntry.setStatus(true);
		} else {
			signatureEntry.setStatus(false);
		}
		return signatureEntry;
	}
	
	
	
	/**
	 * Finds the key with which the document was signed and returns its
	 * certificate.
	 */
	private static X509Certificate getSigningCertificate(XMLSignature sig)
			throws GeneralSecurityException {
		// Select the key
		// 1. Extract the key(s) and certificate(s) from the document.
		List<?> keyInfoElements = sig.getKeyInfo().getContent();
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		X500Principal issuer = null;
		BigInteger serial = null;
		PublicKey pk = null;
		X509Certificate cert = null;
		List<?> certData = null;
		for (Object x : keyInfoElements) {
			if (x instanceof KeyValue) {
				pk = ((KeyValue) x).getPublicKey();
			} else if (x instanceof X509Data) {
				certData = ((X509Data) x).getContent();
			}
		}

		// A KeyInfo without X509Data is rejected at once.
		if (certData == null) {
			throw new SecurityException("X509Data element not found");
		}
		// Identify the end certificate if the signing key is specified by an
		// X509IssuerSerial.
		if (pk == null) {
			for (Object x : certData) {
				if (x instanceof X509IssuerSerial) {
					X509IssuerSerial xserial = (X509IssuerSerial) x;
					issuer = new X500Principal(xserial.getIssuerName());
					serial = xserial.getSerialNumber();
					break;
				}
			}
			// If cannot locate end certificate, explode.
			if (issuer == null) {
				throw new KeyException(
						"X509 IssuerSerial not found. Cannot identify the end certificate");
			}
		}

		// Iterate through all the X509 certificates in the document (if any).
		for (Object x : certData) {
			if (x instanceof X509Certificate) {
				X509Certificate xc = (X509Certificate) x;
				certs.add(xc);
				// & evaluates both sides; when pk is null, equals(null) is false, so control falls
				// to the issuer/serial test.
				if ((pk != null) & xc.getPublicKey().equals(pk)) {
					cert = xc;
				} else if (xc.getIssuerX500Principal().equals(issuer)) {
					if (xc.getSerialNumber().equals(serial)) {
						pk = xc.getPublicKey();
						cert = xc;
					}
				}
			}
		}
		// pk can still be null here only on the IssuerSerial path, when no certificate had that
		// issuer and serial.
		if (pk == null) {
			throw new KeyException("End certificate "
					+ issuer.getName().toString()
					+ " corresponding to the X509 IssuerSerial"
					+ " is not found.");
		}

		return cert;
	}
	
	public static ImageIcon getImageIcon(String path,final String description) {
		// The path is resolved by the class loader, so it is relative to the classpath root; a
		// missing image throws RuntimeException instead of returning null.
		URL imgURL = LinSignVerifyXadesApplet.class.getClassLoader().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			throw new RuntimeException("resource not found:"+path);
		}
	}
	
	/**
     * File chooser filter accepting directories, ZIP archives and XML files.
     *
     */
    private class VerifyFileFilter extends javax.swing.filechooser.FileFilter {
              
        public VerifyFileFilter() {
        }
            
        /*
        * (non-Javadoc)
        * 
        * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
        */
        public boolean accept(File f) {
            // Directories must be accepted so the chooser can navigate into them.
            if (f.isDirectory()) {
                    return true;
            }
            String upperCaseName = f.getName().toUpperCase();
            if (upperCaseName != null) {
                return (upperCaseName.endsWith(".ZIP")
                        ||  upperCaseName.endsWith(".XML")
                        );
            }
           
            return false;
        }

        /*
        * (non-Javadoc)
        * 
        * @see javax.swing.filechooser.FileFilter#getDescription()
        */
        public String getDescription() {
            String filterType = MessageConstants
                    .getmessage("linSignVerifyXadesApplet.fileFilter.files");
            return MessageConstants.getmessage(
                    "linSignVerifyXadesApplet.fileFilter.description",
                    filterType);
        }
    }
    
    private class FindSignatureFilter implements FileFilter{

		public FindSignatureFilter() {
		}
    	
		public boolean accept(File f) {
            // Matching ignores case on both name and prefix: with the default prefix,
            // "signatures.xml" and "SIGNATURE1.XML" qualify but "sig.xml" does not. The prefix is
            // read from the enclosing applet on each call.
            if (f.isDirectory()) {
            	return false;
            }
            String filename = f.getName().toUpperCase();
            
           	return (filename.endsWith(".XML"))
            		&&
                    filename.startsWith(signaturePrefix.toUpperCase())
                    ;
        }
    	
    }
    
    
}
