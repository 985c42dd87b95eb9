package org.galtabex.linsign.utils.file;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.utils.encode.HashUtils;

/**
 * this class check the integrity of
 * a list of file with respect to 
 * hashes
 *
 */
public class CheckFileHash {
	
	private CheckFileHash() {
		
	}
	/**
	 * iterate the given map and compute the hash of
	 * each file, it throws if a file does not match
	 * its expected hash
	 * @param a Map of files hash "directly resulting by archive manager"
	 * @throws CorruptedFileException 
	 */
	public static void controlIntegrity(final Map<String,File> hashAndDocument) throws CorruptedFileException {
		boolean isFileCorrupted = false;
		File fileTocheck = null;
		String computedHash = null;
		try {
			
			for(final Iterator<String> iterator = hashAndDocument.keySet().iterator(); iterator.hasNext();) {
				final String key = iterator.next();
				fileTocheck = hashAndDocument.get(key);
				computedHash = HashUtils.hashSha1withBase64(fileTocheck);
				if(!computedHash.equals(key)) {
					isFileCorrupted = true;
					break;
				}
			}
		} catch (final NoSuchAlgorithmException e) {
			throw new CorruptedFileException(fileTocheck.toString());
		} catch (final IOException e) {
			throw new CorruptedFileException(fileTocheck.toString());
		}
		if(isFileCorrupted) {
			throw new CorruptedFileException(fileTocheck.toString());
		}
	}
}
