/*
 * Stand-in for the maker's org.galtabex.jaxbxades.xades.QualifyingProperties (a library no
 * registry serves): only what the XAdES containers call.
 */
package org.galtabex.jaxbxades.xades;

import org.w3c.dom.Element;

/**
 * The XAdES QualifyingProperties of the signature with the given id.
 */
public class QualifyingProperties {

	private final String id;
	private final SignedProperties signedProperties;
	private final Element unsignedProperties;

	/**
	 * @param id the id of the signature they qualify
	 * @param signedProperties the signed properties
	 * @param unsignedProperties a xades:UnsignedProperties element, or null
	 */
	public QualifyingProperties(String id, SignedProperties signedProperties, Element unsignedProperties) {
		this.id = id;
		this.signedProperties = signedProperties;
		this.unsignedProperties = unsignedProperties;
	}

	public String getId() {
		return id;
	}

	public SignedProperties getSignedProperties() {
		return signedProperties;
	}

	public Element getUnsignedProperties() {
		return unsignedProperties;
	}
}
