/*
 * Signs hash strings with a private key by handing each one to SignCipher.signHash. The
 * two-argument overloads call the three-argument forms with a null algorithm. The single-hash path
 * turns BadKeyTypeException into SignatureException, while the map path lets it propagate to the
 * caller.
 */
package org.galtabex.linsign.client.services.impl;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.galtabex.linsign.client.services.SignatureService;
import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.SignatureException;
import org.galtabex.linsign.utils.sign.SignCipher;

public class SignatureServiceImpl implements SignatureService {

	@Override
	public String signHash(String hash,
			PrivateKey privatekey) throws SignatureException {
		return signHash(hash, privatekey, null);
	}

	@Override
	public Map<String,String> signHash(Map<String,String> hashes, PrivateKey privatekey)
			throws SignatureException, BadKeyTypeException {
		return signHash(hashes, privatekey, null);
	}

	@Override
	public String signHash(String hash, PrivateKey key, String algorithm)
			throws SignatureException {
		try {
			return SignCipher.signHash(hash, key, algorithm);
		} catch (BadKeyTypeException e) {
			throw new SignatureException(e);
		}
	}

	@Override
	public Map<String, String> signHash(Map<String, String> hashes,
			PrivateKey key, String algorithm) throws SignatureException,
			BadKeyTypeException {
		// The result is keyed by the input keys and, being a HashMap, keeps no entry order. An
		// empty input gives an empty map. The first entry that fails stops the loop, and no
		// partial map is returned.
		Map<String, String> resMap = new HashMap<String, String>();		
		for(Map.Entry<String, String> e : hashes.entrySet()){
		String signature = SignCipher.signHash(e.getValue(), key, algorithm);
		resMap.put(e.getKey(), signature);
		}
		return resMap;
	}

}
