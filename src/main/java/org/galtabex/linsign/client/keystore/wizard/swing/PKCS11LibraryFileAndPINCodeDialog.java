/*
 * A Swing dialog that collects a PKCS#11 library path, a PKCS#11 configuration text and a smart
 * card PIN. run() first fills the path and config fields from a properties file in the user's home
 * directory. If that file cannot be read, it falls back to the signature policy's defaults. It
 * then shows the dialog and writes the fields back only when OK was pressed. actionPerformed
 * handles the buttons: Browse sets the path, Reset deletes the saved file and calls run again, and
 * OK and Cancel set mResult and hide the dialog. Callers read the entered values through the
 * getters once run returns.
 */
package org.galtabex.linsign.client.keystore.wizard.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.galtabex.linsign.client.applet.MessageConstants;
import org.galtabex.linsign.client.keystore.KeyStoreUtils;
import org.galtabex.linsign.exceptions.KeystoreAccessBadPasswordException;
import org.galtabex.linsign.exceptions.KeystoreAccessException;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

public class PKCS11LibraryFileAndPINCodeDialog extends JDialog implements ActionListener {
	
	/**
	 * Name of the settings file, placed directly in the user's home directory by
	 * getConfigFileName.
	 */
	private static final String CONFIG_FILE_NAME = ".linsignP11.config";
	
	/**
	 * Property keys shared by loadSettings and saveSettings; renaming either one makes values
	 * saved earlier unreadable.
	 */
	private static final String PKCS11_LIBRARY_FILE_NAME_KEY = "last-PKCS11-file-name";
	
	private static final String PKCS11_CONFIG_KEY = "last-PKCS11-config";
	
	private JLabel errorLabel = new JLabel();
	
	private JButton mBrowseForLibraryFileButton = new JButton();
	
	private JButton mResetButton = new JButton();
	
	private JTextField mLibraryFileNameTextField = new JTextField();
	
	private JTextArea mP11ConfigTextArea = new JTextArea();
	
	private JLabel mP11ConfigLabel = new JLabel();
	
	private JScrollPane mP11ConfigScroll;
	
	private JLabel mChooseLibraryFileLabel = new JLabel();
	
	/**
	 * Declared as JTextField but built as a JPasswordField, so typed characters are masked while
	 * getSmartCardPINCode still reads them through getText.
	 */
	private JTextField mPINCodeTextField = new JPasswordField(); 
	
	private JLabel mEnterPINCodeLabel = new JLabel();
	
	private JButton mOKButton = new JButton();
	
	private JButton mCancelButton = new JButton();
	
	/**
	 * Set to true only by the OK button; run returns it and saves settings only when it is true.
	 */
	private boolean mResult = false;	

	/**
	 * Dereferenced without a null check in the constructor and in run, so the policy passed in
	 * must not be null.
	 */
	private SignaturePolicy currentSignaturePolicy=null;
	
	/**
	 * Constructor
	 */
	public PKCS11LibraryFileAndPINCodeDialog (boolean isP11UpdateVisible, String anErrorToShow, SignaturePolicy aSignaturePolicy) {
		// Delegates with no parent frame and modal set to true, so setVisible(true) in run blocks
		// until OK or Cancel hides the dialog.
		this (isP11UpdateVisible, anErrorToShow, null, true, aSignaturePolicy);
	}
	
	/**
	 * Constructor
	 */
	public PKCS11LibraryFileAndPINCodeDialog (boolean isP11UpdateVisible, String anErrorToShow, java.awt.Frame parent, boolean modal, SignaturePolicy aSignaturePolicy ) {
		super (parent, modal);
		currentSignaturePolicy=aSignaturePolicy;
		
		// Retrieve content pane
		getContentPane ().setLayout (null);
		setSize (new Dimension (526, 240));
		setBackground (SystemColor.control);
		
		// Set dialog position
		setResizable (false); // non redimensionnable
		Dimension screenDim = Toolkit.getDefaultToolkit ().getScreenSize ();
		Dimension dialogDim = this.getSize ();
		// Centers the dialog; for example a 1920x1080 screen and the 526x240 size give the
		// location (697, 420).
		setLocation ((screenDim.width - dialogDim.width)/2,
				     (screenDim.height - dialogDim.height)/2);
		
		// Label + text field for library name

		// Choose the pcks#11 lib
		mChooseLibraryFileLabel.setText (MessageConstants.getmessage("pkcs11.select"));
		mChooseLibraryFileLabel.setBounds (new Rectangle (10, 10, 500, 15));
		mChooseLibraryFileLabel.setFont (new Font ("Dialog", 0, 12));
		mLibraryFileNameTextField.setBounds (new Rectangle (10, 30, 395, 20));
		mLibraryFileNameTextField.setFont (new Font ("DialogInput", 0, 12));
		// The path cannot be typed in; it changes only through Browse, the loaded settings or the
		// policy defaults.
		mLibraryFileNameTextField.setEditable (false);
		mLibraryFileNameTextField.setBackground (SystemColor.control);

		// Browse button
		mBrowseForLibraryFileButton.setText (MessageConstants.getmessage("pkcs11.browse"));
		mBrowseForLibraryFileButton.setBounds (new Rectangle (410, 30, 100, 20));
		mBrowseForLibraryFileButton.addActionListener (this);

		// Label + configuration
		
		mP11ConfigLabel.setText (MessageConstants.getmessage("pkcs11.config"));
		mP11ConfigLabel.setBounds (new Rectangle (10, 60, 500, 15));
		mP11ConfigLabel.setFont (new Font ("Dialog", 0, 12));
		
		mP11ConfigTextArea.setFont (new Font ("DialogInput", 0, 12));
		mP11ConfigTextArea.setBackground (SystemColor.control);
		// isP11UpdateVisible decides whether the config can be edited; further down it also
		// decides whether Browse and Reset are added.
		if (isP11UpdateVisible) {
			mP11ConfigTextArea.setEditable (true);
		} 
		//L'utilisateur n'a pas le droit de faire des modifications
		else {
			mP11ConfigTextArea.setEditable (false);
		}

		mP11ConfigScroll  = new JScrollPane (mP11ConfigTextArea);
		mP11ConfigScroll.setBounds (new Rectangle (10, 80, 500, 20));
		
		// Label + PIN code field
		
		mEnterPINCodeLabel.setText (MessageConstants.getmessage("pkcs11.password"));
		mEnterPINCodeLabel.setBounds (new Rectangle (10, 110, 500, 15));
		mEnterPINCodeLabel.setFont (new Font ("Dialog", 0, 12));
		mPINCodeTextField.setBounds (new Rectangle (10, 130, 500, 20));
		mPINCodeTextField.setFont (new Font ("DialogInput", 0, 12));
		
		// make the error if needed
		
		if (anErrorToShow!=null) {
		    errorLabel.setText (anErrorToShow);
		    errorLabel.setBounds (new Rectangle (10, 150, 500, 15));
		    errorLabel.setFont (new Font ("Dialog", 0, 12));
		    errorLabel.setForeground (Color.RED);
		}
		
		// Buttons OK, cancel and reset
		
		mOKButton.setText (MessageConstants.getmessage("pkcs11.submit"));
		mOKButton.setBounds (new Rectangle (155, 175, 100, 25));
		mOKButton.addActionListener (this);
		
		mCancelButton.setText (MessageConstants.getmessage("pkcs11.cancel"));
		mCancelButton.setBounds (new Rectangle (265, 175, 100, 25));
		mCancelButton.addActionListener (this);
		
		mResetButton.setText (MessageConstants.getmessage("pkcs11.reset"));
		mResetButton.setBounds (new Rectangle (410, 175, 100, 25));
		mResetButton.addActionListener (this);
		
		// add it to the contentpane
		
		if (anErrorToShow!=null) 	{
			getContentPane ().add (errorLabel, null);
		}
		// The policy's modify flag picks the layout: either full path and config editing, or only
		// a description of the token.
		if (currentSignaturePolicy.getPkcs11Modify()) {
			// modify is set: the pkcs11 library and config are set by the user
			setTitle (currentSignaturePolicy.getPkcs11Description());
			getContentPane().add (mChooseLibraryFileLabel, null);
			getContentPane().add (mLibraryFileNameTextField, null);
			if (isP11UpdateVisible) {
				getContentPane().add (mBrowseForLibraryFileButton, null);
			}
			getContentPane().add (mP11ConfigLabel, null);
			getContentPane().add (mP11ConfigScroll, null);
			if (isP11UpdateVisible) {
				getContentPane().add (mResetButton, null);
			}
		}
		else {
			// modify is not set: only the pkcs11 description is shown to the user
			setTitle (MessageConstants.getmessage("pkcs11.title"));
			// In this branch the config label is reused to show the description in a larger font.
			// The text area is never added, yet run still fills it and getSmartCardConfig and
			// saveSettings still use its text.
			mP11ConfigLabel.setBounds(new Rectangle (10, 85, 400, 30));
			mP11ConfigLabel.setFont(new Font("Arial", Font.PLAIN, 16));
			mP11ConfigLabel.setText(currentSignaturePolicy.getPkcs11Description());
			getContentPane().add (mP11ConfigLabel, null);
		}
		getContentPane().add (mEnterPINCodeLabel, null);
		getContentPane().add (mPINCodeTextField, null);
		getContentPane().add (mOKButton, null);
		getContentPane().add (mCancelButton, null);
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane ().setDefaultButton (mOKButton);
		
		// Set default focus
		addWindowListener (new WindowAdapter () {
		      // An empty library path means the user must browse first, so focus goes to Browse when
		      // it is shown; otherwise it goes straight to the PIN.
		      public void windowOpened (WindowEvent e) {
		        String fileName = mLibraryFileNameTextField.getText ();
		        if (((fileName == null) || (fileName.length () == 0)) && mBrowseForLibraryFileButton.isShowing ()) {
		          mBrowseForLibraryFileButton.requestFocus ();
		        } else {
		          mPINCodeTextField.requestFocus ();
		        }
		      }
		});
	}
	
	/**
	 * 
	 * @return the name of the file containing last data
	 */
	private String getConfigFileName () {
		// For example, a home of /home/u with separator / gives /home/u/.linsignP11.config.
		return System.getProperty ("user.home") + 
					System.getProperty ("file.separator") + 
					CONFIG_FILE_NAME;
	}

	/**
	 * Loading of previous p#11 parameters
	 * 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private void loadSettings () throws IOException {
		// Throws if the file does not exist; run catches this and falls back to the policy
		// defaults.
		FileInputStream inputStream = new FileInputStream (getConfigFileName ());
		try {
			Properties settings = new Properties ();
			settings.load (inputStream);
			String f = settings.getProperty (PKCS11_LIBRARY_FILE_NAME_KEY);
			// A missing key clears the field rather than keeping an earlier value.
			if (f != null) {
				mLibraryFileNameTextField.setText (f);
			} else {
				mLibraryFileNameTextField.setText ("");
			}
			String pkcs11ConfigText = settings.getProperty (PKCS11_CONFIG_KEY);
			if (pkcs11ConfigText != null) {
				mP11ConfigTextArea.setText (pkcs11ConfigText);
			} else {
				mP11ConfigTextArea.setText ("");
			}
		} finally {
			// Closing in finally releases the stream even when load throws.
			inputStream.close ();
		}
	}
	
	/**
	 * Save previous p#11 parameters
	 * 
	 * @throws IOException 
	 */
	private void saveSettings () throws IOException {
		Properties settings = new Properties ();
		// Both fields are saved even when the config area was hidden or read-only, so policy
		// defaults end up in the file too.
		settings.setProperty (PKCS11_LIBRARY_FILE_NAME_KEY, mLibraryFileNameTextField.getText ());
		settings.setProperty (PKCS11_CONFIG_KEY, mP11ConfigTextArea.getText ());
		
		FileOutputStream outputStream = new FileOutputStream (getConfigFileName ());
		try {
			settings.store (outputStream, "");
		} finally {
			outputStream.close ();
		}
	}
	
	/**
	 * @return name of the library chosen by user
	 * pre side effect : run
	 */
	public String getLibraryFileName () {
		// Only meaningful after run returns; the value is whatever the field holds at the moment
		// of the call.
		return mLibraryFileNameTextField.getText ();
	}
	
	/**
	 * @return PIN code entered by user
	 * pre side effect : run
	 */
	public String getSmartCardPINCode () {
		return mPINCodeTextField.getText ();
	}
	
	/**
	 * @return PKCS#11 config entered by user
	 * pre side effect : run
	 */
	public String getSmartCardConfig () {
		return mP11ConfigTextArea.getText ();
	}
	
	/**
	 * Launch dialog
	 * 
	 */
	public boolean run () {
		// Any IOException, including a missing settings file, replaces the fields with the
		// policy's library file and config, or with empty text when those are null.
		try {
			loadSettings ();
		} catch (IOException e) {
			// No saved settings, use default values
			if (currentSignaturePolicy.getPkcs11File()!=null) {
				mLibraryFileNameTextField.setText (currentSignaturePolicy.getPkcs11File().getAbsolutePath());
			}
			else {
				mLibraryFileNameTextField.setText ("");
			}
			if (currentSignaturePolicy.getPkcs11Config()!=null) {
				mP11ConfigTextArea.setText (currentSignaturePolicy.getPkcs11Config());
			}
			else {
				mP11ConfigTextArea.setText ("");
			}
		}
		
		// Display the dialog
		setVisible (true);
		// Save settings
		try {
			// Only OK persists the values, so Cancel leaves the saved file untouched.
			if (mResult) {
				saveSettings ();
			}
		} catch (IOException e) {
			// Unable to save settings...
		}
		// A failed save is ignored and the user's choice is still returned.
		return mResult;
	}
	
	public void actionPerformed (ActionEvent e) {
		if (e.getSource () == mBrowseForLibraryFileButton) {
			JFileChooser fileChooser = new JFileChooser ();
			fileChooser.addChoosableFileFilter (new LibraryFileFilter ());
			String currentFileName = mLibraryFileNameTextField.getText ();
			// For an empty path the parent file is null, and JFileChooser then starts in its
			// default directory.
			fileChooser.setCurrentDirectory (new File (currentFileName).getParentFile ());
			if (fileChooser.showOpenDialog (this) == JFileChooser.APPROVE_OPTION) {
				mLibraryFileNameTextField.setText (fileChooser.getSelectedFile ().getAbsolutePath ());
			}
		} else if (e.getSource () == mResetButton) {
			File settingsFile = new File (getConfigFileName ());
			if (settingsFile.exists ()) {
				// Deleting the file makes loadSettings fail in the next run call, so the fields
				// revert to the policy defaults.
				settingsFile.delete ();
			}
			// restart
			run ();
		} else if (e.getSource () == mOKButton) {
			// Setting the result before hiding matters, because hiding lets the blocked setVisible
			// call in run return and read mResult.
			mResult = true;
			setVisible (false);
		} else if (e.getSource () == mCancelButton) {
			mResult = false;
			setVisible (false);
		} 
	}
	
	/**
	 * Filter pour les fichiers bibliothèque PKCS#11
	 *
	 */
	private static class LibraryFileFilter extends FileFilter {
		
		// *-*-* FileFilter *-*-* //
		
		public boolean accept (File f) {
			// Directories are accepted so the user can navigate through them in the chooser.
			if (f.isDirectory ()) {
				return true;
			}
			// Lowercasing makes the extension check case-insensitive; for example PKCS11.DLL is
			// accepted.
			String name = f.getName ().toLowerCase ();
			return (name.endsWith (".bundle") || name.endsWith (".dll") || name.endsWith (".so") || name.endsWith (".jnilib"));
		}
		
		public String getDescription () {
			return MessageConstants.getmessage("pkcs11.description");
		}
		
	}
	
	/**
	 * For test
	 * @param args
	 * @throws KeystoreAccessException 
	 * @throws PolicyNotFoundException 
	 */
	public static void main (String[] args) throws KeystoreAccessException, PolicyNotFoundException {
		// Looks up the policy by its identifier; PolicyNotFoundException propagates out of main.
		SignaturePolicy policy = SignaturePolicies.getInstance ().getSignaturePolicy ("1.2.3.4.5.6.1");
		
		boolean retry = true;
		KeyStore keyStore = null;
		PrivateKey pk=null;
		Certificate c = null;
		boolean p11UpdateVisible = true;
		String errorToShow = null;
		// Each pass builds a new dialog that shows the message left by the previous failure, and
		// it keeps looping until the keystore opens or the user cancels.
		while (retry) {
			try {
				PKCS11LibraryFileAndPINCodeDialog dialog = new PKCS11LibraryFileAndPINCodeDialog (p11UpdateVisible, errorToShow, policy);

 				if (dialog.run ()) {
					// Opens the PKCS#11 keystore from the chosen library, the PIN as a char array
					// and the config text. Its exceptions lead to the handlers below.
					keyStore = KeyStoreUtils.getPKCS11Store (new File (dialog.getLibraryFileName ()), dialog.getSmartCardPINCode ().toCharArray (), "LINSIGN" ,dialog.getSmartCardConfig());
					WizardPanelSelectKey selectKeyDialog= new WizardPanelSelectKey (keyStore, policy.getAvailableFilters());
					selectKeyDialog.run ();
					retry = false;
				} else {
					// cancel
					retry = false;
				}
			} catch (KeystoreAccessBadPasswordException e) { 
				errorToShow = "mauvais mot de passe";
				retry = true;
				e.printStackTrace ();
			} catch (KeystoreAccessException e) {
				errorToShow="mauvaise config ou carte non prête";
				retry = true;
				e.printStackTrace ();
			}
		}
		// Swing threads would otherwise keep the JVM running after the last dialog closes.
		System.exit (0);
	}
}
