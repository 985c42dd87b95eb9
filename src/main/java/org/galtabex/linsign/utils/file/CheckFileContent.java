package org.galtabex.linsign.utils.file;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.galtabex.linsign.exceptions.BadFileContentException;
import org.galtabex.linsign.utils.archive.XadesZipArchiveManager;
import org.galtabex.signature.odf.OdfArchiveManager;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CheckFileContent {
	/**
	 * this constant is a temporary suffix aplly to the 
	 * name of ODF file , associe to directory creation
	 */
	private static final String ODF_EXTRACT_SUFFIX_TMP = "_extract";
	/**
	 * this constant is a temporary suffix aplly to the 
	 * name of zip file , associe to directory creation
	 */
	private static final String ZIP_EXTRACT_SUFFIX_TMP = "_extract";

	/**
	 * this class is not to be instantiated, it only contains 
	 * static methods
	 */
	protected CheckFileContent() {

	}

	/**
	 * return the Number of signature in the file,
	 * or -1 if the extension is not handled
	 * @param the PDF, ODF, XML or zip file
	 * @throws BadFileContentException
	 */
	public static  int isValidFile(final File fileTocheck) throws BadFileContentException  {
		int numberOfsignatures = -1;
		final String ext = FileUtils.getExtension(fileTocheck);
		if (ext.equalsIgnoreCase(".pdf")) {
			numberOfsignatures = isValidPdfFile(fileTocheck);
		}
		else if (ext.equalsIgnoreCase(".odf")) {
			numberOfsignatures = isValidOdfFile(fileTocheck);
		} 
		else if (ext.equalsIgnoreCase(".xml")) {
			numberOfsignatures = isValidXmlFile(fileTocheck);
		} 
		else if (ext.equalsIgnoreCase(".zip")) {
			numberOfsignatures = isValidZipFile(fileTocheck);
		}
		return numberOfsignatures;
	}

	/**
	 * return the number of signatures in the PDF file
	 * @param the pdf file
	 * @throws BadFileContentException
	 */
	private static  int isValidPdfFile(final File pdfFile) throws BadFileContentException {
		int numberOfsignatures = 0;
		FileInputStream fi = null;
		PdfReader reader = null;
		try {

			fi = new FileInputStream(pdfFile);
			reader = new PdfReader(fi);
			final AcroFields af = reader.getAcroFields();
			final ArrayList names = af.getSignatureNames();
			numberOfsignatures = names.size();
		} catch (final FileNotFoundException e) {
			throw new BadFileContentException(e, pdfFile.toString());
		} catch (final IOException e) {
			throw new BadFileContentException(e, pdfFile.toString());
		}
		finally {
			if(fi != null) {
				try {
					fi.close();
				} catch (final IOException e) {
					//nothing to do, this is only on error with close an inputstream
				}
			}
			if(reader != null) {
				reader.close();
			}
		}
		return numberOfsignatures;
	} 

	/**
	 * return the number of signatures in the ODF file
	 * @param the ODF file
	 * @throws BadFileContentException
	 */
	private static  int isValidOdfFile(final File odfFile) throws BadFileContentException {
		int numberOfsignatures = 0;
		File extractDir = null;
		try {
			extractDir = new File(odfFile.toString() + ODF_EXTRACT_SUFFIX_TMP);

			//creation du repertoire 
			//ou sera realise toute les operations
			if(extractDir.exists()) {
				OdfArchiveManager.deleteDirectory(extractDir);
			}
			OdfArchiveManager.extract(odfFile, extractDir);
			//check is the Odf file is correct
			final boolean ok = OdfArchiveManager.isValidOdfStructure(extractDir);
			if(!ok) {
				throw new BadFileContentException(odfFile.toString());
			}
			//check is the Odf file is signed
			numberOfsignatures = OdfArchiveManager.isOdfSigned(extractDir);
		} catch (final IOException e) {
			throw new BadFileContentException(e, odfFile.toString());
		} catch (final ParserConfigurationException e) {
			throw new BadFileContentException(e, odfFile.toString());
		} catch (final SAXException e) {
			throw new BadFileContentException(e, odfFile.toString());
		} finally {
			//deleting the temp directory used to extract the ODF file
			if(extractDir.exists()) {
				OdfArchiveManager.deleteDirectory(extractDir);
			}
		}
		return numberOfsignatures;
	}

	/**
	 * return the number of XML signatures in the XML file
	 * @param the XML file
	 * @throws BadFileContentException
	 */
	private static  int isValidXmlFile(final File xmlFile) throws BadFileContentException {
		int numberOfsignatures = 0;
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(xmlFile);
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			//do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			final Document doc = dbf.newDocumentBuilder().parse(fi);
			final NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			numberOfsignatures  = nl.getLength();
		} catch (final SAXException e) {
			throw new BadFileContentException(e, xmlFile.toString());
		} catch (final IOException e) {
			throw new BadFileContentException(e, xmlFile.toString());
		} catch (final ParserConfigurationException e) {
			throw new BadFileContentException(e, xmlFile.toString());
		}
		finally {
			if(fi != null) {
				try {
					fi.close();
				} catch (final IOException e) {
					//nothing to do, this is only on error with close an inputstream
				}
			} 
		}
		return numberOfsignatures;
	}

	/**
	 * return the number of signatures in the zip file
	 * @param the zip file
	 * @throws BadFileContentException
	 */
	private static  int isValidZipFile(final File zipFile) throws BadFileContentException {
		int numberOfsignatures = 0;

		File extractDir = null;
		try {
			extractDir = new File(zipFile.toString() + ZIP_EXTRACT_SUFFIX_TMP);
			//creation du repertoire 
			//ou sera realise toute les operations
			if(extractDir.exists()) {
				XadesZipArchiveManager.deleteDirectory(extractDir);
			}
			XadesZipArchiveManager.extract(zipFile, extractDir);
			numberOfsignatures = XadesZipArchiveManager.isZipSigned(extractDir);
		} catch (final IOException e) {
			throw new BadFileContentException(e, zipFile.toString());
		} catch (final ParserConfigurationException e) {
			throw new BadFileContentException(e, zipFile.toString());
		} catch (final SAXException e) {
			throw new BadFileContentException(e, zipFile.toString());
		} finally {
			//delete the temp directory use to extract the 
			//zip archive
			if(extractDir.exists()) {
				XadesZipArchiveManager.deleteDirectory(extractDir);
			}
		}
		return numberOfsignatures;
	}
}
