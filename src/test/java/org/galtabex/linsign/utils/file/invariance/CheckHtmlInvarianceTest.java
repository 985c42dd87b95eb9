/*
 * Checks HTML pages with the CheckHtmlInvariance singleton: a plain page passes, while an event
 * attribute or a missing file fails. It loads the class again with its excluded-strings resource
 * hidden and expects every getInstance call to fail. It also drives JTidy directly with
 * MyTidyMessageListener to see which markup it accepts.
 */
package org.galtabex.linsign.utils.file.invariance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.galtabex.linsign.utils.ResourceSwappingClassLoader;
import org.junit.Test;
import org.w3c.tidy.Tidy;

public class CheckHtmlInvarianceTest {

	private static final String CLEAN = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n"
			+ "<html><head><title>Contract</title></head><body><p>I agree.</p></body></html>\n";

	private static File page(String content) throws Exception {
		File f = File.createTempFile("page", ".html");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	@Test
	public void excludedStringsMakeThePageFail() throws Exception {
		CheckHtmlInvariance check = CheckHtmlInvariance.getInstance();
		assertTrue(check.validateFileInvariance(page(CLEAN)));
		// Only the onclick attribute differs from the accepted page.
		assertFalse(check.validateFileInvariance(page(CLEAN.replace("<p>", "<p onclick=\"x()\">"))));
		// A file that does not exist gives false rather than an exception.
		assertFalse(check.validateFileInvariance(new File("no-such-page.html")));
	}

	@Test
	public void missingRulesFailEveryCall() throws Exception {
		// A new loader gives the class fresh static state. Hiding the rules file makes loading
		// them fail inside that loader only.
		ResourceSwappingClassLoader loader = new ResourceSwappingClassLoader(CheckHtmlInvariance.class,
				Collections.singletonMap("html-validation_excluded-string.txt", (String) null));
		// The second call must fail as well, so a failed load is not kept as a usable instance.
		for (int call = 0; call < 2; call++) {
			assertTrue(loader.failureOf(CheckHtmlInvariance.class.getName(), "getInstance") instanceof RuntimeException);
		}
	}

	private static boolean tidyAccepts(String html) {
		MyTidyMessageListener listener = new MyTidyMessageListener(false);
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(true);
		// Tidy's own report is discarded; only the listener decides the result.
		tidy.setErrout(new java.io.PrintWriter(new ByteArrayOutputStream()));
		tidy.setMessageListener(listener);
		tidy.parse(new ByteArrayInputStream(html.getBytes()), new ByteArrayOutputStream());
		return listener.isValidationOK();
	}

	@Test
	public void tidyListenerCountsMessages() {
		assertTrue(tidyAccepts(CLEAN));
		// An unclosed b and a missing html end leave Tidy messages, so the page is rejected.
		assertFalse(tidyAccepts("<html><body><p>open <b>tags</p>"));
	}
}
