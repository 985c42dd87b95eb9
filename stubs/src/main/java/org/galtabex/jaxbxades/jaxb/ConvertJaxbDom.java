/*
 * Stand-in for the maker's org.galtabex.jaxbxades.jaxb.ConvertJaxbDom (a library no registry
 * serves): only what the XAdES containers call. Writes XAdES 1.3.2 with the JDK's DOM.
 */
package org.galtabex.jaxbxades.jaxb;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.galtabex.jaxbxades.xades.QualifyingProperties;
import org.galtabex.jaxbxades.xades.SignedProperties;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Turns the XAdES objects into DOM.
 */
public class ConvertJaxbDom {

	/** The XAdES 1.3.2 namespace. */
	public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

	/** Keeps an Id attribute an ID in the copies the XML signature makes of the element. */
	private static final UserDataHandler KEEP_ID = new UserDataHandler() {
		public void handle(short operation, String key, Object data, Node src, Node dst) {
			if (dst instanceof Element && (operation == NODE_IMPORTED || operation == NODE_CLONED)) {
				((Element) dst).setIdAttributeNS(null, "Id", true);
			}
		}
	};

	private ConvertJaxbDom() {
	}

	/**
	 * @return the xades:QualifyingProperties element, whose xades:SignedProperties Id is an ID
	 */
	public static DOMStructure jaxbToDom(QualifyingProperties qualifyingProperties) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		SignedProperties signed = qualifyingProperties.getSignedProperties();
		X509Certificate cert = signed.getCertificate();

		Element root = add(doc, null, "QualifyingProperties", null);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES_NS);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", XMLSignature.XMLNS);
		root.setAttributeNS(null, "Target", "#" + qualifyingProperties.getId());
		Element signedProps = add(doc, root, "SignedProperties", null);
		signedProps.setAttributeNS(null, "Id", signed.getId() + "-SignedProperties");
		signedProps.setIdAttributeNS(null, "Id", true);
		signedProps.setUserData("Id", Boolean.TRUE, KEEP_ID);

		Element props = add(doc, signedProps, "SignedSignatureProperties", null);
		add(doc, props, "SigningTime",
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(signed.getSigningTime()));
		Element certElem = add(doc, add(doc, props, "SigningCertificate", null), "Cert", null);
		Element digest = add(doc, certElem, "CertDigest", null);
		addDs(doc, digest, "DigestMethod", null).setAttributeNS(null, "Algorithm", DigestMethod.SHA1);
		addDs(doc, digest, "DigestValue",
				Base64Utils.encodeBytes(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
		Element issuerSerial = add(doc, certElem, "IssuerSerial", null);
		addDs(doc, issuerSerial, "X509IssuerName", cert.getIssuerX500Principal().getName());
		addDs(doc, issuerSerial, "X509SerialNumber", cert.getSerialNumber().toString());
		Element policyId = add(doc, add(doc, props, "SignaturePolicyIdentifier", null), "SignaturePolicyId", null);
		add(doc, add(doc, policyId, "SigPolicyId", null), "Identifier",
				signed.getSetup().getPolicyIdentifier()).setAttributeNS(null, "Qualifier", "OIDAsURN");

		if (qualifyingProperties.getUnsignedProperties() != null) {
			root.appendChild(doc.importNode(qualifyingProperties.getUnsignedProperties(), true));
		}
		doc.appendChild(root);
		return new DOMStructure(root);
	}

	private static Element add(Document doc, Element parent, String name, String text) {
		return append(doc, parent, doc.createElementNS(XADES_NS, "xades:" + name), text);
	}

	private static Element addDs(Document doc, Element parent, String name, String text) {
		return append(doc, parent, doc.createElementNS(XMLSignature.XMLNS, "ds:" + name), text);
	}

	private static Element append(Document doc, Element parent, Element elem, String text) {
		if (text != null) {
			elem.appendChild(doc.createTextNode(text));
		}
		if (parent != null) {
			parent.appendChild(elem);
		}
		return elem;
	}
}
