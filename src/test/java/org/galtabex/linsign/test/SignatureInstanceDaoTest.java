/*
 * Checks the SignatureInstanceDAO operations on an emptied DAO. Setup clears the DAO list, and
 * each test then adds the fixture loaded from this class's XML, either directly or through save,
 * and calls one DAO method. The tests read the list returned by getCollectionSignatureInstance
 * before and after each call. They pass only if that list is the one the DAO itself changes, so
 * that delete and save show up through the same reference.
 */
package org.galtabex.linsign.test;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.entities.SignatureInstance;

/**
 * Test for SignatureInstanceDAO
 *
 */
public class SignatureInstanceDaoTest extends AbstractLinSignTestClass {

    /**
     *
     * {@inheritDoc}
     *
     * @see org.galtabex.linsign.test.AbstractLinSignTestClass#setup()
     *
     */
    @Override
    @Before
    public void setup() {
        // The parent setup also loads the fixture into objectFromFlat, which every test below
        // still casts and uses after the clearing that follows.
        super.setup();
        // The files are deleted again after the parent setup, and the fixture it added is taken
        // out: each test requires the DAO collection to be empty before adding the fixture.
        this.deleteAllfiles();
        signatureInstanceDAO.getCollectionSignatureInstance().clear();
    }

    /**
     * Test the deleteByInstance method
     */
    @Test
    public void deleteByInstance() {
        // The fixture goes straight into the DAO list rather than through save, so only delete is
        // under test.
        SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;
        List<SignatureInstance> collectionSignatureInstance = signatureInstanceDAO
                .getCollectionSignatureInstance();
        org.junit.Assert.assertTrue(collectionSignatureInstance.isEmpty());
        collectionSignatureInstance.add(signatureInstance);
        org.junit.Assert.assertTrue(!collectionSignatureInstance.isEmpty());

        // Delete by object must remove the entry from the same list the test holds.
        signatureInstanceDAO.delete(signatureInstance);
        org.junit.Assert.assertTrue(collectionSignatureInstance.isEmpty());
    }

    /**
     * Test the delete by id method
     */
    @Test
    public void deleteById() {
        // Same arrangement as deleteByInstance, but the removal goes through the id overload.
        SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;
        List<SignatureInstance> collectionSignatureInstance = signatureInstanceDAO
                .getCollectionSignatureInstance();
        org.junit.Assert.assertTrue(collectionSignatureInstance.isEmpty());
        collectionSignatureInstance.add(signatureInstance);
        org.junit.Assert.assertTrue(!collectionSignatureInstance.isEmpty());

        // Lookup by the fixture's id must remove its only entry, leaving the list empty.
        signatureInstanceDAO.delete(signatureInstance.getId());
        org.junit.Assert.assertTrue(collectionSignatureInstance.isEmpty());
    }

    /**
     * Test the getSignatureInstanceById method
     */
    @Test
    public void getSignatureInstanceById() {
        SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;
        List<SignatureInstance> collectionSignatureInstance = signatureInstanceDAO
                .getCollectionSignatureInstance();
        org.junit.Assert.assertTrue(collectionSignatureInstance.isEmpty());
        collectionSignatureInstance.add(signatureInstance);
        org.junit.Assert.assertTrue(!collectionSignatureInstance.isEmpty());

        try {
            // The test passes as long as no ObjectNotFoundException is thrown; the returned
            // instance is not checked.
            signatureInstanceDAO.getSignatureInstance(signatureInstance.getId());
        } catch (ObjectNotFoundException e) {
            org.junit.Assert.assertTrue(false);
        }
    }

    /**
     * Test the idExist method
     */
    @Test
    public void idExist() {
        SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;
        List<SignatureInstance> collectionSignatureInstance = signatureInstanceDAO
                .getCollectionSignatureInstance();
        org.junit.Assert.assertTrue(collectionSignatureInstance.isEmpty());
        collectionSignatureInstance.add(signatureInstance);
        org.junit.Assert.assertTrue(!collectionSignatureInstance.isEmpty());
        // idExist must report true for the id of the instance just added.
        org.junit.Assert.assertTrue(signatureInstanceDAO.idExist(signatureInstance.getId()));
    }

    /**
     * Test the save method
     */
    @Test
    public void save() {
        SignatureInstance signatureInstance = (SignatureInstance) this.objectFromFlat;
        List<SignatureInstance> collectionSignatureInstance = signatureInstanceDAO
                .getCollectionSignatureInstance();
        org.junit.Assert.assertTrue(collectionSignatureInstance.isEmpty());
        // On an empty list, save must add the instance, since the list is checked for content
        // right after.
        signatureInstanceDAO.save(signatureInstance);
        org.junit.Assert.assertTrue(!collectionSignatureInstance.isEmpty());
    }
}
