package org.galtabex.linsign.client.keystore;

import java.io.File;

import org.galtabex.linsign.exceptions.KeystoreAccessBadPasswordException;
import org.junit.Test;

public class KeyStoreUtilsTest {

	/** The SoftHSM2 token of the build (PIN 1234) refuses another PIN. */
	@Test(expected = KeystoreAccessBadPasswordException.class)
	public void wrongPin() throws Exception {
		KeyStoreUtils.getPKCS11Store(new File("/usr/lib/softhsm/libsofthsm2.so"), "0000".toCharArray(), "LINSIGN",
				"slotListIndex = 0");
	}
}
