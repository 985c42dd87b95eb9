package org.galtabex.linsign.utils.sign.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.galtabex.linsign.exceptions.PolicyNotFoundException;

public class SignaturePolicies {

    private final static String FILE_SETTING_NAME = "linSign-signature";

    private final static int MAX_FILE_SETTING = 5;

    private Map<String, SignaturePolicy> signatureFileproperties = new HashMap<String, SignaturePolicy>(MAX_FILE_SETTING);

    private static SignaturePolicies instance=null;

    private SignaturePolicies()
    {

    }

    public static SignaturePolicies getInstance()
    {
        if (instance==null)
        {
            instance = new SignaturePolicies();
            InputStream stream = null;
            String filename = FILE_SETTING_NAME + ".properties";
            stream = instance.getClass().getClassLoader().getResourceAsStream(filename);
            if (stream==null)
                throw new RuntimeException(filename+" is not found !!!");
            for (int i=1; i<=MAX_FILE_SETTING; i++)
            {

                if (stream !=null)
                {
                    Properties onePolicyFile = new Properties();

                    try
                    {
                        onePolicyFile.load(stream);
                        SignaturePolicy sp = new SignaturePolicy(onePolicyFile, filename);
                        String currentoid = sp.getOID();
                        if (instance.signatureFileproperties.get(currentoid) != null)
                        {
                            throw new RuntimeException(filename+" has an oid which is already used: "+sp.getOID());
                        }
                        instance.signatureFileproperties.put(currentoid, sp);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally {
                        try {stream.close();} catch (IOException e) {}
                    }
                }
                filename = FILE_SETTING_NAME + i + ".properties";
                stream = instance.getClass().getClassLoader().getResourceAsStream(filename);
            }
        }
        return instance;
    }

    public SignaturePolicy getSignaturePolicy(String signaturePolicyOid)
    throws PolicyNotFoundException
    {
        SignaturePolicy sp = this.signatureFileproperties.get(signaturePolicyOid);
        if (sp == null)
            throw new PolicyNotFoundException(null, new Object[]{signaturePolicyOid});
        return sp;
    }

    public Set<String> getAvailableSignaturePolicyOID() {
        return this.signatureFileproperties.keySet();
    }

    public static void main(String[] args) throws PolicyNotFoundException {
        Set<String> oids = SignaturePolicies.getInstance().getAvailableSignaturePolicyOID();
        for (String string : oids) {

            System.out.println("available signature oid "+string);
        }
        for (String myoid : oids)
        {
            System.out.println(myoid + " : "+SignaturePolicies.getInstance().getSignaturePolicy(myoid).getUnrecognized());
        }
        System.out.println(SignaturePolicies.getInstance().getSignaturePolicy("a.b.c.4").getAvailableKeystore());
    }
}
