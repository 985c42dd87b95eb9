package org.galtabex.linsign.test;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.galtabex.linsign.exceptions.ObjectNotFoundException;
import org.galtabex.linsign.server.entities.SignatureInstance;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.server.entities.impl.PdfObject;
import org.galtabex.linsign.server.services.CertificateService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Test class for {@link CertificateService}
 *
 */
public class CertificateServiceTest extends AbstractLinSignTestClass {
    @Autowired
    private CertificateService certificateService;

    /**
     * Test the sendCertificate method
     */
    @Test
    public void testSendCertificate() {
        // This relies on instance "100" defined in CertificateServiceTest.xml, which setup
        // registers with the DAO.
        try {
            //get the signature instance inserted from xml
            SignatureInstance s = this.signatureInstanceDAO.getSignatureInstance("100");

            //certificate object
            byte[] certificate = s.getCertificate();

            //set the the certificate to null in order to be set by certificateService
            s.setCertificate(null);

            //replace the containers by a new one whose signer certificate is set by certificateService
            List<SignedDocumentsContainer> containers = new ArrayList<SignedDocumentsContainer>();
            // The new container has no signer certificate yet, so the test can see sendCertificate
            // set it.
            SignedDocumentsContainer container = new PdfObject("300");
            containers.add(container);
            s.setSignedDocumentsContainers(containers);

            //save the modification
            this.signatureInstanceDAO.save(s);

            //get the saved instance
            s = this.signatureInstanceDAO.getSignatureInstance(s.getId());

            // Both certificates must be null after the save, so the non-null checks further down
            // show that sendCertificate set them.
            Assert.assertTrue("Certificate must be null", s.getCertificate() == null);
            Assert.assertTrue("Certificate must be null",
                    s.getSignedDocumentsContainers().iterator().next().getSignercert() == null);

            // The original bytes kept before clearing are sent again. This is expected to fill
            // both the instance certificate and the first container's signer certificate.
            this.certificateService.sendCertificate(certificate, s.getId());

            //get the saved instance
            s = this.signatureInstanceDAO.getSignatureInstance(s.getId());

            // After sending, both certificates must now be non-null.
            Assert.assertTrue("Certificate must be null", s.getCertificate() != null);
            Assert.assertTrue("Certificate must be null",
                    s.getSignedDocumentsContainers().iterator().next().getSignercert() != null);

        } catch (ObjectNotFoundException e) {
            // Reaching this branch means the fixture instance is not in the DAO.
            org.junit.Assert.assertTrue("The signature id 100 is defined in CertificateServiceTest.xml ", false);
        } catch (CertificateException e) {
            org.junit.Assert.fail();
        }
    }
}
