package org.galtabex.linsign.test;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.galtabex.linsign.server.dao.SignatureInstanceDAO;
import org.galtabex.linsign.server.entities.SignatureInstance;
import org.galtabex.linsign.utils.file.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;

/**
 *
 * This class is the root class for all linsign test
 * It declares all linsign needed DAO
 * that are injected by springcontext
 *
 */
@ContextConfiguration(locations = { "classpath:linSign-springContext-common.xml",
        "classpath:linSign-springContext-client.xml", "classpath:linSign-springContext-dao.xml",
        "classpath:linSign-springContext-service.xml", "classpath:linSign-springContext-test.xml" })
public class AbstractLinSignTestClass extends AbstractTestClass {

    @Autowired
    protected SignatureInstanceDAO signatureInstanceDAO;

    /**
     * Setter.
     *
     * @param signatureInstanceDAO the signatureInstanceDAO to set
     */
    public void setSignatureInstanceDAO(SignatureInstanceDAO signatureInstanceDAO) {
        this.signatureInstanceDAO = signatureInstanceDAO;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see org.galtabex.linsign.test.AbstractTestClass#setup()
     *
     */
    @Override
    @Before
    public void setup() {
        // The parent setup must run first, because it fills objectFromFlat from this class's XML
        // file, which the check below reads.
        super.setup();

        // The DAO storage directory is emptied before each test, so files left by an earlier test
        // cannot affect existence checks.
        this.deleteAllfiles();

        // Only a SignatureInstance fixture is registered with the DAO. Any other deserialized
        // object is left to the subclass.
        if (objectFromFlat instanceof SignatureInstance) {
            signatureInstanceDAO
                    .getCollectionSignatureInstance().add((SignatureInstance) objectFromFlat);
        }
    }

    /**
     * Delete all data sent by the user
     */
    protected void deleteAllfiles() {
        FileUtils.deleteAllFiles(new File(signatureInstanceDAO.getPath()));
    }

    /**
     * Delete all data sent by the user
     */
    @After
    public void tearDown() {
        // The same cleanup runs after each test, so copied documents do not outlive it.
        this.deleteAllfiles();
    }
}
