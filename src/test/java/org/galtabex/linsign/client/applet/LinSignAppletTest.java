/*
 * Drives the signing applet end to end as a page script would. Each test first starts a background
 * thread that waits for dialogs by title, fills them in and clicks a button, then calls
 * getCertificate and sign on the test thread, which block while those dialogs are open. init gives
 * the applet a stub whose every method returns null before calling applet.init. signAndVerify
 * checks the returned signature by decrypting it with the chosen certificate's public key and
 * comparing the result with the hash bytes. The answer thread must start before the blocking call,
 * because its steps are consumed strictly in order.
 */
package org.galtabex.linsign.client.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.junit.Before;
import org.junit.Test;

/**
 * The signing applet as the page's script calls it, its dialogs answered from another thread.
 */
public class LinSignAppletTest {

	/**
	 * Linux desktop user agent, used by the keystore-file tests and as the first of the three
	 * browser cases.
	 */
	private static final String UA = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";

	/** SHA-1 of "test" */
	private static final String HASH = "qUqP5cyxm6YcTAhz05Hph5gvu9M=";

	/**
	 * Dialog titles that the answer thread matches exactly with equals, so a changed title in the
	 * applet leaves that thread polling until the 60-second test timeout.
	 */
	private static final String P12 = "PKCS#12 keystore", JKS = "Java keystore (JKS)", TOKEN = "SoftHSM2 token",
			KEYS = "Choose the signing certificate";

	/**
	 * A fresh applet for each test, since JUnit creates a new test instance for every test method.
	 */
	private LinSignApplet applet = new LinSignApplet();

	@Before
	public void init() {
		// Makes sure the user's home directory exists before the applet starts; mkdirs leaves an
		// existing directory as it is.
		new File(System.getProperty("user.home")).mkdirs();
		// The dynamic proxy implements every AppletStub method by returning null, so getParameter,
		// getCodeBase and getDocumentBase all give null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class}, (proxy, method, args) -> null));
		applet.init();
	}

	private static String file(String name) throws Exception {
		// Turns a classpath resource into a filesystem path. This works only when test resources
		// sit in a directory, and a missing resource gives a NullPointerException.
		return new File(LinSignAppletTest.class.getResource(name).toURI()).getPath();
	}

	/**
	 * Answers the dialogs in turn: each step is {title, file or null, password or null, button};
	 * a key list gets its first row chosen.
	 */
	private static void answer(final String[]... steps) {
		// The steps run on their own thread because the applet calls they answer block the test
		// thread until each dialog closes.
		new Thread(() -> {
			try {
				for (String[] step : steps) {
					Window window = null;
					// Polls every 100 ms with no limit, so a title that never shows ends only with
					// the test timeout; when several showing dialogs share the title, the last one
					// listed wins.
					while (window == null) {
						Thread.sleep(100);
						for (Window w : Window.getWindows()) {
							if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().equals(step[0])) {
								window = w;
							}
						}
					}
					final Window dialog = window;
					// Fields, tables and buttons are changed on the event thread, and
					// invokeAndWait keeps the next step from searching before this step's click
					// has run.
					SwingUtilities.invokeAndWait(() -> {
						for (JTextField field : all(dialog, JTextField.class, new ArrayList<JTextField>())) {
							// A JPasswordField is also a JTextField, so it is found here and gets
							// step[2] while other fields get step[1]; a null leaves the field
							// unchanged.
							String text = field instanceof JPasswordField ? step[2] : step[1];
							if (text != null) {
								field.setText(text);
							}
						}
						for (JTable table : all(dialog, JTable.class, new ArrayList<JTable>())) {
							// Selects the first row of every table, which throws
							// IllegalArgumentException if a table is empty; that exception is
							// caught and printed below.
							table.setRowSelectionInterval(0, 0);
						}
						for (JButton button : all(dialog, JButton.class, new ArrayList<JButton>())) {
							if (button.getText().equals(step[3])) {
								button.doClick();
							}
						}
					});
				}
			} catch (Exception e) {
				// An exception only prints and ends the thread, so the remaining steps go
				// unanswered and the test fails by timeout.
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Collects every component of the type, depth first; a matching component is not searched
	 * further, so a match nested inside it is missed.
	 */
	private static <T> List<T> all(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			} else if (c instanceof Container) {
				all((Container) c, type, found);
			}
		}
		return found;
	}

	/** getCertificate, then sign with the alias it chose: the signature verifies with the certificate. */
	private void signAndVerify(String type, String ua, String policy) throws Exception {
		String certificate = applet.getCertificate(type, ua, policy);
		// The alias is the one picked from the key list during getCertificate. Hashes go in as
		// id::base64 pairs, and the answer is split on :: with index 1 taken as the signature for
		// doc.
		String signatures = applet.sign("doc::" + HASH, type, applet.getCertificateAlias(), ua, policy);
		PublicKey key = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64Utils.decode(certificate))).getPublicKey();
		// Decrypting the raw signature with the public key must give back the 20 hash bytes, which
		// ties the signing key to the returned certificate.
		assertArrayEquals(Base64Utils.decode(HASH), SignCipher.decryptSignature(signatures.split("::")[1], key));
	}

	@Test(timeout = 60000)
	public void pkcs12() throws Exception {
		// Three dialogs: file and password to list the keys, the key list, then the password again
		// when signing.
		answer(new String[] {P12, file("/web1.p12"), "password", "OK"}, new String[] {KEYS, null, null, "OK"},
				new String[] {P12, null, "password", "OK"});
		signAndVerify("PKCS12", UA, "a.b.c.0");
	}

	@Test(timeout = 60000)
	public void jksAfterWrongPassword() throws Exception {
		// The first password is wrong, so the same titled dialog shows again and gets the right
		// one before the key list appears.
		answer(new String[] {JKS, file("/web1.jks"), "wrong", "OK"}, new String[] {JKS, null, "password", "OK"},
				new String[] {KEYS, null, null, "OK"}, new String[] {JKS, null, "password", "OK"});
		signAndVerify("JKS", UA, "a.b.c.0");
	}

	@Test(timeout = 60000)
	public void pkcs11() throws Exception {
		// The token dialog has no file step and takes only the PIN.
		answer(new String[] {TOKEN, null, "1234", "OK"}, new String[] {KEYS, null, null, "OK"},
				new String[] {TOKEN, null, "1234", "OK"});
		signAndVerify("PKCS11", UA, "1.2.3.4.5.6.1");
	}

	/** The browser's store: Firefox's NSS profile, the Windows store, the keychain; only the key list asks. */
	@Test(timeout = 60000)
	public void browserStores() throws Exception {
		for (String ua : new String[] {UA, "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)",
				"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.5 Safari/605.1.15"}) {
			// A new answer thread for each user agent with one step only: getCertificate shows the
			// key list, and sign asks for nothing with these stores.
			answer(new String[] {KEYS, null, null, "OK"});
			signAndVerify("BROWSER", ua, "a.b.c.0");
		}
	}

	@Test(timeout = 60000)
	public void cancelGivesEmptyAnswer() throws Exception {
		// Cancel on the first dialog makes getCertificate return an empty string rather than
		// throw.
		answer(new String[] {P12, null, null, "Cancel"});
		assertEquals("", applet.getCertificate("PKCS12", UA, "a.b.c.0"));
	}

	@Test
	public void unknownKeystoreGivesEmptyAnswer() {
		// An unknown type name gives the empty string from both calls without any dialog, so no
		// answer thread or timeout is needed.
		assertEquals("", applet.getCertificate("NOSTORE", UA, "a.b.c.0"));
		assertEquals("", applet.sign("doc::" + HASH, "NOSTORE", "web1", UA, "a.b.c.0"));
	}
}
