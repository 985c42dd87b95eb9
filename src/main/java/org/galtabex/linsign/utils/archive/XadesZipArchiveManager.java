package org.galtabex.linsign.utils.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the XAdES zip archives written by ArchiveOutputStream: the XML signature file, the
 * original files and a readme file.
 */
public class XadesZipArchiveManager {

	private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	private XadesZipArchiveManager() {
		// utility class
	}

	/**
	 * Extract every entry of the zip archive into the folder, which is created.
	 */
	public static void extract(final File zipFile, final File folder) throws IOException {
		folder.mkdirs();
		try (ZipFile zip = new ZipFile(zipFile)) {
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
			}
		}
	}

	/**
	 * Delete the folder and everything in it.
	 */
	public static void deleteDirectory(final File folder) {
		final File[] files = folder.listFiles();
		if (files != null) {
			for (final File file : files) {
				deleteDirectory(file);
			}
		}
		folder.delete();
	}

	/**
	 * @param folder the folder an archive was extracted into
	 * @return the number of XML signatures (ds:Signature elements) in the signature files of the
	 *         archive, the XML files whose name starts with "signature"
	 */
	public static int isZipSigned(final File folder) throws IOException, ParserConfigurationException,
			SAXException {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		int numberOfsignatures = 0;
		final File[] files = folder.listFiles();
		if (files != null) {
			for (final File file : files) {
				final String name = file.getName().toLowerCase();
				if (file.isFile() && name.startsWith("signature") && name.endsWith(".xml")) {
					numberOfsignatures += dbf.newDocumentBuilder().parse(file)
							.getElementsByTagNameNS(XMLDSIG_NS, "Signature").getLength();
				}
			}
		}
		return numberOfsignatures;
	}
}
