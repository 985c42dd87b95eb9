/*
 * Modal Swing dialog that asks for a password and records whether the user confirmed or cancelled.
 * Callers construct it and call run, which blocks until the dialog hides, then read the typed
 * characters with getPassword. Button clicks, Enter in the field, and keys handled by the shared
 * key listener all set chooseOK before hiding the dialog.
 */
package org.galtabex.linsign.client.keystore.wizard.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.galtabex.linsign.client.applet.MessageConstants;

public class GUIPasswordDialog extends JDialog implements ActionListener{

	private JPasswordField passField;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Result flag returned by run. It starts false, so a dialog closed without a choice reports
	 * cancel.
	 */
	public boolean chooseOK;

	private boolean firstAsk;
	private String message;

	private Frame parentFrame;
	
	public char[] getPassword() {
		return passField.getPassword();
	}

	public GUIPasswordDialog(JFrame parentFrame, String message, boolean firstAsk) {
		super(parentFrame,"Password dialog",true);
		this.parentFrame = parentFrame;
		this.firstAsk = firstAsk;
		this.message = message;
		Box box = Box.createVerticalBox();
		box.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		String text;

		// On a retry (firstAsk false), a localized problem notice is prepended to the caller's
		// message.
		if (this.firstAsk == false) {
			text = MessageConstants.getmessage("GUIPasswordDialog.problem")+".\n"+message;
		}
		else text = message;

		JTextArea description = new JTextArea(text);
		description.setLineWrap(true);
		description.setFont(new JLabel().getFont());
		description.setEditable(false);
		description.setBackground(getBackground());
		description.setAlignmentX(Component.CENTER_ALIGNMENT);
		description.setPreferredSize(new Dimension(300,40));

		passField = new JPasswordField(10);
		passField.setEchoChar('*');
		passField.setActionCommand("OK");
		passField.addActionListener(this);
		passField.setAlignmentX(Component.CENTER_ALIGNMENT);
		passField.addKeyListener(keyListener);

		okButton = new JButton("OK");
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		okButton.addKeyListener(keyListener);
		okButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("CANCEL");
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(keyListener);
		cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		box.add(description);
		box.add(passField);
		box.add(okButton);
		box.add(cancelButton);

		// The closing handler does nothing. The default hide-on-close still ends run and leaves
		// chooseOK unchanged.
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent we) {
			}
		});
		addKeyListener(keyListener);

		getContentPane().add(box);
		pack();

		setLocationRelativeTo(this.parentFrame);		
	}

	/**
	 * Attached to the dialog, the field and both buttons, so Escape cancels from any focused
	 * component, while Enter on a focused button picks that button.
	 */
	KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE ||
					(e.getSource () == cancelButton && e.getKeyCode() == KeyEvent.VK_ENTER)) {
				chooseOK = false;
				setVisible(false);
			}
			
			if (e.getSource() == okButton && e.getKeyCode() == KeyEvent.VK_ENTER) {
				chooseOK = true;
				setVisible(false);				
			}
		}
	};

	/**
	 * Enter in the password field and a click on OK both send the OK command.
	 */
	public void actionPerformed(ActionEvent e) {

		String cmd = e.getActionCommand();

		if (cmd.equals("OK")) {
			chooseOK = true;
			setVisible(false);
		} else if (cmd.equals("CANCEL")) {
			chooseOK = false;
			setVisible(false);
		}
	}

	/**
	 * Because the dialog is modal, this blocks until it is hidden, then returns the flag set by
	 * whichever handler closed it.
	 */
	public boolean run() {
		setModal(true);
		this.setVisible(true);
		return chooseOK;
	}

	/**
	 * Manual test entry point with no parent frame; prints the outcome and then the password.
	 */
	public static void main(String[] args) {
		GUIPasswordDialog g = new GUIPasswordDialog(null,"test mot de passe",true);
		System.out.println(g.run());
		System.out.println(g.getPassword());
	}	
}
