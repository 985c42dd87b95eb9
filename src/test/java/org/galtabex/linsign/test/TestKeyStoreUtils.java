/*
 * Opens key stores through KeyStoreUtils, two browser stores chosen by name and one PKCS#11 store
 * loaded from a native library, then prints every alias and fetches the certificate of the first
 * one. The class extends no Spring test class and uses no fixture. Each test needs the matching
 * store on the machine running it. A store with no aliases fails the test, because alias.get(0)
 * throws.
 */
package org.galtabex.linsign.test;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.galtabex.linsign.client.keystore.KeyStoreUtils;

/**
 * Test for {@link KeyStoreUtils}
 *
 */
public class TestKeyStoreUtils {

    /**
     * Empty; the tests share no state.
     */
    @Before
    public void setup() {
    }

    /**
     * Tests Firefox keystore
     *
     * @throws Exception
     */
    @Test
    public void testFirefox() throws Exception {

        KeyStore ffKeyStore = KeyStoreUtils.getBrowserKeyStore("Firefox");

        // listing alias
        ArrayList<String> alias = Collections.list(ffKeyStore.aliases());

        // printing alias
        for (String string : alias) {
            // Aliases are only printed; nothing is asserted about them.
            System.out.println(string);
        }

        // Getting certificate
        ffKeyStore.getCertificate(alias.get(0));

    }



    /**
     * Test The Keystore
     * @throws Exception
     */
    @Test
    public void testMsie() throws Exception {
        KeyStore ie = KeyStoreUtils.getBrowserKeyStore("MSIE");

        // listing alias
        ArrayList<String> alias = Collections.list(ie.aliases());

        // printing alias
        for (String string : alias) {
            System.out.println(string);
        }

        // Getting certificate
        ie.getCertificate(alias.get(0));
    }

	
	@Test
    public void testPKCS11Oberthur()
			throws Exception {
        // Loads the PKCS#11 module from a fixed Windows library path and passes the char array,
        // name and slot string unchanged to KeyStoreUtils.
        KeyStore p11KeyStore = KeyStoreUtils.getPKCS11Store(new File("C:/Program Files/Oberthur Technologies/AuthentIC Webpack/DLLs/OCSCryptolib_P11.dll"),"9999".toCharArray(),"LINSIGN","slot=5");

        // listing alias
        ArrayList<String> alias = Collections.list(p11KeyStore.aliases());

        // printing alias
        for (String string : alias) {
            System.out.println(string);
        }

        // Getting certificate
        p11KeyStore.getCertificate(alias.get(0));
    }
}
