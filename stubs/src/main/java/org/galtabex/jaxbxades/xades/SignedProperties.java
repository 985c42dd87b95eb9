/*
 * Stand-in for the maker's org.galtabex.jaxbxades.xades.SignedProperties (a library no registry
 * serves): only what the XAdES containers call.
 */
package org.galtabex.jaxbxades.xades;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.galtabex.jaxbxades.utils.XadesSetup;

/**
 * The XAdES SignedProperties of a signature: signing time, signing certificate and signature
 * policy.
 */
public class SignedProperties {

	private final XadesSetup setup;
	private final String id;
	private final X509Certificate certificate;
	private final Date signingTime;

	/**
	 * @param setup the policy settings
	 * @param id the signature id; the element's Id is id + "-SignedProperties"
	 * @param certificate the signer's certificate
	 * @param signingTime the signing time, now when null
	 */
	public SignedProperties(XadesSetup setup, String id, X509Certificate certificate, Date signingTime) {
		this.setup = setup;
		this.id = id;
		this.certificate = certificate;
		this.signingTime = signingTime != null ? signingTime : new Date();
	}

	/** Signed now. */
	public SignedProperties(XadesSetup setup, String id, X509Certificate certificate) {
		this(setup, id, certificate, null);
	}

	public XadesSetup getSetup() {
		return setup;
	}

	public String getId() {
		return id;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public Date getSigningTime() {
		return signingTime;
	}
}
