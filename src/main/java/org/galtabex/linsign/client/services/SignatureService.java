package org.galtabex.linsign.client.services;

import java.security.PrivateKey;
import java.util.Map;

import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.SignatureException;

public interface SignatureService {
	
	/**
	 * Same as the three-argument form with no algorithm given.
	 */
	String signHash(String hash,PrivateKey privatekey) throws SignatureException;
	
	/**
	 * Returns the signature of one hash, made with the given key and the named algorithm.
	 */
	String signHash(String hash, PrivateKey key, String algorithm) throws SignatureException;
	
	/***
	 * 
	 * @param hashes map of filename-hash
	 * @param privatekey
	 * @return a map of signatures filename-signature
	 * @throws SignatureException
	 * @throws BadKeyTypeException
	 */
	Map<String,String> signHash(Map<String,String> hashes,PrivateKey privatekey) throws SignatureException, BadKeyTypeException;
	
	/***
	 * 
	 * @param hashes map of filename-hash
 	 * @param key
	 * @param algorithm
	 * @return a map of signatures filename-signature
	 * @throws SignatureException
	 * @throws BadKeyTypeException
	 */
	Map<String,String> signHash(Map<String,String> hashes,PrivateKey key, String algorithm) throws SignatureException, BadKeyTypeException;

}
