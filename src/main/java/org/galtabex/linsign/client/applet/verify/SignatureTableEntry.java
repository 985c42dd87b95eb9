/*
 * Holds one signature's subject and issuer names, its date and its check result as plain
 * properties. Each setter only replaces its field, with no validation, and status stays false
 * until setStatus is called.
 */
package org.galtabex.linsign.client.applet.verify;

import java.util.Date;

/**
 * One row of the signature table: a signature and the result of its check.
 */
public class SignatureTableEntry {

	private String subjectDN;

	private String issuerDN;

	private Date signatureDate;

	private boolean status;

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public Date getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
