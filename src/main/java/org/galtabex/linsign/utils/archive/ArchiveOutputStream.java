package org.galtabex.linsign.utils.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *
 * Creating XAdES zip archive and sending to output stream.
 * Following format is expected :
 * <ul>
 * <li>the XML signature file</li>
 * <li>the original files</li>
 * <li>a readme file</li>
 * </ul>
 *
 */
public class ArchiveOutputStream extends FilterOutputStream {
	protected ZipOutputStream zout;
	private final int BUFFERSIZE = 40 * 1024;
	private List<File> filesTozip = null;

	/**
	 * ArchiveOutputStream : the common zip generator
	 * xadesBytes : the XML signature
	 * filesTozip : the list of original file
	 */
	public ArchiveOutputStream(OutputStream out, byte[] xadesBytes, List<File> allFilesTozip)
			throws IOException {
		super(new ZipOutputStream(out));
		zout = (ZipOutputStream) this.out;
		zout.putNextEntry(new ZipEntry(ArchiveFile.ARCHIVE_XADES_SIGNATURE_FILE));
		zout.write(xadesBytes);
		zout.flush();
		zout.closeEntry();
		filesTozip = allFilesTozip;
	}

	/**
	 * OverRiding close, of the parent
	 */
	@Override
	public void close() throws IOException {
		zout.close();
	}

	/**
	 * OverRiding flush, of the parent
	 */
	@Override
	public void flush() throws IOException {
		zout.flush();
	}

	/**
	 * writting the ZipFile result
	 * @throws IOException
	 */
	public void writeAll() throws IOException {
		writeprocess(filesTozip);
	}

	/**
	 * iterates on the list of original file for zip them,
	 * loads each file and compresses it to zout
	 * @param files
	 * @throws IOException
	 */
	private void writeprocess(List<File> files) throws IOException {
		for (File file : files) {
			//this buffer will load the file content
			byte[] buffer = new byte[BUFFERSIZE];
			//zip entry for the current file
			zout.putNextEntry(new ZipEntry(file.getName()));
			final FileInputStream fi = new FileInputStream(file);
			try {
				int readed;
				//read into the buffer
				while ((readed = fi.read(buffer)) >= 0) {
					//write into zipOutputStream
					zout.write(buffer, 0, readed);
				}
			} finally {
				fi.close();
			}
			zout.flush();
			zout.closeEntry();
		}
		//add a readme file with all the explanations
		zout.putNextEntry(new ZipEntry(ArchiveFile.ARCHIVE_XADES_README_FILE));
		int readed = 0;
		final InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("readme.txt"); 
		final byte[] buffer = new byte[BUFFERSIZE];	
		try {
			while ((readed = in.read(buffer)) >= 0) {
				zout.write(buffer, 0, readed);
			}
		} finally {
			in.close();
		}
		zout.flush();
		zout.closeEntry();
	}
}
