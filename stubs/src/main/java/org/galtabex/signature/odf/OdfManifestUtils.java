/*
 * Stand-in for the maker's org.galtabex.signature.odf.OdfManifestUtils (a library no registry
 * serves): only what OdfObject calls, on the JDK.
 */
package org.galtabex.signature.odf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the META-INF/manifest.xml of an extracted ODF document.
 */
public class OdfManifestUtils {

	private static final String MANIFEST_NS = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

	private final File manifestFile;

	public OdfManifestUtils(File manifestFile) {
		this.manifestFile = manifestFile;
	}

	/**
	 * @return the full paths of the manifest's file entries, less the folders and the signature
	 *         file
	 */
	public List<String> getEntriesToSign() throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		NodeList entries = dbf.newDocumentBuilder().parse(manifestFile)
				.getElementsByTagNameNS(MANIFEST_NS, "file-entry");
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < entries.getLength(); i++) {
			String path = ((Element) entries.item(i)).getAttributeNS(MANIFEST_NS, "full-path");
			if (!path.endsWith("/") && !path.equals("META-INF/documentsignatures.xml")) {
				paths.add(path);
			}
		}
		return paths;
	}
}
