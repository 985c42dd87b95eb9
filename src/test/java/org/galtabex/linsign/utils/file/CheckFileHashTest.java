/*
 * Hashes a file, checks that controlIntegrity accepts the unchanged file, then rewrites the file
 * and expects the second check to throw CorruptedFileException.
 */
package org.galtabex.linsign.utils.file;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.galtabex.linsign.exceptions.CorruptedFileException;
import org.galtabex.linsign.utils.encode.HashUtils;
import org.junit.Test;

public class CheckFileHashTest {

	@Test(expected = CorruptedFileException.class)
	public void fileChangedAfterHashingIsCorrupted() throws Exception {
		File f = File.createTempFile("doc", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), "first".getBytes());
		Map<String, File> hashes = HashUtils.hashSha1withBase64(Collections.singletonList(f));
		CheckFileHash.controlIntegrity(hashes);
		Files.write(f.toPath(), "changed".getBytes());
		CheckFileHash.controlIntegrity(hashes);
	}
}
