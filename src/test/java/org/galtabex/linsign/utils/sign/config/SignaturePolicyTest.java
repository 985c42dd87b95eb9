/*
 * Loads the shipped signature policies through the SignaturePolicies singleton and reads
 * individual policies by OID. It checks unknown OIDs, a policy missing a required key, and PKCS#11
 * settings that depend on os.name. Failed loads are produced in isolated class loaders, so the
 * shared singleton is never affected.
 */
package org.galtabex.linsign.utils.sign.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.MissingResourceException;
import java.util.Properties;

import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;
import org.galtabex.linsign.utils.ResourceSwappingClassLoader;
import org.junit.Test;

public class SignaturePolicyTest {

	@Test
	public void shippedPoliciesLoad() throws Exception {
		SignaturePolicies policies = SignaturePolicies.getInstance();
		// containsAll lets the shipped set hold further OIDs.
		assertTrue(policies.getAvailableSignaturePolicyOID().containsAll(
				Arrays.asList("a.b.c.0", "a.b.c.1", "a.b.c.2", "a.b.c.3", "1.2.3.4.5.6.1")));
		assertTrue(policies.getSignaturePolicy("a.b.c.3").getAvailableKeystore().contains(KeystoreType.KEYCHAIN));
	}

	@Test(expected = PolicyNotFoundException.class)
	public void unknownPolicyIsNotFound() throws Exception {
		SignaturePolicies.getInstance().getSignaturePolicy("9.9.9");
	}

	@Test
	public void failedLoadFailsAgain() throws Exception {
		// the mandatory file missing; a numbered file with the OID of another
		String[][] swaps = {{"linSign-signature.properties", null}, {"linSign-signature2.properties", "linSign-signature1.properties"}};
		for (String[] swap : swaps) {
			// One loader per swap, so each case starts from empty static state.
			ResourceSwappingClassLoader loader = new ResourceSwappingClassLoader(SignaturePolicies.class,
					Collections.singletonMap(swap[0], swap[1]));
			for (int call = 0; call < 2; call++) {
				// Both calls must fail, so a failed load is never cached as a valid instance.
				assertTrue(swap[0], loader.failureOf(SignaturePolicies.class.getName(), "getInstance") instanceof RuntimeException);
			}
		}
	}

	@Test(expected = MissingResourceException.class)
	public void policyLackingAMandatoryKeyFails() {
		Properties p = new Properties();
		// spOID and spLabel are present but a mandatory key is absent, so the constructor must
		// throw MissingResourceException.
		p.setProperty("spOID", "x.y");
		p.setProperty("spLabel", "no keystore");
		p.setProperty("unrecognized", "a.Class");
		new SignaturePolicy(p, "test.properties");
	}

	@Test
	public void pkcs11SettingsFollowTheOperatingSystem() throws Exception {
		// os.name is read on each getter call, so changing it below changes the answer of the same
		// policy object.
		SignaturePolicy policy = SignaturePolicies.getInstance().getSignaturePolicy("1.2.3.4.5.6.1");
		String os = System.getProperty("os.name");
		try {
			System.setProperty("os.name", "Linux");
			assertEquals("/usr/lib/softhsm/libsofthsm2.so", policy.getPkcs11File().getPath());
			assertEquals("slotListIndex = 0", policy.getPkcs11Config());
			System.setProperty("os.name", "Windows 10");
			assertEquals("softhsm2.dll", policy.getPkcs11File().getName());
			System.setProperty("os.name", "Mac OS X");
			assertEquals(null, policy.getPkcs11File());
		} finally {
			// Restored even on failure, since other tests in the same JVM read os.name.
			System.setProperty("os.name", os);
		}
	}
}
