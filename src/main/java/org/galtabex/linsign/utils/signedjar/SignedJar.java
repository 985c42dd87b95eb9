/*
 * Checks that a jar, found either by resource name or through a class's code source location, is
 * signed as the embedded X.509 certificate requires, and throws SignedJarException otherwise. Both
 * synchronized entry points share a lazily parsed certificate and a map of outcomes keyed by
 * resource name or by Class.toString(). A recorded failure makes later calls with the same key
 * throw at once, while a recorded success still runs the check again. The signature work itself is
 * delegated to JarVerifier.verify.
 */
package org.galtabex.linsign.utils.signedjar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.galtabex.linsign.exceptions.SignedJarException;
import org.galtabex.linsign.utils.encode.Base64Utils;

/**
 * Static-only holder; the private constructor stops instances.
 */
public final class SignedJar {

    /**
     * Parsed from providerBase64Cert on first use and then reused; it is assigned only inside the
     * synchronized methods.
     */
    private static X509Certificate providerCert = null;

    /**
     * Base64 text of the certificate passed to JarVerifier.verify; setupProviderCert decodes and
     * parses it.
     */
    private static final String providerBase64Cert =
        "MIIExzCCA6+gAwIBAgILAQAAAAABJJboIeswDQYJKoZIhvcNAQEFBQAwYzELMAkGA1UEBhMCQkU" +
        "xGTAXBgNVBAoTEEdsb2JhbFNpZ24gbnYtc2ExFjAUBgNVBAsTDU9iamVjdFNpZ24gQ0ExITAf" +
        "BgNVBAMTGEdsb2JhbFNpZ24gT2JqZWN0U2lnbiBDQTAeFw0wOTEwMjcxNjAwMzZaFw0xMjEwM" +
        "jcxNjAwMzBaMIGcMQswCQYDVQQGEwJGUjEOMAwGA1UECBMFNzUwMDgxDjAMBgNVBAcTBVBBUk" +
        "lTMREwDwYDVQQKEwhMSU5BR09SQTEhMB8GA1UECwwYQXBwbGljYXRpb25zIGNlcnRpZmnDqWV" +
        "zMREwDwYDVQQDEwhMSU5BR09SQTEkMCIGCSqGSIb3DQEJARYVZGNhcmVsbGFAbGluYWdvcmEu" +
        "Y29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxcDD1E5evB1BoApeLESSUkf6d" +
        "dmwTQ8Ri+MjBuCAsAp0UqG4wz1D7qdf/mZ4qcpKWxRfCvpVle2AInMcmwnik87Fe4cw5H3rqz" +
        "v+gQLDPck6nAalEV40nMYYZt7XOXZeX21XHsnlWHbjHULxz6BSHJHhLW6WOAJGup87IPkgfKR" +
        "fsTUHRoAES8HPbK0n6c+d5nrCXeBjX1wCe0f6wrtHLUmdwKe/Jz93B3kZKipIyCXPhq3QsJgW" +
        "S40gw0HPoMOkwR6/UA+D3irr5myAse2pgrIsEXLB/ouTTPZS2EQ3tYWeBBWEhHu8FRx253y5R" +
        "Irt4J/itqZKpu2SHmLssnO80QIDAQABo4IBQDCCATwwHwYDVR0jBBgwFoAU0lvzSyZLpbDnXf" +
        "1Wf/bxLjhOU6AwTgYIKwYBBQUHAQEEQjBAMD4GCCsGAQUFBzAChjJodHRwOi8vc2VjdXJlLm" +
        "dsb2JhbHNpZ24ubmV0L2NhY2VydC9PYmplY3RTaWduLmNydDA5BgNVHR8EMjAwMC6gLKAqhih" +
        "odHRwOi8vY3JsLmdsb2JhbHNpZ24ubmV0L09iamVjdFNpZ24uY3JsMAkGA1UdEwQCMAAwDgYD" +
        "VR0PAQH/BAQDAgeAMBMGA1UdJQQMMAoGCCsGAQUFBwMDMEsGA1UdIAREMEIwQAYJKwYBBAGgM" +
        "gEyMDMwMQYIKwYBBQUHAgEWJWh0dHA6Ly93d3cuZ2xvYmFsc2lnbi5uZXQvcmVwb3NpdG9yeS" +
        "8wEQYJYIZIAYb4QgEBBAQDAgQQMA0GCSqGSIb3DQEBBQUAA4IBAQAeeBk+6GzoWoPYeo1N7S" +
        "9GhjnC1I4IJ+0dP8+0edjlEF9WAR5Efb2+3tNgTOiFHKLFokkypzBsZUqDy/jyYrYJUmD80tr" +
        "qwj78jkPIYcSAewFjtMxDJgq0yx7Qb4pEPluI/QTOOesJlkRuVXPY/6BmmIr6IiwfiPyJyJUn" +
        "H3UCv6o4QCuBlwAoUgwPvz3aSmvoFYni4nBZyOJA4YdRYM+JojnKnEfMmsHby5lTPSKL3jLUf" +
        "ui7FZ6g0vgUFVBrz7AEyXTuntvw+ZcQB9lOGdOROkB2HGWeXvYsCdFveSCgSefAOBNXzIxMj9" +
        "rUq9B2jCT2nR3egnhwtayli+AYmuHm";

    private SignedJar() {
    }

    /**
     * Looks the jar up as a resource named appliJar, for example "app.jar".
     */
    public final static synchronized void selfIntegrityChecking(String appliJar) {
        // check if we have already verified app's signature
        Boolean b = verifiedJars.get(appliJar);
        // Only a cached false short-circuits; a cached true falls through and verifies again.
        if (b != null && b.equals(Boolean.FALSE)) {
            throw new SignedJarException();
        }

        // get jar to analyse... look in classes resources and in root
        URL url = null;
        // Tries the thread's context loader first, then this class's loader with a leading slash,
        // so "app.jar" becomes "/app.jar" from the classpath root.
        if (Thread.currentThread().getContextClassLoader() != null) {
            url = Thread.currentThread().getContextClassLoader()
                    .getResource(appliJar);
        }
        if (url == null) {
            url = SignedJar.class.getResource("/" + appliJar);
        }
        // Caching false here makes every later call with this name throw without another lookup.
        if (url == null) {
            // not in context classloader nor class resource
            verifiedJars.put(appliJar, false);
            throw new SignedJarException();
        }

        // now check signature
        JarVerifier verif = new JarVerifier(url);

        try {
            // A decoding or parsing failure here is caught below, so it marks this jar as failed
            // and leaves providerCert null for the next attempt.
            if (providerCert == null) {
                providerCert = setupProviderCert();
            }
            verif.verify(providerCert);
        } catch (Exception e) {
            verifiedJars.put(appliJar, false);
            throw new SignedJarException();
        }
        verifiedJars.put(appliJar, true);
    }

    /**
     * Passes the class into the anonymous action below; it is written just before doPrivileged
     * reads it, inside the synchronized method.
     */
    private static Class currentClassToAnalyse;

    public final static synchronized void selfIntegrityChecking(
            Class classToAnalye) {
        // check if we have already verified app's signature
        Boolean b = verifiedJars.get(classToAnalye.toString());
        if (b != null && b.equals(Boolean.FALSE)) {
            throw new SignedJarException();
        }

        // get jar to analyse... look for class to analyse!
        currentClassToAnalyse = classToAnalye;

        // doPrivileged evaluates the protection-domain lookup with this class's permissions rather
        // than those of its callers.
        URL url = AccessController.doPrivileged(new PrivilegedAction<URL>() {
            public URL run() {
                return currentClassToAnalyse.getProtectionDomain()
                        .getCodeSource().getLocation();
            }
        });
        // A null location is recorded as a failure, just like an unfound resource.
        if (url == null) {
            verifiedJars.put(classToAnalye.toString(), false);
            throw new SignedJarException();
        }

        // now, check the signature
        JarVerifier verif = new JarVerifier(url);
        try {
            if (providerCert == null) {
                providerCert = setupProviderCert();
            }
            verif.verify(providerCert);
        } catch (Exception e) {
            verifiedJars.put(classToAnalye.toString(), false);
            throw new SignedJarException();
        }
        verifiedJars.put(classToAnalye.toString(), true);
    }

    private static X509Certificate setupProviderCert() throws IOException,
            CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Decodes the Base64 text to DER bytes that the X.509 factory reads as one certificate.
        ByteArrayInputStream in = new ByteArrayInputStream(Base64Utils.decode(providerBase64Cert));
        X509Certificate cert = (X509Certificate) factory.generateCertificate(in);
        in.close();
        return cert;
    }

    /**
     * Outcomes stay for the life of the class and are never cleared; static initialisation runs
     * before either method can be called.
     */
    private static Map<String, Boolean> verifiedJars = new HashMap<String, Boolean>();
}
