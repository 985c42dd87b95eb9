package org.galtabex.linsign.test;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URL;

import org.junit.Before;
import org.springframework.test.context.junit4.AbstractJUnit4SpringContextTests;

/**
 *
 * This class is the root class for all test
 * It loads the object serialized in the XML file named after each test class
 *
 */
public class AbstractTestClass extends AbstractJUnit4SpringContextTests {

    private static final String SUFFIX_XML = ".xml";

    protected XStream xstream = new XStream();
    protected Object objectFromFlat = null;

    /**
     * Constructor.
     */
    public AbstractTestClass() { }

    /**
     * Load java object from XML
     */
    @Before
    public void setup() {
        String fileName = this.getClass().getName();
        // Each test class reads the XML file named after it, e.g.
        // org.galtabex.linsign.test.CertificateServiceTest maps to
        // org/galtabex/linsign/test/CertificateServiceTest.xml.
        fileName = fileName.replace(".", "/") + SUFFIX_XML;

        StringBuffer xmlSerializerObject = new StringBuffer();

        try {
            URL url = ClassLoader.getSystemResource(fileName);
            FileReader fileReader = new FileReader(url.getFile());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String s = "null";

            while ((s = bufferedReader.readLine()) != null) {
                // Lines are joined without line breaks.
                xmlSerializerObject.append(s);
            }

            fileReader.close();
            bufferedReader.close();
        } catch (Exception e) {
            // A read failure, including a missing resource that gives a null URL, fails the setup.
            throw new IllegalStateException(fileName, e);
        }

        objectFromFlat = xstream.fromXML(xmlSerializerObject.toString());
    }
}
