package org.galtabex.linsign.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.galtabex.linsign.utils.archive.XadesZipArchiveManager;
import org.galtabex.linsign.utils.encode.Base64Utils;

/**
 * File helpers: extension, Base64 content, folder cleanup.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the extension with its dot (e.g. ".pdf"), or "" when the name has none
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/**
	 * @return the content of the file in Base64
	 */
	public static String encodeFileBase64(File file) throws IOException {
		return Base64Utils.encodeBytes(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Deletes everything in the folder; the folder itself stays.
	 */
	public static void deleteAllFiles(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				XadesZipArchiveManager.deleteDirectory(file);
			}
		}
	}
}
