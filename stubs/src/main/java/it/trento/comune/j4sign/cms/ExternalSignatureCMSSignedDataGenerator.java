/*
 * Stand-in for j4sign's it.trento.comune.j4sign.cms.ExternalSignatureCMSSignedDataGenerator (a
 * library no registry serves): only the members CmsObject calls, on BouncyCastle 1.38.
 */
package it.trento.comune.j4sign.cms;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Assembles a CMS SignedData from SignerInfos whose signatures were made outside.
 */
public class ExternalSignatureCMSSignedDataGenerator {

	private final List<ExternalSignatureSignerInfoGenerator> signers = new ArrayList<ExternalSignatureSignerInfoGenerator>();
	private final List<Certificate> certificates = new ArrayList<Certificate>();

	public void addSignerInf(ExternalSignatureSignerInfoGenerator signer) {
		signers.add(signer);
	}

	/** Adds the certificates of the store (CRLs are not carried). */
	public void addCertificatesAndCRLs(CertStore certStore) throws Exception {
		certificates.addAll(certStore.getCertificates(null));
	}

	/**
	 * @param content the signed content
	 * @param encapsulate true to carry the content inside the SignedData
	 * @return the SignedData with the signers, their certificates and the content
	 */
	public CMSSignedData generate(CMSProcessable content, boolean encapsulate) throws Exception {
		ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		for (ExternalSignatureSignerInfoGenerator signer : signers) {
			digestAlgorithms.add(new AlgorithmIdentifier(new DERObjectIdentifier(signer.getDigestOID()), new DERNull()));
			signerInfos.add(signer.generate());
		}
		ASN1EncodableVector certs = new ASN1EncodableVector();
		for (Certificate certificate : certificates) {
			certs.add(new ASN1InputStream(certificate.getEncoded()).readObject());
		}
		DEROctetString octets = null;
		if (encapsulate) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			content.write(data);
			octets = new DEROctetString(data.toByteArray());
		}
		SignedData signedData = new SignedData(new DERSet(digestAlgorithms),
				new ContentInfo(CMSObjectIdentifiers.data, octets), new DERSet(certs), null,
				new DERSet(signerInfos));
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
		return encapsulate ? new CMSSignedData(contentInfo) : new CMSSignedData(content, contentInfo);
	}
}
