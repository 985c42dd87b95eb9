/*
 * Stand-in for the maker's org.galtabex.jaxbxades.utils.XadesSetup (a library no registry
 * serves): only what the XAdES containers call.
 */
package org.galtabex.jaxbxades.utils;

import java.util.Properties;

/**
 * The XAdES settings taken from a signature policy.
 */
public class XadesSetup {

	private final String policyIdentifier;

	/**
	 * @param policy the properties of the signature policy; its spOID identifies the policy
	 */
	public XadesSetup(Properties policy) {
		this.policyIdentifier = policy.getProperty("spOID");
	}

	/** @return the OID of the signature policy */
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
}
