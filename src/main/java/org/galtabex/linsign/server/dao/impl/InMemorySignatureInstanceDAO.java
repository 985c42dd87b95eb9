/*
 * Keeps signature sessions in a list held in a static field, so every instance of this DAO reads
 * and writes the same list, and each constructor call replaces that list with an empty
 * CollectionSignatureInstance. Lookup, the existence check and delete by id scan the list and
 * match ids ignoring case. save and delete by object go through SignatureInstance.equals, which
 * compares ids exactly. newSignatureInstance stores the session at once, so a later save of it
 * replaces that same entry.
 */
package org.galtabex.linsign.server.dao.impl;

import java.util.List;

import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.dao.SignatureInstanceDAO;
import org.galtabex.linsign.server.entities.CollectionSignatureInstance;
import org.galtabex.linsign.server.entities.SignatureInstance;

/**
 * InMemorySignatureInstanceDAO
 */
public class InMemorySignatureInstanceDAO implements SignatureInstanceDAO {

	private static List<SignatureInstance> listSignatureInstance = null;

	/**
	 * The folder of the documents sent to the server.
	 */
	private String path;

	public InMemorySignatureInstanceDAO() {
		listSignatureInstance = new CollectionSignatureInstance();
	}

	@Override
	public void delete(SignatureInstance signatureInstance) {
		listSignatureInstance.remove(signatureInstance);
	}

	@Override
	public void delete(String id) {
		// The removal is followed straight away by break, so the loop never advances its iterator
		// over the changed list, and only the first matching entry is removed.
		for (SignatureInstance signatureInstance : listSignatureInstance) {
			if (signatureInstance.getId().equalsIgnoreCase(id)) {
				listSignatureInstance.remove(signatureInstance);
				break;
			}
		}
	}

	@Override
	public List<SignatureInstance> getCollectionSignatureInstance() {
		return listSignatureInstance;
	}

	@Override
	public SignatureInstance getSignatureInstance(String id) throws ObjectNotFoundException {
		SignatureInstance si = null;
		for (SignatureInstance signatureInstance : listSignatureInstance) {
			if (signatureInstance.getId().equalsIgnoreCase(id)) {
				return signatureInstance;
			}
		}
		// No match, including an empty list, ends in ObjectNotFoundException rather than a null
		// return.
		throw new ObjectNotFoundException(null, new Object[] { "SignatureInstance", "idSignature" });
	}

	@Override
	public boolean idExist(String id) {
		SignatureInstance si = null;
		boolean result = false;
		for (SignatureInstance signatureInstance : listSignatureInstance) {
			if (signatureInstance.getId().equalsIgnoreCase(id)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void save(SignatureInstance signatureInstance) {
		// indexOf uses SignatureInstance.equals, so an instance with an equal id replaces the
		// stored one in place and keeps its position.
		if (listSignatureInstance.indexOf(signatureInstance) != -1) {
			listSignatureInstance.set(listSignatureInstance.indexOf(signatureInstance), signatureInstance);
		} else {
			listSignatureInstance.add(signatureInstance);
		}
	}

	@Override
	public SignatureInstance newSignatureInstance() {
		SignatureInstance res = new SignatureInstance();
		listSignatureInstance.add(res);
		return res;
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * Sets the folder for sent documents; getPath returns null until this is called.
	 */
	public void setPath(String path) {
		this.path = path;
	}

}
