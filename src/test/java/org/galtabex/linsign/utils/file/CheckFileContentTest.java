/*
 * Each signed file is produced by ContainerSigner with the web1 key, then passed to
 * CheckFileContent.isValidFile, which must report one signature. An empty .txt file and a PDF with
 * only a header check the other two outcomes.
 */
package org.galtabex.linsign.utils.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.galtabex.linsign.exceptions.BadFileContentException;
import org.galtabex.linsign.server.entities.impl.DetachedXadesObject;
import org.galtabex.linsign.server.entities.impl.EnvelopedXmlXadesObject;
import org.galtabex.linsign.server.entities.impl.OdfObject;
import org.galtabex.linsign.server.entities.impl.PdfObject;
import org.galtabex.linsign.server.entities.impl.ContainerSigner;
import org.junit.Test;

/**
 * Signature counts of signed documents; -1 for other kinds; a broken PDF refused.
 */
public class CheckFileContentTest {

	@Test
	public void signedDocumentsCount() throws Exception {
		assertEquals(1, CheckFileContent.isValidFile(ContainerSigner.sign(new PdfObject(), "letter.pdf", "web1")));
		assertEquals(1, CheckFileContent.isValidFile(ContainerSigner.sign(new EnvelopedXmlXadesObject(), "invoice.xml", "web1")));
		assertEquals(1, CheckFileContent.isValidFile(ContainerSigner.sign(new DetachedXadesObject(), "note.txt", "web1")));
		File odt = ContainerSigner.sign(new OdfObject(), "report.odt", "web1");
		// The signed ODT is checked under the .odf extension, so that name goes through
		// isValidFile too.
		File odf = new File(odt.getPath().replace(".odt", ".odf"));
		odt.renameTo(odf);
		assertEquals(1, CheckFileContent.isValidFile(odf));
	}

	@Test
	public void otherKindNotHandled() throws Exception {
		// The file is empty. The .txt extension alone decides the -1.
		File txt = File.createTempFile("doc", ".txt");
		assertEquals(-1, CheckFileContent.isValidFile(txt));
	}

	@Test(expected = BadFileContentException.class)
	public void brokenPdf() throws Exception {
		File pdf = File.createTempFile("doc", ".pdf");
		// A PDF header with nothing valid after it must be refused, not counted as unsigned.
		Files.write(pdf.toPath(), "%PDF-1.4 broken".getBytes());
		CheckFileContent.isValidFile(pdf);
	}
}
