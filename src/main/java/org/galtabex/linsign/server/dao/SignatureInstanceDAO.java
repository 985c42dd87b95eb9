package org.galtabex.linsign.server.dao;

import java.util.List;

import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.entities.SignatureInstance;

/**
 * SignatureInstanceDAO.
 */
public interface SignatureInstanceDAO {

	/**
	 * This method creates a new SignatureInstance object.
	 * 
	 * @return An signatureinstance new object
	 */
	SignatureInstance newSignatureInstance();

	/**
	 * Get the location
	 * 
	 * @return location
	 */
	String getPath();

	/**
	 * Delete the object signatureinstance (only the object. The documents in the object are not deleted).
	 * 
	 * WARNING : not all documents are deleted from the server, some are removed from LinSign client
	 * 
	 * To remove all the document, remember to use a cron job to clean the server
	 * 
	 * @param signatureInstance The signature session
	 */
	void delete(SignatureInstance signatureInstance);

	/**
	 * Delete the object signatureinstance (only the object. The documents in the object are not deleted).
	 * 
	 * WARNING : not all documents are deleted from the server, some are removed from LinSign client
	 * 
	 * To remove all the document, remember to use a cron job to clean the server
	 * 
	 * @param id The signature session id
	 */
	void delete(String id);

	/**
	 * Get the signatureinstance associated to a id signatureinstance.
	 * 
	 * @param id [M] The signatureinstance id
	 * @return The object signatureinstance
	 * @throws ObjectNotFoundException if id is not in the collection
	 */
	SignatureInstance getSignatureInstance(String id) throws ObjectNotFoundException;

	/**
	 * Return a List of signatureInstance
	 * 
	 * @return the signature instances
	 */
	List<SignatureInstance> getCollectionSignatureInstance();

	/**
	 * Verify if the signatureInstance exist.
	 * 
	 * @param id search for id
	 * @return true if id exist, false if not.
	 */
	boolean idExist(String id);

	/**
	 * Save the signatureInstance.
	 * 
	 * WATCH OUT : if the signatureinstance is already saved, it is replaced
	 * 
	 * @param signatureInstance The signatureinstance to save
	 */
	void save(SignatureInstance signatureInstance);
}
