/*
 * Accepts a keystore entry by its key usage flags. The first flag must be set, and in strict mode
 * the second must be set too. An entry with no flags is always rejected.
 */
package org.galtabex.linsign.client.keystore.filters;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;

/**
 * This filter filters certificates out of their Key Usage. 
 *
 */
public class KeyUsageSignatureFilter extends KeystoreEntryFilter {
	
	boolean checkNonRepudiation = false;
	public KeyUsageSignatureFilter(boolean checkNonRepudiation) {
		this.checkNonRepudiation = checkNonRepudiation;
	}
	
	@Override
	public boolean accept(KeyStoreEntry cert) {
		boolean res = false;
		if (cert.getKeyusage() == null) {
			res = false;
		}
		else if (checkNonRepudiation == false) {
			if (cert.getKeyusage()[0]) {
				res = true;
			}
			else {
				res = false;
			}
		}
		else {
			// Strict mode requires both the first and second flags to be true.
			if (cert.getKeyusage()[0] && cert.getKeyusage()[1]) {
				res = true;
			}
			else {
				res = false;
			}
		}
		return res;
	}

}
