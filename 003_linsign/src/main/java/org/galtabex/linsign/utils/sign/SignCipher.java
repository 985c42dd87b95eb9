package org.galtabex.linsign.utils.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.CheckSignerKeyException;
import org.galtabex.linsign.exceptions.DecryptSignatureException;
import org.galtabex.linsign.exceptions.SignatureException;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.encode.HexaEncoding;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

public class SignCipher {
	
	private static final String SHA1_WITH_RSA_ENCRYPTION = "3021300906052B0E03021A05000414";
	
	/** sign (using private key) each value of the map
	 * base64Digest.key -> digest in Base64, the key may be used to reference any value like filename or something
	 * @param base64Digest a map (String , base64digest) the first String is used for referencing signature
	 * @param priv the private key to sign with
	 * @return a map with the same keys and the Base64 signatures as values
	 * @throws SignatureException
	 * @throws BadKeyTypeException
	 */
	public static Map<String,String> signHash(final Map<String,String> base64Digest, final PrivateKey priv)
	throws SignatureException, BadKeyTypeException {
		return signHash(base64Digest, priv, null);
	}
	/** sign (using private key) each value of the map
	 * base64Digest.key -> digest in Base64, the key may be used to reference any value like filename or something
	 * @param base64Digest a map (String , base64digest) the first String is used for referencing signature
	 * @param priv the private key to sign with
	 * @param provider the provider to use
	 * @return a map with the same keys and the Base64 signatures as values
	 * @throws SignatureException
	 * @throws BadKeyTypeException
	 */
	public static Map<String,String> signHash(final Map<String,String> base64Digest, final PrivateKey priv, final String provider)
	throws SignatureException, BadKeyTypeException {
		final Map<String,String> signatures = new HashMap<String,String>(base64Digest.size());
		final Set<Map.Entry<String, String>> entries = base64Digest.entrySet();
		for (final Map.Entry<String, String> onehash : entries) {
			signatures.put(onehash.getKey(), signHash(onehash.getValue(), priv, provider));
		}
		return signatures;
	}
	/** sign (using private key) the base64Digest
	 * @param base64Digest a digest to sign, given in a Base64 format
	 * @param priv the private key to sign with
	 * @return the signature
	 * @throws SignatureException
	 * @throws BadKeyTypeException
	 */
	public static String signHash(final String base64Digest, final PrivateKey priv)
	throws SignatureException, BadKeyTypeException {
		return signHash(base64Digest, priv, null);
	}
	/** sign (using private key) the base64Digest
	 * @param base64Digest a digest to sign, given in a Base64 format
	 * @param priv the private key to sign with
	 * @param provider the provider to use
	 * @return the signature
	 * @throws SignatureException
	 * @throws BadKeyTypeException
	 */
	public static String signHash(final String base64Digest, final PrivateKey priv, final String provider)
	throws BadKeyTypeException, SignatureException {
		if(!priv.getAlgorithm().equalsIgnoreCase("RSA")){
			throw new BadKeyTypeException(priv.getAlgorithm());
		}
		return signHashSHA1withRSA(base64Digest, priv, provider);
	}

	private static String signHashSHA1withRSA(final String base64Digest,
			final PrivateKey priv, final String provider)
	throws  SignatureException {
		if("GaltabexSunMSCAPI".equals(provider))
			return signHashSHA1withCryptoAPI(base64Digest, priv);
		if("Apple".equals(provider))
			return encryptHashSHA1withRSA(base64Digest, priv, null);
		return encryptHashSHA1withRSA(base64Digest, priv, provider);
	}
	
	private static String rawRSASignature(final String base64Digest, 
			final PrivateKey priv)
	throws SignatureException{
		String signature = null;
		try{
			final byte[] digest = Base64Utils.decode(base64Digest);
			final byte[] digestInfo = encodeSignature(AlgorithmId.SHA_oid, digest);
			
			final Signature signer =Signature.getInstance(
			"NONEwithRSA");
			signer.initSign(priv);
			
			signer.update(digestInfo);
			final byte[] signatureValue = signer.sign();
			
			signature = Base64Utils.encodeBytes(signatureValue);
		}catch (final Exception e) {
			throw new SignatureException(e);
		}
		return signature;	
	}

	private static String encryptHashSHA1withRSA(final String base64Digest,
			final PrivateKey privkey, final String provider)
    throws SignatureException{
		String signature = null;
		try{
			final byte[] digest = Base64Utils.decode(base64Digest);
			final byte[] digestInfo = encodeSignature(AlgorithmId.SHA_oid, digest);
		
			final Cipher cipher;
			if(provider != null)
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
			else
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, privkey);
		
			// encrypting the DigestInfo with the private key yields a PKCS#1 v1.5 signature
			final byte[] signatureValue = cipher.doFinal(digestInfo);
			signature = Base64Utils.encodeBytes(signatureValue);
		}catch (final Exception e) {
			throw new SignatureException(e);
		}
		return signature;
    }
	private static String signHashSHA1withCryptoAPI(final String base64Digest,
			final PrivateKey priv)
       throws SignatureException{
		String signature = null;
		try{
			final byte [] digest =  Base64Utils.decode(base64Digest);
		
			final Signature signer =Signature.getInstance("NOSHA1withRSA", "GaltabexSunMSCAPI");
			signer.initSign(priv);
			signer.update(digest);
			final byte[] signatureValue = signer.sign();
			signature = Base64Utils.encodeBytes(signatureValue);
		}catch (final Exception e) {
			throw new SignatureException(e);
		}
		return signature;	
	}
   
	public static byte[] decryptSignature(final String base64Signature,
			final PublicKey pub) throws DecryptSignatureException{
    	return decryptSignature(Base64Utils.decode(base64Signature), pub);
    }
	public static byte[] decryptSignature(final byte[] signature,
			final PublicKey pub) throws DecryptSignatureException{
	    byte[] digest = (byte[])null;
	    try{
	    	Cipher cipher = null;
	    	cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			cipher.init(Cipher.DECRYPT_MODE, pub);
			final byte[] hashValue = cipher.doFinal(signature);
			final DigestInfo asn1obj = derDecode(hashValue);
			digest = asn1obj.getDigest();
		} catch (final Exception e) {
			throw new DecryptSignatureException(e);
		}
		return digest;
    }
        
    private static DigestInfo derDecode(
            final byte[]  encoding) throws IOException
        {
            final ByteArrayInputStream        bIn = new ByteArrayInputStream(encoding);
            final ASN1InputStream             dIn = new ASN1InputStream(bIn);

            return new DigestInfo((ASN1Sequence)dIn.readObject());
        }
    
    private static byte[] encodeSignature(final ObjectIdentifier oid, final byte[] digest)
    throws IOException {
    	final DerOutputStream out = new DerOutputStream();
    	final AlgorithmId algid = new AlgorithmId(oid);
    	algid.encode(out);
    	out.putOctetString(digest);
    	final DerValue result = new DerValue(DerValue.tag_Sequence, out.toByteArray());
    	return result.toByteArray();
    }

    private static byte[] encodeSignatureSHA1(final byte[] digest){
    	String suffix = new BigInteger(1, digest).toString(16);
    	// keep the leading zero bytes of the digest
    	while (suffix.length() < digest.length * 2)
    		suffix = "0" + suffix;
    	final String digestInfoHex = new StringBuilder(SHA1_WITH_RSA_ENCRYPTION).append(suffix).toString();
    	final byte[] digestInfo = HexaEncoding.hex2data(digestInfoHex);
    	return digestInfo;
    }
    
    /**
     * return a generated keypair
     * @return a generated keypair
     */
    public static KeyPair getDummyRSAkeyPair()
	throws NoSuchAlgorithmException, NoSuchProviderException {
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		
		final KeyPair keypair = kpg.generateKeyPair();
		return keypair;
	}
    
    /**
     * check if the signature provided by <code>signature</code> is the one 
     * which should have been calculated with the certificate
     * @param signature the signature to check
     * @param initialDigest the calculated digest
     * @param signerCert the certificate
     * @throws CheckSignerKeyException if the signature check failed
     */
    public static void checkSignerKey(final byte[] signature, final byte [] initialDigest, final X509Certificate signerCert)
    throws CheckSignerKeyException {
    	final byte[] digestWhichWasSigned;
		try {
			digestWhichWasSigned = decryptSignature(signature, signerCert.getPublicKey());
		} catch (final DecryptSignatureException e) {
			throw new CheckSignerKeyException(e);
		}
		if(!Arrays.equals(initialDigest,digestWhichWasSigned)){
		    throw new CheckSignerKeyException();
		}
    }
    
}
