package org.galtabex.linsign.utils.archive;

import java.io.File;
import java.io.IOException;

/**
 * Utilitary class to have the signed document and standard 
 * filename
 *
 */
public class ArchiveFile {
	public static final String PREFIX_SIGNED_DOC = "signed_";

	/**
	 * Name of default XAdES zip archive.
	 */
	public static final String ARCHIVE_XADES_DEFAULT_NAME = "signed_archive.zip";
	/**
	 * Name of XML signature file within the XAdES zip archive.
	 * Extension can be changed.
	 */
	public static final String ARCHIVE_XADES_SIGNATURE_FILE = "signature.xml";
	/**
	 * Name of readme file within the XAdES zip archive.
	 * Extension can be changed.
	 */
	public static final String ARCHIVE_XADES_README_FILE = "readme.txt";

	/**
	 * Return a File Object witch contain the
	 * name of output xml 
	 * @param originalFile
	 * @throws IOException
	 */
	public static File getOutputNameForXmlSignatureFile(final File originalFile) throws IOException {
		final String dir = originalFile.getParent();
		final String name = originalFile.getName();
		String base = dir + File.separator + "signature_" + name;
		File dest = new File(base + ".xml");

		for (int i = 2; i < 1000 && dest.exists(); i++) {

			dest = new File(base +"(" +i +").xml");
		}
		return dest;
	}

	/**
	 * Return a File Object witch contain the
	 * name of output signed file
	 * @param originalFile
	 * @throws IOException
	 */
	public static File getOutputName(final File originalFile) throws IOException {
		final String dir = originalFile.getParent();
		final String name = originalFile.getName();
		return new File(dir + File.separator + PREFIX_SIGNED_DOC + name);
	}
	/**
	 * Return a File Object witch contain the
	 * name of output zip 
	 * @param originalFile
	 * @throws IOException
	 */
	public static File getOutputNameWithZipExtension(final File originalFile) throws IOException {
		return GetSignedFilenameWithNewExtension(originalFile, "zip");
	}

	/**
	 * Return a File Object witch contain the
	 * name of output P7M 
	 * @param originalFile
	 * @throws IOException
	 */
	public static File getOutputNameWithCMSExtension(final File originalFile) throws IOException {
		return GetSignedFilenameWithNewExtension(originalFile, "p7m");
	}

	/**
	 * Return a File Object witch contain the
	 * name in the specific format
	 * @param originalFile
	 * @throws IOException
	 */
	private static File GetSignedFilenameWithNewExtension(final File originalFile, final String newExtension) throws IOException {
		final String dir = originalFile.getParent();
		final int pos = originalFile.getName().lastIndexOf(".");
		final String finalname = PREFIX_SIGNED_DOC + originalFile.getName().substring(0, pos < 0 ? originalFile.getName().length() : pos) + "." + newExtension;
		return new File(dir + File.separator + finalname);
	}
}
