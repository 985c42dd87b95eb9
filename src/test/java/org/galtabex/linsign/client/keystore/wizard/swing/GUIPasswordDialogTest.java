/*
 * Runs GUIPasswordDialog.run on a pool thread through CompletableFuture, because run blocks until
 * the dialog closes, and drives the dialog from the test thread. The static find polls the showing
 * windows for a component type. The field and buttons are changed on the event thread. The future
 * holds run's result: true after OK, false after Escape or Cancel.
 */
package org.galtabex.linsign.client.keystore.wizard.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GUIPasswordDialogTest {

	/** Waits for the dialog to show, then returns its first component of the given type. */
	static <T> T find(Class<T> type) throws InterruptedException {
		// Up to 100 polls 100 ms apart, about 10 seconds, before failing with AssertionError.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// Only showing windows are searched, so hidden windows left over from earlier
				// tests are skipped.
				T found = w.isShowing() ? find(w, type) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with a " + type.getSimpleName());
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			// A child that contains a match is searched twice, once for the test and once to
			// return the match.
			if (child instanceof Container && find((Container) child, type) != null) {
				return find((Container) child, type);
			}
		}
		return null;
	}

	@Test
	public void typedPasswordWithOk() throws Exception {
		GUIPasswordDialog dialog = new GUIPasswordDialog(null, "password?", true);
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(dialog::run);
		JPasswordField field = find(JPasswordField.class);
		SwingUtilities.invokeAndWait(() -> field.setText("secret"));
		// The first JButton found is taken as OK; cancelClickGivesFalse depends on the same
		// layout, with Cancel as the last component of that button's parent.
		JButton ok = find(JButton.class);
		SwingUtilities.invokeAndWait(ok::doClick);
		assertTrue(result.get());
		assertEquals("secret", new String(dialog.getPassword()));
	}

	@Test
	public void escapeGivesFalse() throws Exception {
		GUIPasswordDialog dialog = new GUIPasswordDialog(null, "password?", false);
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(dialog::run);
		JPasswordField field = find(JPasswordField.class);
		// A raw KEY_PRESSED Escape event is dispatched to the password field, and run must then
		// return false.
		SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
		assertFalse(result.get());
	}

	@Test
	public void cancelClickGivesFalse() throws Exception {
		GUIPasswordDialog dialog = new GUIPasswordDialog(null, "password?", true);
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(dialog::run);
		try {
			Component[] parts = find(JButton.class).getParent().getComponents();
			JButton cancel = (JButton) parts[parts.length - 1];
			assertEquals("Cancel", cancel.getText());
			SwingUtilities.invokeAndWait(cancel::doClick);
			// The 10-second bound makes a dialog that never closes fail the test instead of
			// hanging it, and the finally block disposes the dialog in either case.
			assertFalse(result.get(10, TimeUnit.SECONDS));
		} finally {
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}
}
