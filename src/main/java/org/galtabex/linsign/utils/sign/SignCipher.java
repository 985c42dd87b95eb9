package org.galtabex.linsign.utils.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.DigestException;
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

/**
 * Utilities to sign a digest
 */
public class SignCipher {

    /**
     * The sha1 with rsa encryption
     */
    private static final String SHA1_WITH_RSA_ENCRYPTION = "3021300906052B0E03021A05000414";
    
    /**
     * Sign a digest with a private key
     * 
     * @param hashs a digest
     * @param myKey a privateKey
     * @return a signed digest
     * @throws SignatureException if invoking method Signature
     * @throws BadKeyTypeException if the key is not RSA
     */
    public static Map<String, String> signHash(final Map<String, String> hashs, 
            final PrivateKey myKey) throws SignatureException, BadKeyTypeException {
        return signHash(hashs, myKey, null);
    }
    

    /**
     * Sign a digest with a private key
     * 
     * @param hashs the digests
     * @param myKey the privateKey
     * @param provider a string containing the name of the provider to be used
     * @return a signed digests
     * @throws SignatureException if invoking method Signature
     * @throws BadKeyTypeException if the key is not RSA
     */
    public static Map<String, String> signHash(final Map<String, String> hashs, 
            final PrivateKey myKey, 
            final String provider) 
            throws SignatureException, BadKeyTypeException {
        
        // Each value is signed on its own and keeps its key. The first failure aborts the whole
        // call with no partial map. An empty input gives an empty map.
        final Map<String, String> signedHash = new HashMap<String, String>(hashs.size());
        for (Map.Entry<String, String> hash : hashs.entrySet()) {
            signedHash.put(hash.getKey(), signHash(hash.getValue(), myKey, provider));
        }
        return signedHash;
    }

    /**
     * Sign a digest with a private key
     *
     * @param hash a digest
     * @param myKey the privateKey
     * @return a signed digest
     * @throws SignatureException if invoking method Signature
     * @throws BadKeyTypeException if the key is not RSA
     */
    public static String signHash(final String hash, final PrivateKey myKey) 
            throws SignatureException, BadKeyTypeException {
        return signHash(hash, myKey, null);
    }

    /**
     * Sign a digest with a private key
     *
     * @param hash the digest
     * @param myKey the privateKey
     * @param provider a string containing the name of the provider to be used
     * @return a signed digest
     * @throws BadKeyTypeException if the key is not RSA
     * @throws SignatureException invoking method signHashSHAwithRSA
     */
    public static String signHash(final String hash, 
            final PrivateKey myKey, 
            final String provider) 
            throws BadKeyTypeException, SignatureException {
        // Only RSA keys are accepted, and the algorithm name is compared case-insensitively.
        if (!myKey.getAlgorithm().equalsIgnoreCase("RSA")) {
            throw new BadKeyTypeException(myKey.getAlgorithm());
        }

        return signHashSHAwithRSA(hash, myKey, provider);
    }

    /**
     * Sign a digest with a private key
     *
     * @param hash the digest
     * @param myKey the privateKey
     * @param provider a string containing the name of the provider to be used
     * @return a signed digest
     * @throws SignatureException the SignatureException
     */
    private static String signHashSHAwithRSA(final String hash, 
            final PrivateKey myKey, 
            final String provider) 
                    throws SignatureException {
        // "GaltabexSunMSCAPI" signs through that provider's own signature algorithms. "Apple" is
        // handled as if no provider were named, so the default cipher lookup is used. Any other
        // name, null included, is passed straight to Cipher.getInstance.
        if ("GaltabexSunMSCAPI".equals(provider)) {
            return signHashSHAwithCryptoAPI(hash, myKey);
        } else if ("Apple".equals(provider)) {
            return encryptHashSHAwithRSA(hash, myKey, null);
        } else {
            return encryptHashSHAwithRSA(hash, myKey, provider);
        }
    }

    /**
     * Raw RSA signature
     *
     * @param hash the digest
     * @param myKey the private key
     * @return a raw rsasignature
     * @throws SignatureException the SignatureException
     */
    @SuppressWarnings("unused")
    private static String rawRSASignature(final String hash, final PrivateKey myKey) 
            throws SignatureException {
        try {
            final byte[] hashData = Base64Utils.decode(hash);
            byte[] derEncoded = encodeSignature(AlgorithmId.SHA_oid, hashData);

            final Signature sig = java.security.Signature.getInstance("NONEwithRSA");

            sig.initSign(myKey);

            sig.update(derEncoded);

            return Base64Utils.encodeBytes(sig.sign());

        } catch (Exception ex) {
            throw new SignatureException(ex);
        }

    }

    /**
     * Encrypt the digest with a private key
     *
     * @param hash the digest
     * @param myKey the private key
     * @param provider a string containing the name of the provider to be used
     * @return a raw rsasignature
     * @throws SignatureException the signature exception
     */
    private static String encryptHashSHAwithRSA(final String hash, 
            final PrivateKey myKey, 
            final String provider) 
                    throws SignatureException {
        Cipher cipher = null;
        try {
            final byte[] hashData = Base64Utils.decode(hash);
            byte[] derEncoded;

            // The digest length selects the algorithm: 20 bytes means SHA-1 and 32 bytes means
            // SHA-256. Any other length is rejected and reaches the caller wrapped in
            // SignatureException.
            if (hashData.length == 20) {
                // The digest is wrapped in a DER DigestInfo, a SEQUENCE of the algorithm
                // identifier and an OCTET STRING holding the digest.
                derEncoded = encodeSignature(AlgorithmId.SHA_oid, hashData);
            } else if (hashData.length == 32) {
                derEncoded = encodeSignature(AlgorithmId.SHA256_oid, hashData);
            } else {
                throw new DigestException("Bad number of bytes for a SHA1 or SHA256 digest");
            }

            if (provider != null) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
            } else {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }

            // With a private key, PKCS#1 v1.5 padding uses the signature block type. The output
            // therefore matches an RSA PKCS#1 v1.5 signature over the data this digest came from.
            cipher.init(Cipher.ENCRYPT_MODE, myKey);
            // Nothing is hashed here, so the caller must pass the digest, not the data.
            final byte[] resultBytes = cipher.doFinal(derEncoded);

            return Base64Utils.encodeBytes(resultBytes);

        } catch (Exception ex) {
            throw new SignatureException(ex);
        }

    }

    /**
     * Sign a digest with crypto api
     *
     * @param hash the digest
     * @param myKey the private key
     * @return a signed digest
     * @throws SignatureException the signature exception
     */
    private static String signHashSHAwithCryptoAPI(final String hash, final PrivateKey myKey) 
            throws SignatureException {
        try {
            String signB64 = null;
            // Same length rule as the cipher path, but here the bare digest bytes go to the
            // provider with no DigestInfo wrapping.
            final byte[] hashData = Base64Utils.decode(hash);
            if (hashData.length == 20) {
                final Signature sig = java.security.Signature.getInstance("NOSHA1withRSA", 
                        "GaltabexSunMSCAPI");

                sig.initSign(myKey);

                sig.update(hashData);

                signB64 = Base64Utils.encodeBytes(sig.sign());
            } else if (hashData.length == 32) {
                final Signature sig = java.security.Signature.getInstance("NOSHA256withRSA", 
                        "GaltabexSunMSCAPI");

                sig.initSign(myKey);

                sig.update(hashData);

                signB64 = Base64Utils.encodeBytes(sig.sign());
            } else {
                throw new DigestException("Bad number of bytes for a SHA1 or SHA256 digest");
            }

            return signB64;

        } catch (Exception ex) {
            throw new SignatureException(ex);
        }

    }

    /**
     * Decrypt signature (bytes of signature in base64)
     *
     * @param signB64 the sign B64
     * @param myKey the public key
     * @return the decrypted digest
     * @throws DecryptSignatureException the signature exception
     */
    public static byte[] decryptSignature(final String signB64, final PublicKey myKey) 
            throws DecryptSignatureException {
        return decryptSignature(Base64Utils.decode(signB64), myKey);
    }

    /**
     * Decrypt signature (bytes of signature)
     *
     * @param sig the signature bytes
     * @param myKey the public key
     * @return the decrypted digest
     * @throws DecryptSignatureException the signature exception
     */
    public static byte[] decryptSignature(final byte[] sig, final PublicKey myKey) 
            throws DecryptSignatureException {
        Cipher rsa = null;
        try {
            // Decryption always uses SunJCE, whatever provider produced the signature.
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            rsa.init(Cipher.DECRYPT_MODE, myKey);
            // The recovered block is the DER DigestInfo built at signing time.
            final byte[] digestInfoDer = rsa.doFinal(sig);

            final DigestInfo dInfo = derDecode(digestInfoDer);
            // Only the digest bytes are returned and the algorithm identifier is dropped. A SHA-1
            // result differs from a SHA-256 one only by length, 20 bytes against 32.
            return dInfo.getDigest();
        } catch (final Exception ex) {
            throw new DecryptSignatureException(ex);
        }
    }

    /**
     * open Der file
     *
     * @param der bytes format of der file
     * @return the digest info object
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static DigestInfo derDecode(final byte[] der) 
            throws IOException {
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(der);
        final ASN1InputStream oin = new ASN1InputStream(inputStream);
        // Only the first ASN.1 object is read. Anything that is not a sequence fails the cast, and
        // decryptSignature wraps that failure.
        return new DigestInfo((ASN1Sequence) oin.readObject());
    }

    /**
     * Encode the data to sign in Der format
     *
     * @param objIdentifier the ObjectIdentifier
     * @param digest the digest
     * @return Der format of the data
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static byte[] encodeSignature(final ObjectIdentifier objIdentifier, final byte[] digest)
            throws IOException {
        final DerOutputStream out = new DerOutputStream();
        final AlgorithmId[] algorithms = {new AlgorithmId(objIdentifier)};

        for (int i = 0; i < algorithms.length; i++) {
            algorithms[i].encode(out);
        }

        out.putOctetString(digest);

        // The algorithm identifier and the digest are placed inside one outer SEQUENCE, which
        // gives the DigestInfo layout.
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }

    /**
     * Encode the data to sign in Der format if the objetIndentifier is sha-1
     *
     * @param digest the digest
     * @return Der format of the data
     */
    private static byte[] encodeSignatureSHA1(final byte[] digest) {
        final BigInteger digestValue = new BigInteger(1, digest);

        String pre = "3021300906052B0E03021A05000414";
        String digestHex = digestValue.toString(16);

        return HexaEncoding.hex2data(pre + digestHex);
    }

    /**
     * return a dummy RSAkey pair
     *
     * @return the key pair
     * @throws NoSuchAlgorithmException exception of KeyPairGenerator
     * @throws NoSuchProviderException exception of KeyPairGenerator
     */
    public static KeyPair getDummyRSAkeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {

        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // Every call generates a new 1024-bit pair.
        kpg.initialize(1024);
        return kpg.generateKeyPair();

    }

    /**
     * Check the right key that is used for signing.
     * 
     * @param signature the signature bytes, checked with the certificate's public key
     * @param hash the hash
     * @param signerCertificate the signing certificate
     * @throws CheckSignerKeyException exception of check signer key if problem
     */
    public static void checkSignerKey(byte[] signature, byte[] hash, X509Certificate signerCertificate) 
            throws CheckSignerKeyException {
        
        byte[] clear;
        try {
            // The key is checked by decrypting the signature with the certificate's public key and
            // comparing the recovered digest with the expected one.
            clear = decryptSignature(signature, signerCertificate.getPublicKey());
        } catch (DecryptSignatureException e) {
            throw new CheckSignerKeyException(e);
        }
        // The byte-for-byte comparison must match exactly. A mismatch throws with no cause, which
        // separates it from a decryption failure.
        if (!Arrays.equals(hash, clear)) {
            throw new CheckSignerKeyException();
        }
    }
}
