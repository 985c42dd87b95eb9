/*
 * Writes a XAdES zip with ArchiveOutputStream, holding one signature and one document, then
 * extracts it with XadesZipArchiveManager. The test checks the document's content, a non-empty
 * readme and the signed count, then removes the folder. A second test checks the CMS output name
 * built for a file whose name has no dot.
 */
package org.galtabex.linsign.utils.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ArchiveOutputStreamTest {

	@Test
	public void archiveHoldsSignatureDocumentsAndReadme() throws Exception {
		File dir = Files.createTempDirectory("archive").toFile();
		File doc = new File(dir, "doc.txt");
		Files.write(doc.toPath(), "document".getBytes());
		File zip = new File(dir, ArchiveFile.ARCHIVE_XADES_DEFAULT_NAME);
		byte[] xades = ("<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"s1\"/>").getBytes();
		// Closing the stream at the end of the try block finishes the zip before it is extracted.
		try (ArchiveOutputStream out = new ArchiveOutputStream(new FileOutputStream(zip), xades, Arrays.asList(doc))) {
			out.writeAll();
		}

		File extracted = new File(dir, "extracted");
		XadesZipArchiveManager.extract(zip, extracted);
		assertEquals("document", new String(Files.readAllBytes(new File(extracted, "doc.txt").toPath())));
		assertTrue(new File(extracted, ArchiveFile.ARCHIVE_XADES_README_FILE).length() > 0);
		// The one ds:Signature written must be counted as 1.
		assertEquals(1, XadesZipArchiveManager.isZipSigned(extracted));
		XadesZipArchiveManager.deleteDirectory(dir);
		assertTrue(!dir.exists());
	}

	@Test
	public void nameWithoutDotGetsTheExtensionAppended() throws Exception {
		File dir = new File("docs");
		// "README" has no dot, so it becomes signed_README.p7m in the same folder.
		assertEquals(new File(dir, "signed_README.p7m"), ArchiveFile.getOutputNameWithCMSExtension(new File(dir, "README")));
	}
}
