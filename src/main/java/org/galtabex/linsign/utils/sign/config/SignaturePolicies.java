package org.galtabex.linsign.utils.sign.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.galtabex.linsign.exceptions.PolicyNotFoundException;

public class SignaturePolicies {

    /** The Constant FILE_SETTING_NAME. */
    private static final String FILE_SETTING_NAME = "linSign-signature";

    /** The Constant MAX_FILE_SETTING. */
    private static final int MAX_FILE_SETTING = 5;

    /** policiesByOid. */
    private Map<String, SignaturePolicy> policiesByOid = new HashMap<String, SignaturePolicy>(MAX_FILE_SETTING);

    /** instance. */
    private static SignaturePolicies instance = null;

    /**
     * Instantiates a new signature policies.
     */
    private SignaturePolicies() {

    }

    /**
     * return an instance of SignaturePolicies
     * 
     * @return instance of SignaturePolicies
     */
    public static SignaturePolicies getInstance() {
        // The first call creates the instance and loads every policy file. Later calls return it
        // without reloading. A load that fails leaves no instance, so the next call loads again.
        if (instance == null) {
            instance = new SignaturePolicies();
        } else {
            return instance;
        }

        Properties properties = null;
        InputStream is = null;
        // The unnumbered file is mandatory. The numbered files are optional.
        String nextFileName = FILE_SETTING_NAME + ".properties";

        is = instance.getClass().getClassLoader().getResourceAsStream(nextFileName);
        if (is == null) {
            instance = null;
            throw (new RuntimeException(nextFileName+" is not found !!!"));
        }

        // Each pass reads the stream opened in the pass before, then opens the next numbered name.
        // This loads linSign-signature.properties and then linSign-signature1 to
        // linSign-signature4.properties in order. A missing numbered file is skipped without
        // ending the search.
        for (int i = 1; i <= MAX_FILE_SETTING; i++) {
            if (is != null) {
                properties = new Properties();

                SignaturePolicy signaturePolicy = null;

                try {
                    properties.load(is);
                    // The SignaturePolicy constructor checks the mandatory keys. Its
                    // MissingResourceException, like a duplicate OID, aborts the whole load.
                    signaturePolicy = new SignaturePolicy(properties, nextFileName);
                    // Each OID must be unique across all files, and a duplicate is fatal.
                    if (instance.policiesByOid.get(signaturePolicy.getOID()) != null) {
                        throw new RuntimeException(nextFileName + " has an oid which is already used: "
                                + signaturePolicy.getOID());
                    }
                    instance.policiesByOid.put(signaturePolicy.getOID(), signaturePolicy);
                } catch (IOException e) {
                    // An I/O error only skips that file, and loading goes on with the next one.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    instance = null;
                    throw e;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Nothing to do
                        }
                    }
                }
            }
            if (i < MAX_FILE_SETTING) {
                nextFileName = FILE_SETTING_NAME + i + ".properties";
                is = instance.getClass().getClassLoader().getResourceAsStream(nextFileName);
            }
        }
        return instance;
    }

    /**
     * return SignaturePolicy for the oid policy passed into argument
     * 
     * @param oid the oid of the signature policy
     * 
     * @return the signature policy
     *
     * @throws PolicyNotFoundException the oid of the signature policy is not found
     */
    public SignaturePolicy getSignaturePolicy(String oid) throws PolicyNotFoundException {
        SignaturePolicy sp = policiesByOid.get(oid);
        if (sp == null) {
            throw new PolicyNotFoundException(null, new Object[] {oid});
        }
        return sp;
    }

    /**
     * return oid of the availables signature policies
     * 
     * @return the oids of the availables signature policies
     */
    public Set<String> getAvailableSignaturePolicyOID() {
        // This is a live view of the policy map's keys.
        return policiesByOid.keySet();
    }

    /**
     * main method for this class
     * 
     *
     * @param args the command line arguments (unused)
     * @throws PolicyNotFoundException the policy not found exception
     */
    public static void main(String[] args) throws PolicyNotFoundException {
        Set<String> availableSignaturePolicyOID = SignaturePolicies.getInstance().getAvailableSignaturePolicyOID();

        for (String oid : availableSignaturePolicyOID) {
            System.out.println("available signature oid " + oid);
        }
        
        for (String oid : availableSignaturePolicyOID) {
            System.out.println(oid + " : " + SignaturePolicies.getInstance().getSignaturePolicy(oid).getUnrecognized());
            System.out.println(oid + " : " + SignaturePolicies.getInstance().getSignaturePolicy(oid).getSelectFiles());
        }
        
        // This expects a policy with OID "a.b.c.3" to be configured and throws
        // PolicyNotFoundException otherwise.
        System.out.println(SignaturePolicies.getInstance().getSignaturePolicy("a.b.c.3").getAvailableKeystore());
    }
}
