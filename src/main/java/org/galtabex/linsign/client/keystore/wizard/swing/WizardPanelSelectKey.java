package org.galtabex.linsign.client.keystore.wizard.swing;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import org.galtabex.linsign.client.applet.MessageConstants;
import org.galtabex.linsign.client.keystore.KeyStoreUtils;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;
import org.galtabex.linsign.exceptions.KeystoreAccessException;

/**
 * Modal dialog listing the key entries of a keystore that the filters accept, to choose the
 * signing key.
 */
public class WizardPanelSelectKey extends JDialog implements ActionListener {

	private KeyStoreTable mKeyStoreTable;

	private JButton mOKButton = new JButton ();

	private JButton mCancelButton = new JButton ();

	/**
	 * Set only by OK (true) and Cancel (false).
	 */
	private boolean mResult = false;

	/**
	 * @param aKeyStore the opened keystore
	 * @param aFilters the filters an entry must pass, or null to list every key entry
	 * @throws KeystoreAccessException the entries cannot be read
	 */
	public WizardPanelSelectKey (KeyStore aKeyStore, KeystoreFilters aFilters) throws KeystoreAccessException {
		super ((java.awt.Frame) null, true);
		setTitle (MessageConstants.getmessage ("selectkey.title"));
		getContentPane ().setLayout (null);
		setSize (new Dimension (626, 250));
		setResizable (false);
		Dimension screenDim = Toolkit.getDefaultToolkit ().getScreenSize ();
		setLocation ((screenDim.width - getWidth ())/2, (screenDim.height - getHeight ())/2);

		mKeyStoreTable = new KeyStoreTable (KeyStoreUtils.getTableEntries (aKeyStore, aFilters));
		JScrollPane scroll = new JScrollPane (mKeyStoreTable);
		scroll.setBounds (new Rectangle (10, 10, 600, 150));

		mOKButton.setText (MessageConstants.getmessage ("selectkey.submit"));
		mOKButton.setBounds (new Rectangle (205, 175, 100, 25));
		mOKButton.addActionListener (this);
		mCancelButton.setText (MessageConstants.getmessage ("selectkey.cancel"));
		mCancelButton.setBounds (new Rectangle (315, 175, 100, 25));
		mCancelButton.addActionListener (this);

		getContentPane ().add (scroll, null);
		getContentPane ().add (mOKButton, null);
		getContentPane ().add (mCancelButton, null);
		getRootPane ().setDefaultButton (mOKButton);
	}

	public KeyStoreTable getKeyStoreTable () {
		return mKeyStoreTable;
	}

	/**
	 * Shows the dialog.
	 *
	 * @return true when OK was pressed with an entry chosen
	 */
	public boolean run () {
		setVisible (true);
		return mResult && mKeyStoreTable.getSelectedEntry () != null;
	}

	public void actionPerformed (ActionEvent e) {
		mResult = (e.getSource () == mOKButton);
		setVisible (false);
	}
}
