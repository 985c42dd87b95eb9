package org.galtabex.linsign.client.keystore.wizard.swing;

import java.awt.Dimension;
import java.awt.Font;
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
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.galtabex.linsign.client.applet.MessageConstants;
import org.galtabex.linsign.client.keystore.KeystoreType;

/**
 * Modal dialog that collects a PKCS#12 or JKS keystore file and its password. The file of the
 * last confirmed run of each type is kept in a properties file in the user's home.
 */
public class JKSorPKCS12FileAndPasswordDialog extends JDialog implements ActionListener {

	private static final String CONFIG_FILE_NAME = ".linsignKeystore.config";

	private static final String FILE_NAME_KEY_PREFIX = "last-file-name-";

	private KeystoreType mKeystoreType;

	private JLabel mChooseFileLabel = new JLabel ();

	private JTextField mFileNameTextField = new JTextField ();

	private JButton mBrowseButton = new JButton ();

	private JLabel mPasswordLabel = new JLabel ();

	private JPasswordField mPasswordField = new JPasswordField ();

	private JButton mOKButton = new JButton ();

	private JButton mCancelButton = new JButton ();

	/**
	 * Set only by OK (true) and Cancel (false).
	 */
	private boolean mResult = false;

	/**
	 * @param aKeystoreType PKCS12 or JKS
	 * @param isBrowseVisible true to let the user choose the file, false to reopen the last one
	 */
	public JKSorPKCS12FileAndPasswordDialog (KeystoreType aKeystoreType, boolean isBrowseVisible) {
		super ((java.awt.Frame) null, true);
		mKeystoreType = aKeystoreType;
		setTitle (MessageConstants.getmessage ("keystore.title." + aKeystoreType));
		getContentPane ().setLayout (null);
		setSize (new Dimension (526, 175));
		setResizable (false);
		Dimension screenDim = Toolkit.getDefaultToolkit ().getScreenSize ();
		setLocation ((screenDim.width - getWidth ())/2, (screenDim.height - getHeight ())/2);

		mChooseFileLabel.setText (MessageConstants.getmessage ("keystore.select"));
		mChooseFileLabel.setBounds (new Rectangle (10, 10, 500, 15));
		mChooseFileLabel.setFont (new Font ("Dialog", 0, 12));
		mFileNameTextField.setBounds (new Rectangle (10, 30, 395, 20));
		mFileNameTextField.setFont (new Font ("DialogInput", 0, 12));
		// the file can be changed only while a store is chosen
		mFileNameTextField.setEditable (isBrowseVisible);
		if (!isBrowseVisible) {
			mFileNameTextField.setBackground (SystemColor.control);
		}
		mBrowseButton.setText (MessageConstants.getmessage ("keystore.browse"));
		mBrowseButton.setBounds (new Rectangle (410, 30, 100, 20));
		mBrowseButton.addActionListener (this);

		mPasswordLabel.setText (MessageConstants.getmessage ("keystore.password"));
		mPasswordLabel.setBounds (new Rectangle (10, 60, 500, 15));
		mPasswordLabel.setFont (new Font ("Dialog", 0, 12));
		mPasswordField.setBounds (new Rectangle (10, 80, 500, 20));
		mPasswordField.setFont (new Font ("DialogInput", 0, 12));

		mOKButton.setText (MessageConstants.getmessage ("keystore.submit"));
		mOKButton.setBounds (new Rectangle (155, 110, 100, 25));
		mOKButton.addActionListener (this);
		mCancelButton.setText (MessageConstants.getmessage ("keystore.cancel"));
		mCancelButton.setBounds (new Rectangle (265, 110, 100, 25));
		mCancelButton.addActionListener (this);

		getContentPane ().add (mChooseFileLabel, null);
		getContentPane ().add (mFileNameTextField, null);
		if (isBrowseVisible) {
			getContentPane ().add (mBrowseButton, null);
		}
		getContentPane ().add (mPasswordLabel, null);
		getContentPane ().add (mPasswordField, null);
		getContentPane ().add (mOKButton, null);
		getContentPane ().add (mCancelButton, null);
		getRootPane ().setDefaultButton (mOKButton);

		addWindowListener (new WindowAdapter () {
			public void windowOpened (WindowEvent e) {
				mPasswordField.requestFocus ();
			}
		});
	}

	/**
	 * @return the name of the file keeping the last chosen keystore files
	 */
	private File getConfigFile () {
		return new File (System.getProperty ("user.home"), CONFIG_FILE_NAME);
	}

	private Properties loadSettings () {
		Properties settings = new Properties ();
		try {
			FileInputStream inputStream = new FileInputStream (getConfigFile ());
			try {
				settings.load (inputStream);
			} finally {
				inputStream.close ();
			}
		} catch (IOException e) {
			// no saved settings
		}
		return settings;
	}

	private void saveSettings () throws IOException {
		Properties settings = loadSettings ();
		settings.setProperty (FILE_NAME_KEY_PREFIX + mKeystoreType, mFileNameTextField.getText ());
		FileOutputStream outputStream = new FileOutputStream (getConfigFile ());
		try {
			settings.store (outputStream, "");
		} finally {
			outputStream.close ();
		}
	}

	/**
	 * @return the keystore file chosen by the user
	 * pre side effect : run
	 */
	public String getCertificateFileName () {
		return mFileNameTextField.getText ();
	}

	/**
	 * @return the password entered by the user
	 * pre side effect : run
	 */
	public String getCertificatePassword () {
		return new String (mPasswordField.getPassword ());
	}

	/**
	 * Shows the dialog with the last confirmed file of the type.
	 *
	 * @return true when OK was pressed
	 */
	public boolean run () {
		mFileNameTextField.setText (loadSettings ().getProperty (FILE_NAME_KEY_PREFIX + mKeystoreType, ""));
		setVisible (true);
		if (mResult) {
			try {
				saveSettings ();
			} catch (IOException e) {
				// Unable to save settings...
			}
		}
		return mResult;
	}

	public void actionPerformed (ActionEvent e) {
		if (e.getSource () == mBrowseButton) {
			JFileChooser fileChooser = new JFileChooser ();
			fileChooser.setFileFilter (new KeystoreFileFilter ());
			String currentFileName = mFileNameTextField.getText ();
			if (currentFileName.length () > 0) {
				fileChooser.setCurrentDirectory (new File (currentFileName).getParentFile ());
			}
			if (fileChooser.showOpenDialog (this) == JFileChooser.APPROVE_OPTION) {
				mFileNameTextField.setText (fileChooser.getSelectedFile ().getAbsolutePath ());
			}
		} else if (e.getSource () == mOKButton) {
			mResult = true;
			setVisible (false);
		} else if (e.getSource () == mCancelButton) {
			mResult = false;
			setVisible (false);
		}
	}

	/**
	 * Keystore files of the type: .p12 and .pfx for PKCS#12, .jks for JKS.
	 */
	private class KeystoreFileFilter extends FileFilter {

		public boolean accept (File f) {
			String name = f.getName ().toLowerCase ();
			if (f.isDirectory ()) {
				return true;
			} else if (mKeystoreType == KeystoreType.JKS) {
				return name.endsWith (".jks");
			}
			return name.endsWith (".p12") || name.endsWith (".pfx");
		}

		public String getDescription () {
			return MessageConstants.getmessage ("keystore.description." + mKeystoreType);
		}
	}
}
