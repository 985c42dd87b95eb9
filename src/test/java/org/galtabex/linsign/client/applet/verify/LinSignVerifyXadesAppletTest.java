/*
 * Tests the XAdES verify applet through its Swing interface. A signed zip is built with
 * ContainerSigner and is sometimes rewritten entry by entry to break it. check then shows the
 * applet in a frame, clicks Browse, sets the file in the chooser and clicks Check. It returns the
 * content pane, which find searches for the verdict label and the signer table. Each check call
 * builds a new applet and frame and disposes the frame before returning.
 */
package org.galtabex.linsign.client.applet.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.galtabex.linsign.server.entities.impl.DetachedXadesObject;
import org.galtabex.linsign.server.entities.impl.ContainerSigner;
import org.junit.Test;

/**
 * The applet in a window, driven as a user does: Browse, choose the file in the dialog, Check.
 */
public class LinSignVerifyXadesAppletTest {

	@Test
	public void signedZipValid() throws Exception {
		// The container holds note.txt signed for web1; a valid result shows one table row whose
		// first column is the signer's subject DN.
		Container result = check(ContainerSigner.sign(new DetachedXadesObject(), "note.txt", "web1"));
		assertTrue(find(result, c -> c instanceof JLabel && "The signatures are valid".equals(((JLabel) c).getText())) != null);
		JTable table = (JTable) find(result, c -> c instanceof JTable);
		assertEquals(1, table.getRowCount());
		assertEquals("CN=web1, O=Galtabex Test", table.getValueAt(0, 0));
	}

	@Test
	public void changedDocumentFails() throws Exception {
		File zip = ContainerSigner.sign(new DetachedXadesObject(), "note.txt", "web1");
		// Only note.txt changes while signature.xml is kept, so the signed digest no longer
		// matches and column 3 of the row reads Failed.
		Container result = check(rewritten(zip, "tampered.zip", (name, b) -> name.equals("note.txt") ? "Changed\n".getBytes() : b));
		assertTrue(find(result, c -> c instanceof JLabel && "The signatures are not valid".equals(((JLabel) c).getText())) != null);
		assertEquals("Failed", ((JTable) find(result, c -> c instanceof JTable)).getValueAt(0, 3).toString());
	}

	@Test
	public void unreadableArchiveNoSignatureOrNoSigningTimeFail() throws Exception {
		File zip = ContainerSigner.sign(new DetachedXadesObject(), "note.txt", "web1");
		// Written beside the signed zip, so every test file shares one directory.
		File notAZip = new File(zip.getParent(), "not-a.zip");
		Files.write(notAZip.toPath(), "no zip".getBytes());
		// Three failing inputs: bytes that are not a zip, a zip without signature.xml, and a
		// signature lacking SigningTime. Each must give the not-valid label, and the file name
		// serves as the assertion message.
		File[] files = {notAZip,
				rewritten(zip, "unsigned.zip", (name, b) -> name.equals("signature.xml") ? null : b),
				rewritten(zip, "no-time.zip", (name, b) -> name.equals("signature.xml")
						? new String(b).replaceAll("<xades:SigningTime>[^<]*</xades:SigningTime>", "").getBytes() : b)};
		for (File file : files) {
			assertTrue(file.getName(), find(check(file), c -> c instanceof JLabel && "The signatures are not valid".equals(((JLabel) c).getText())) != null);
		}
	}

	@Test
	public void signatureWithoutIdIsChecked() throws Exception {
		File zip = ContainerSigner.sign(new DetachedXadesObject(), "note.txt", "web1");
		// A signature with its Id attribute removed must still validate, so the check cannot
		// depend on that attribute.
		Container result = check(rewritten(zip, "no-id.zip", (name, b) -> name.equals("signature.xml") ? new String(b).replace(" Id=\"S0\"", "").getBytes() : b));
		assertTrue(find(result, c -> c instanceof JLabel && "The signatures are valid".equals(((JLabel) c).getText())) != null);
	}

	/** A copy of the zip beside it, each entry's bytes passed through change (null leaves the entry out). */
	private static File rewritten(File zip, String name, BiFunction<String, byte[], byte[]> change) throws Exception {
		// An existing file with this name is overwritten.
		File copy = new File(zip.getParent(), name);
		try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// readAllBytes needs Java 9 or later; the entry's stream is left open here and is
				// closed when the ZipFile closes.
				byte[] bytes = change.apply(entry.getName(), in.getInputStream(entry).readAllBytes());
				if (bytes != null) {
					// The new entry copies only the name, so the original times and other metadata
					// are dropped and default compression is used.
					out.putNextEntry(new ZipEntry(entry.getName()));
					out.write(bytes);
				}
			}
		}
		return copy;
	}

	/** Starts the applet, browses to the file, presses Check; returns the applet's content. */
	private static Container check(File file) throws Exception {
		LinSignVerifyXadesApplet applet = new LinSignVerifyXadesApplet();
		// Every stub method returns null or does nothing, except isActive, which reports true.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		JFrame frame = new JFrame();
		// init and the frame setup run on the event thread and have finished before the buttons
		// are searched.
		SwingUtilities.invokeAndWait(() -> {
			applet.init();
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
		});
		AbstractButton browse = (AbstractButton) find(applet, c -> c instanceof AbstractButton && "Browse...".equals(((AbstractButton) c).getText()));
		// invokeLater is used instead of invokeAndWait because, if Browse opens a modal chooser,
		// that call would not return until the test had already answered the chooser.
		SwingUtilities.invokeLater(browse::doClick);
		JFileChooser chooser = null;
		// Polls up to 100 times at 100 ms, about 10 seconds. If no chooser appears, dialog stays
		// null and the invokeAndWait below fails with the resulting NullPointerException wrapped
		// in an InvocationTargetException.
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && chooser == null) {
					chooser = (JFileChooser) find(w, c -> c instanceof JFileChooser);
				}
			}
		}
		JFileChooser dialog = chooser;
		SwingUtilities.invokeAndWait(() -> {
			dialog.setSelectedFile(file);
			// approveSelection closes the chooser as if Open were pressed, which lets the Browse
			// handler go on with the selected file.
			dialog.approveSelection();
		});
		AbstractButton checkButton = (AbstractButton) find(applet, c -> c instanceof AbstractButton && "Check".equals(((AbstractButton) c).getText()));
		// invokeAndWait returns only after the Check handler has run on the event thread, so its
		// result components exist before the frame is disposed.
		SwingUtilities.invokeAndWait(checkButton::doClick);
		SwingUtilities.invokeAndWait(frame::dispose);
		// The content pane can still be searched after dispose, which frees native resources but
		// keeps the component tree.
		return applet.getContentPane();
	}

	/**
	 * Depth-first pre-order search that tests the root itself first and returns null when nothing
	 * matches.
	 */
	private static Component find(Component root, Predicate<Component> test) {
		if (test.test(root)) {
			return root;
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				Component found = find(child, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
