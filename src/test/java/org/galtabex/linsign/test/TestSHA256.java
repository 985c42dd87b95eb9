/*
 * Checks SHA-256 digests against fixed expected hex strings. One test goes through
 * HashUtils.hashSha256InHexString, the other calls a JDK MessageDigest from the SUN provider
 * directly. Each test decodes the hex inputs, prints the reference and computed digests, asserts
 * equality, and finishes with one million 'a' bytes. main starts the class through JUnitCore.
 */
package org.galtabex.linsign.test;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import junit.framework.Assert;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.galtabex.linsign.utils.encode.HashUtils;
import org.galtabex.linsign.utils.encode.HexaEncoding;

public class TestSHA256
{
	/**
	 * INPUT and OUTPUT_SHA256 are paired by index: the digest of the hex-decoded INPUT[i] must
	 * equal OUTPUT_SHA256[i]. Adding an input therefore needs its expected digest at the same
	 * position.
	 */
	public static String[] INPUT = {
		"616263",
		"6162636462636465636465666465666765666768666768696768696A68696A6B696A6B6C6A6B6C6D6B6C6D6E6C6D6E6F6D6E6F706E6F7071",
    };
	public static String[] OUTPUT_SHA256 = 
	{
		"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
		"248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"
    };
	public static String OUTPUT_SHA256_FOR_MILLION_A_STRING =
		"cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0";

    
	@Test
	public void testHashUtil_SHA256() throws NoSuchAlgorithmException
	{
		System.out.println("\nHash function tests: LinSign HashUtil SHA-256  (via JDK)");

		for (int i = 0; i < TestSHA256.INPUT.length; i++)
		{
			System.out.print("Input (hexa): ");
			System.out.println(TestSHA256.INPUT[i]);
			System.out.print("Output (reference): ");
			System.out.println(TestSHA256.OUTPUT_SHA256[i]);
			System.out.print("Output (computed):  ");
			
			System.out.println(HashUtils.hashSha256InHexString(
					 HexaEncoding.hex2data(TestSHA256.INPUT[i])));
			System.out.print("Status: ");
			// The strings are compared exactly, so the case of the hex letters in the reference
			// must match what hashSha256InHexString emits.
			Assert.assertEquals(TestSHA256.OUTPUT_SHA256[i],
					HashUtils.hashSha256InHexString(
							 HexaEncoding.hex2data(TestSHA256.INPUT[i])));

			System.out.println("OK");
		}

		// The full million-byte array is hashed in a single call, which exercises one large input
		// instead of incremental updates.
		final byte[] testField = new byte[1000*1000]; // one million 'a' bytes
		Arrays.fill(testField, (byte) 'a');
		System.out.print("Input (string): ");
		System.out.println("a...a (1 million 'a' string)");
		System.out.print("Output (reference): ");
		System.out.println(TestSHA256.OUTPUT_SHA256_FOR_MILLION_A_STRING);
		System.out.print("Output (computed):  ");

		System.out.println(HashUtils.hashSha256InHexString(testField));

		System.out.print("Status: ");
		Assert.assertEquals(TestSHA256.OUTPUT_SHA256_FOR_MILLION_A_STRING, 
				HashUtils.hashSha256InHexString(testField));
		System.out.println("OK");
	}
	
	@Test
	public void testJDK_SHA256() throws NoSuchAlgorithmException, NoSuchProviderException
	{
		System.out.println("\nHash function tests: JDK SHA-256  (direct call)");

		// "SHA-256" is the standard JDK algorithm name. Because a provider is named, getInstance
		// fails with NoSuchProviderException when SUN is not installed.
		final MessageDigest digester = MessageDigest.getInstance("SHA-256", 
				"SUN");

		for (int i = 0; i < TestSHA256.INPUT.length; i++)
		{
			System.out.print("Input (hexa): ");
			System.out.println(TestSHA256.INPUT[i]);
			System.out.print("Output (reference): ");
			System.out.println(TestSHA256.OUTPUT_SHA256[i]);
			// The reset ensures that each entry's digest starts from a clean state.
			digester.reset();
			digester.update(HexaEncoding.hex2data(TestSHA256.INPUT[i]));
			System.out.print("Output (computed):  ");
			System.out.println(HexaEncoding.data2hex(digester.digest()));
			// The first digest() call consumed the input, so it is supplied again for the asserted
			// digest.
			digester.reset();
			digester.update(HexaEncoding.hex2data(TestSHA256.INPUT[i]));
			System.out.print("Status: ");
			// The expected hex is decoded and compared as bytes, so letter case in the reference
			// strings is irrelevant in this test.
			Assert.assertEquals(true, Arrays.equals(
					HexaEncoding.hex2data(TestSHA256.OUTPUT_SHA256[i]),
					digester.digest()));

			System.out.println("OK");
		}

		// Ten 'a' bytes, fed 100000 times to hash one million 'a' characters
		final byte[] testField = new byte[]{'a', 'a', 'a', 'a', 'a', 'a',
				'a', 'a', 'a', 'a'};

		digester.reset();
		// 10 bytes times 100000 updates equals one million bytes, matching the single-array input
		// used in testHashUtil_SHA256.
		for(int i = 1; i<=100000; i++)
		{
			digester.update(testField);
		}
		System.out.print("Input (string): ");
		System.out.println("a...a (1 million 'a' string)");
		System.out.print("Output (reference): ");
		System.out.println(TestSHA256.OUTPUT_SHA256_FOR_MILLION_A_STRING);
		System.out.print("Output (computed):  ");
		System.out.println(HexaEncoding.data2hex(digester.digest()));
		// The digester is reset and refilled the same way, so the assertion hashes its own full
		// input.
		digester.reset();

		for(int i = 1; i<=100000; i++)
		{
			digester.update(testField);
		}
		System.out.print("Status: ");
		Assert.assertEquals(true, 
				Arrays.equals(HexaEncoding.hex2data(
						TestSHA256.OUTPUT_SHA256_FOR_MILLION_A_STRING),
						digester.digest()));
		System.out.println("OK");
		digester.reset();
	}
	
	/**
	 * JUnitCore.main runs the tests of this class.
	 */
	public static void main(String[] args)
	{
		JUnitCore.main(
				new String[]{TestSHA256.class.getName()});
	}

}
