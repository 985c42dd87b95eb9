/*
 * Produces an attached CMS signature for the first source document in two steps around an external
 * signer. computeSignature reads the document, has the j4sign signer-info generator derive the
 * bytes to sign, and returns their SHA-1 digest. computeFinalizeDocument then attaches the base64
 * signature made over that digest and the signer certificate, and writes a CMS SignedData file.
 * Both steps share the signerGenerator and msg fields, so computeSignature must run first on the
 * same instance.
 */
package org.galtabex.linsign.server.entities.impl;

import it.trento.comune.j4sign.cms.ExternalSignatureCMSSignedDataGenerator;
import it.trento.comune.j4sign.cms.ExternalSignatureSignerInfoGenerator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.archive.ArchiveFile;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

/**
 * Cms compliant signing descriptor
 * 
 */
public class CmsObject extends SignedDocumentsContainer {

	private ExternalSignatureCMSSignedDataGenerator gen;
	/**
	 * Created by computeSignature and reused by computeFinalizeDocument, which sets the
	 * certificate and signed bytes on this same instance.
	 */
	private ExternalSignatureSignerInfoGenerator signerGenerator;
	/**
	 * The content kept from computeSignature, so that the final SignedData wraps exactly the bytes
	 * whose digest was returned.
	 */
	private CMSProcessable msg;

	public CmsObject(String id) {
		super(id);
	}

	public CmsObject() {
		super();
	}

	@Override
	protected byte[] computeSignature(SignaturePolicy policy)
			throws ComputeSignatureException {

		// Both getBytesToSign and CertStore.getInstance below name the provider "BC", so it must
		// be registered first.
		installBC();

		signerGenerator = new ExternalSignatureSignerInfoGenerator(
				CMSSignedDataGenerator.DIGEST_SHA1,
				CMSSignedDataGenerator.ENCRYPTION_RSA);
		try {
			// Read the document content
			File fileToSign = getSourceDocuments().get(0);
			// Only the first source document is signed, and it is read whole into memory. An empty
			// list makes get(0) throw, and that surfaces as ComputeSignatureException.
			byte[] file_content = new byte[(int) fileToSign.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(
					fileToSign))) {
				in.readFully(file_content);
			}
			msg = new CMSProcessableByteArray(file_content);
			// The external signer receives the SHA-1 digest of these derived bytes, not a digest
			// of the file itself.
			byte[] bytesToSign = signerGenerator.getBytesToSign(
					PKCSObjectIdentifiers.data, msg, "BC");
			// Hash the bytes to sign
			MessageDigest sha_md = MessageDigest
					.getInstance(CMSSignedDataGenerator.DIGEST_SHA1);
			sha_md.update(bytesToSign);
			return sha_md.digest();
		} catch (Exception e) {
			throw new ComputeSignatureException(e);
		}
	}

	@Override
	public File computeFinalizeDocument(String b64Signed) throws FinalizeDocumentException {
		try {
			// An endDocument set beforehand is kept.
			if (endDocument == null)
				endDocument = ArchiveFile.getOutputNameWithCMSExtension(sourceDocuments.get(0));
			signature = Base64Utils.decode(b64Signed);
			// With no signer certificate or no decoded signature, nothing is written and the path
			// is still returned.
			if (signercert != null && signature != null) {
				ExternalSignatureCMSSignedDataGenerator generator = new ExternalSignatureCMSSignedDataGenerator();
				signerGenerator.setCertificate(signercert);
				signerGenerator.setSignedBytes(signature);
				generator.addSignerInf(signerGenerator);

				ArrayList certList = new ArrayList();
				certList.add(signercert);
				CertStore certs = CertStore.getInstance("Collection",
						new CollectionCertStoreParameters(certList), "BC");
				generator.addCertificatesAndCRLs(certs);

				// true embeds msg in the output, so the file carries the document together with
				// its signature.
				CMSSignedData fileCMS = generator.generate(msg, true);
				byte[] enc = fileCMS.getEncoded();
				try (FileOutputStream out = new FileOutputStream(endDocument)) {
					out.write(enc);
				}
				return endDocument;
			}
			return endDocument;
		} catch (Exception e) {
			throw new FinalizeDocumentException(e);
		}

	}

	private void installBC() {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());

	}

}
