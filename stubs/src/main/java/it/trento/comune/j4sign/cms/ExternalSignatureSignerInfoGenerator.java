/*
 * Stand-in for j4sign's it.trento.comune.j4sign.cms.ExternalSignatureSignerInfoGenerator (a
 * library no registry serves): only the members CmsObject calls, on BouncyCastle 1.38.
 */
package it.trento.comune.j4sign.cms;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.cms.CMSProcessable;

/**
 * Builds the SignerInfo of a CMS signature whose value is computed outside: first the signed
 * attributes to sign, then the SignerInfo around the signature made with them.
 */
public class ExternalSignatureSignerInfoGenerator {

	private final String digestOID;
	private final String encryptionOID;
	private DERSet signedAttributes;
	private X509Certificate certificate;
	private byte[] signedBytes;

	/**
	 * @param digestOID the digest algorithm OID (e.g. CMSSignedDataGenerator.DIGEST_SHA1)
	 * @param encryptionOID the signature algorithm OID (e.g. CMSSignedDataGenerator.ENCRYPTION_RSA)
	 */
	public ExternalSignatureSignerInfoGenerator(String digestOID, String encryptionOID) {
		this.digestOID = digestOID;
		this.encryptionOID = encryptionOID;
	}

	/**
	 * @return the DER encoding of the signed attributes (content type, message digest of the
	 *         content, signing time): the bytes the external signature covers
	 */
	public byte[] getBytesToSign(DERObjectIdentifier contentType, CMSProcessable content, String provider)
			throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		content.write(data);
		byte[] digest = MessageDigest.getInstance(digestOID, provider).digest(data.toByteArray());
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
		attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		signedAttributes = new DERSet(attributes);
		return signedAttributes.getDEREncoded();
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public void setSignedBytes(byte[] signedBytes) {
		this.signedBytes = signedBytes;
	}

	String getDigestOID() {
		return digestOID;
	}

	X509Certificate getCertificate() {
		return certificate;
	}

	/** The SignerInfo: issuer and serial of the certificate, signed attributes, signature. */
	SignerInfo generate() throws Exception {
		TBSCertificateStructure tbs = TBSCertificateStructure.getInstance(
				new ASN1InputStream(certificate.getTBSCertificate()).readObject());
		SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(tbs.getIssuer(),
				certificate.getSerialNumber()));
		return new SignerInfo(sid, new AlgorithmIdentifier(new DERObjectIdentifier(digestOID), new DERNull()),
				signedAttributes, new AlgorithmIdentifier(new DERObjectIdentifier(encryptionOID), new DERNull()),
				new DEROctetString(signedBytes), null);
	}
}
