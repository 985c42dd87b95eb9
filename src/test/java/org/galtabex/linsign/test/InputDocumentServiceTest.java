/*
 * Creates two empty files, F1.pdf and F2.txt, in the working directory and passes them to
 * sendDocumentsFiles twice: first with id 999, which must fail with ObjectNotFoundException, then
 * with id 100, which must copy both files into the DAO path. The inherited setup empties that path
 * and registers the XML fixture, and the inherited tearDown empties it again.
 */
package org.galtabex.linsign.test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.galtabex.linsign.exceptions.CreateSignedDocumentContainerException;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.services.InputDocumentService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Test class for {@link InputDocumentService}
 *
 */
public class InputDocumentServiceTest extends AbstractLinSignTestClass {
    @Autowired
    private InputDocumentService inputDocumentService;

    /**
     * Test the sendDocuments method
     */
    @Test
    public void testSendDocuments() {
        List<File> inputFiles = new ArrayList<File>();

        String fileName1 = "F1.pdf";
        String fileName2 = "F2.txt";

        File file1 = new File(fileName1);
        File file2 = new File(fileName2);

        // Copies are expected at this path plus "/" plus the bare file name.
        String rootDirectory = signatureInstanceDAO.getPath();

        //create the input files
        try {
            // Paths are relative to the working directory; if a file already exists, createNewFile
            // returns false without throwing and the test goes on.
            file1.createNewFile();
            file2.createNewFile();

            inputFiles.add(file1);
            inputFiles.add(file2);
        } catch (IOException e) {
            org.junit.Assert.assertTrue(false);
        }

        // No instance with id 999 may be in the DAO, so reaching the fail line means the test
        // fails.
        try {
            //ObjectNotFoundException must be throw
            inputDocumentService.sendDocumentsFiles(inputFiles, "999", true);
            org.junit.Assert.fail("ObjectNotFoundException expected");
        } catch (ObjectNotFoundException e) {
            org.junit.Assert.assertTrue(true);
        } catch (CreateSignedDocumentContainerException | IOException e) {
            org.junit.Assert.assertTrue(false);
        }

        try {
            File fileCopy1 = new File(rootDirectory + "/" + fileName1);
            File fileCopy2 = new File(rootDirectory + "/" + fileName2);

            // Both copies must be absent before the call; the inherited setup has just emptied the
            // DAO path.
            Assert.assertTrue(!fileCopy1.exists());
            Assert.assertTrue(!fileCopy2.exists());

            // Succeeds only if the fixture that the inherited setup added to the DAO has id 100.
            this.inputDocumentService.sendDocumentsFiles(inputFiles, "100", true);

            Assert.assertTrue(fileCopy1.exists());
            Assert.assertTrue(fileCopy2.exists());

            org.junit.Assert.assertTrue(true);
        } catch (ObjectNotFoundException | CreateSignedDocumentContainerException | IOException e) {
            org.junit.Assert.assertTrue(false);
        }
    }
}
