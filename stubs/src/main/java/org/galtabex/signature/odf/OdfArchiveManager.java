/*
 * Stand-in for the maker's org.galtabex.signature.odf.OdfArchiveManager (a library no registry
 * serves): only what OdfObject and CheckFileContent call, on the JDK.
 */
package org.galtabex.signature.odf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.galtabex.linsign.utils.archive.XadesZipArchiveManager;
import org.xml.sax.SAXException;

/**
 * Unpacks and packs ODF documents and reads their structure and signatures.
 */
public class OdfArchiveManager {

	private static final String MIMETYPE = "mimetype";

	private OdfArchiveManager() {
	}

	/** Extracts every entry of the ODF document into the folder, which is created. */
	public static void extract(File odfFile, File folder) throws IOException {
		XadesZipArchiveManager.extract(odfFile, folder);
	}

	/** Deletes the folder and everything in it. */
	public static void deleteDirectory(File folder) {
		XadesZipArchiveManager.deleteDirectory(folder);
	}

	/**
	 * Zips the folder into an ODF document: the mimetype entry first and stored, then the other
	 * files compressed.
	 */
	public static void zipDirectory(File folder, File odfFile) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(odfFile))) {
			File mimetype = new File(folder, MIMETYPE);
			if (mimetype.isFile()) {
				byte[] data = Files.readAllBytes(mimetype.toPath());
				ZipEntry entry = new ZipEntry(MIMETYPE);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
			addFolder(zip, folder, "");
		}
	}

	private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
		for (File file : folder.listFiles()) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				addFolder(zip, file, name + "/");
			} else if (!name.equals(MIMETYPE)) {
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	/**
	 * @return true when the extracted folder holds an ODF mimetype and a META-INF/manifest.xml
	 */
	public static boolean isValidOdfStructure(File folder) throws IOException {
		File mimetype = new File(folder, MIMETYPE);
		return mimetype.isFile() && new File(folder, "META-INF/manifest.xml").isFile()
				&& new String(Files.readAllBytes(mimetype.toPath()), "US-ASCII")
						.startsWith("application/vnd.oasis.opendocument");
	}

	/**
	 * @return the number of XML signatures in META-INF/documentsignatures.xml, 0 without it
	 */
	public static int isOdfSigned(File folder) throws IOException, ParserConfigurationException, SAXException {
		File signatures = new File(folder, "META-INF/documentsignatures.xml");
		if (!signatures.isFile()) {
			return 0;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbf.newDocumentBuilder().parse(signatures)
				.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength();
	}
}
