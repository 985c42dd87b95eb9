/*
 * Checks SHA-1 digests against fixed expected hex strings in two ways: through the project's
 * HashUtils wrapper, and directly through a JDK MessageDigest taken from the SUN provider. Both
 * tests decode each hex input with HexaEncoding, print the reference and computed values, then
 * assert. Each test ends with a one-million-'a' case. main runs the class under JUnitCore, so the
 * tests can be started without a build tool.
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

public class TestSHA
{
	/**
	 * INPUT and OUTPUT_SHA1 are parallel arrays: OUTPUT_SHA1[i] is the expected digest of INPUT[i]
	 * after hex decoding, so both arrays must keep the same length and order.
	 */
	public static String[] INPUT = {
		"616263",
		"6162636462636465636465666465666765666768666768696768696A68696A6B696A6B6C6A6B6C6D6B6C6D6E6C6D6E6F6D6E6F706E6F7071",
    };
	public static String[] OUTPUT_SHA1 =
	{
		"a9993e364706816aba3e25717850c26c9cd0d89d",
		"84983e441c3bd26ebaae4aa1f95129e5e54670f1"
    };
	public static String OUTPUT_SHA1_FOR_MILLION_A_STRING =
		"34aa973cd4c4daa4f61eeb2bdbad27316534016f";

    
	@Test
	public void testHashUtilSHA1() throws NoSuchAlgorithmException
	{
		System.out.println("\nHash function tests: LinSign HashUtil SHA-1  (via JDK)");

		for (int i = 0; i < TestSHA.INPUT.length; i++)
		{
			System.out.print("Input (hexa): ");
			System.out.println(TestSHA.INPUT[i]);
			System.out.print("Output (reference): ");
			System.out.println(TestSHA.OUTPUT_SHA1[i]);
			System.out.print("Output (computed):  ");
			
			// The hex input is turned into raw bytes before hashing, so the digest covers the
			// decoded bytes and not the characters of the hex string.
			System.out.println(HashUtils.hashSha1InHexString(
					 HexaEncoding.hex2data(TestSHA.INPUT[i])));
			System.out.print("Status: ");
			// This is a case-sensitive string comparison, so each reference string must use the
			// same letter case that hashSha1InHexString produces. The hash is computed again here
			// instead of reusing the printed value.
			Assert.assertEquals(TestSHA.OUTPUT_SHA1[i],
					HashUtils.hashSha1InHexString(
							 HexaEncoding.hex2data(TestSHA.INPUT[i])));

			System.out.println("OK");
		}

		final byte[] testField = new byte[1000*1000]; // one million 'a' bytes
		Arrays.fill(testField, (byte) 'a');
		System.out.print("Input (string): ");
		System.out.println("a...a (1 million 'a' string)");
		System.out.print("Output (reference): ");
		System.out.println(TestSHA.OUTPUT_SHA1_FOR_MILLION_A_STRING);
		System.out.print("Output (computed):  ");

		System.out.println(HashUtils.hashSha1InHexString(testField));

		System.out.print("Status: ");
		Assert.assertEquals(TestSHA.OUTPUT_SHA1_FOR_MILLION_A_STRING, 
				HashUtils.hashSha1InHexString(testField));
		System.out.println("OK");
	}
	
	@Test
	public void testJDK_SHA1() throws NoSuchAlgorithmException, NoSuchProviderException
	{
		System.out.println("\nHash function tests: JDK SHA-1  (direct call)");

		// The provider is named explicitly, so the test throws NoSuchProviderException on a JVM
		// that lacks the SUN provider.
		final MessageDigest digester = MessageDigest.getInstance("SHA1", 
				"SUN");

		for (int i = 0; i < TestSHA.INPUT.length; i++)
		{
			System.out.print("Input (hexa): ");
			System.out.println(TestSHA.INPUT[i]);
			System.out.print("Output (reference): ");
			System.out.println(TestSHA.OUTPUT_SHA1[i]);
			// Resetting first means the digest covers only this entry's bytes, whatever an earlier
			// round left in the digester.
			digester.reset();
			digester.update(HexaEncoding.hex2data(TestSHA.INPUT[i]));
			System.out.print("Output (computed):  ");
			System.out.println(HexaEncoding.data2hex(digester.digest()));
			// digest() has already consumed the input, so the same bytes are fed again before the
			// digest that is asserted.
			digester.reset();
			digester.update(HexaEncoding.hex2data(TestSHA.INPUT[i]));
			System.out.print("Status: ");
			// The check compares decoded bytes, so letter case in the reference hex does not
			// matter here, unlike the HashUtils test.
			Assert.assertEquals(true, Arrays.equals(
					HexaEncoding.hex2data(TestSHA.OUTPUT_SHA1[i]),
					digester.digest()));

			System.out.println("OK");
		}

		// Ten 'a' bytes, fed 100000 times to hash one million 'a' characters
		final byte[] testField = new byte[]{'a', 'a', 'a', 'a', 'a', 'a',
				'a', 'a', 'a', 'a'};

		// 100000 updates of 10 bytes give 1,000,000 bytes. Incremental updates must yield the same
		// digest as hashing the whole array at once.
		digester.reset();
		for(int i = 1; i<=100000; i++)
		{
			digester.update(testField);
		}
		System.out.print("Input (string): ");
		System.out.println("a...a (1 million 'a' string)");
		System.out.print("Output (reference): ");
		System.out.println(TestSHA.OUTPUT_SHA1_FOR_MILLION_A_STRING);
		System.out.print("Output (computed):  ");
		System.out.println(HexaEncoding.data2hex(digester.digest()));
		// The digester is rebuilt with the same 100000 updates so that the asserted digest is
		// computed from fresh input.
		digester.reset();

		for(int i = 1; i<=100000; i++)
		{
			digester.update(testField);
		}
		System.out.print("Status: ");
		Assert.assertEquals(true, 
				Arrays.equals(HexaEncoding.hex2data(
						TestSHA.OUTPUT_SHA1_FOR_MILLION_A_STRING),
						digester.digest()));
		System.out.println("OK");
		digester.reset();
	}
	
	public static void main(String[] args)
	{
		JUnitCore.main(
				new String[]{TestSHA.class.getName()});
	}

}
