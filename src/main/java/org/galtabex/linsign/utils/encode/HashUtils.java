package org.galtabex.linsign.utils.encode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cette classe fournit des methodes utilitaires permettant de
 * travailler les hashages
 *
 */
public class HashUtils {

	/**
	 * Cette constructeur est private
	 * car cette classe ne fournit que des methodes static
	 */
	private HashUtils() {
		//ne pas instancier cette classe
	}

	/**
	 * Retourne le hash du byte passe en parametre
	 * Le type de hash utilise est : sha1
	 * Le hash est retourne sousforme de String
	 * en base 64
	 * @param b
	 * @return
	 * @throws NoSuchAlgorithmException 
	 */
	public static String hashSha1withBase64(final byte[] b) throws NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("SHA1");
		return Base64Utils.encodeBytes(md.digest(b));
	}

	/**
	 * Retourne le hash du byte passe en parametre
	 * Le type de hash utilise est : sha1
	 * Le hash est retourne sous forme des octets UTF-8
	 * de la String en base 64
	 * @param b
	 * @return
	 * @throws UnsupportedEncodingException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] giveBytesHashSha1withBase64(final byte[] b) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		return hashSha1withBase64(b).getBytes("UTF-8");
	}

	/**
	 * Retourne le hash du byte passe en parametre
	 * Le type de hash utilise est : sha1
	 * Le hash est retourne sous forme de String
	 * hexa 
	 * @param b
	 * @return
	 * @throws NoSuchAlgorithmException 
	 */
	public static String hashSha1InHexString(final byte[] b) throws NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("SHA1");
		return HexaEncoding.data2hex(md.digest(b));
	}

	/**
	 * Retourne une map qui contient en cle, le hash
	 * du fichier en base 64 et en value le fichier
	 * Le hash utilise est sha1
	 * @param files une liste de fichiers
	 * @return la Map des hasjes
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static Map<String,File> hashSha1withBase64(final List<File> files) throws NoSuchAlgorithmException, IOException{
		final Map<String,File> map = new HashMap<String,File>(files.size());
		for(final File file : files) {
			map.put(hashSha1withBase64(file), file);	
		}
		return map;
	}

	/**
	 * Hash a file and return a Base64-encoded 
	 * SHA-1 hash value.
	 * 
	 * @param file the file to encode
	 *
	 * @return string with Base64 value of the SHA-1 fingerprint.
	 * @see Base64Utils#encodeBytes(byte[])
	 *
	 * @throws java.security.NoSuchAlgorithmException if the algorithm can't be found
	 * @throws IOException if there is an error
	 */
	public static String hashSha1withBase64(final File file) throws NoSuchAlgorithmException, IOException {
		return Base64Utils.encodeBytes(hashSha1(file));
	}

	/**
	 * Hash a file and return the SHA-1 hash value.
	 * 
	 * @param file the file to encode
	 *
	 * @return the raw bytes of the SHA-1 fingerprint.
	 *
	 * @throws java.security.NoSuchAlgorithmException if the algorithm can't be found
	 * @throws IOException if there is an error
	 */
	public static byte[] hashSha1(final File file) throws NoSuchAlgorithmException, IOException {
		byte[] mdbytes = null;
		FileInputStream fis = null ;
		BufferedInputStream bif = null;
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			fis = new FileInputStream(file); 
			bif = new BufferedInputStream(fis);
			final byte[] dataBytes = new byte[2048];

			int nread = bif.read(dataBytes); 

			while (nread > 0) { 
				md.update(dataBytes, 0, nread);
				nread = bif.read(dataBytes); 
			}
			
			mdbytes = md.digest();
		} catch (final NoSuchAlgorithmException e) {
			throw e;
		} 
		catch (final IOException e) {
			throw e;
		}
		finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (final IOException e) {
					//nothing to do, this is only in case of problem
					//with close an InputStream
				}
			}
			if(bif != null) {
				try {
					bif.close();
				} catch (final IOException e) {
					//nothing to do, this is only in case of problem
					//with close an BufferedInputStream
				} 
			}
		}
		return mdbytes;
	}

	/**
	 * Retourne le hash du byte passe en parametre
	 * Le type de hash utilise est : sha256
	 * Le hash est retourne sous forme de String
	 * hexa
	 * @param b
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String hashSha256InHexString(final byte[] b) throws NoSuchAlgorithmException {
		return HexaEncoding.data2hex(MessageDigest.getInstance("SHA-256").digest(b));
	}

	/**
	 * Hash a file and return the SHA-256 hash value.
	 *
	 * @param file the file to encode
	 *
	 * @return the raw bytes of the SHA-256 fingerprint.
	 *
	 * @throws java.security.NoSuchAlgorithmException if the algorithm can't be found
	 * @throws IOException if there is an error
	 */
	public static byte[] hashSha256(final File file) throws NoSuchAlgorithmException, IOException {
		final MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			final byte[] dataBytes = new byte[2048];
			int nread;
			while ((nread = in.read(dataBytes)) > 0) {
				md.update(dataBytes, 0, nread);
			}
		}
		return md.digest();
	}
}
