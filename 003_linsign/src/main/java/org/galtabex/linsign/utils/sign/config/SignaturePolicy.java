package org.galtabex.linsign.utils.sign.config;

import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import org.galtabex.linsign.client.keystore.AvailableKeystore;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.filters.ExpirationDateCertificateFilter;
import org.galtabex.linsign.client.keystore.filters.IssuerDnCertificateFilter;
import org.galtabex.linsign.client.keystore.filters.KeyUsageSignatureFilter;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;

public class SignaturePolicy {
    
    private Properties fileProperties;
    private String filenameConfig;

    /**
     * constructor which reads the mandatory settings so that a missing one fails early.
     * @param fileProperties
     * @param filenameConfig
     */
    protected SignaturePolicy(final Properties fileProperties, final String filenameConfig)
    {
        super();
        this.fileProperties = fileProperties;
        this.filenameConfig = filenameConfig;
        getOID();
        getLabel();
        getUnrecognized();
        getAvailableKeystore();
        getAvailableFilters();
    }

    private String getMandatorySetting(final String key)
    {
        final String value = this.fileProperties.getProperty(key);
        if (value != null && !value.equals(""))
            return value;
        throw new MissingResourceException(this.filenameConfig+" - key/value:"+key+"/"+value, SignaturePolicy.class.toString(), key);
    }

    private String getSetting(final String key)
    {
        return this.fileProperties.getProperty(key);
    }

    private boolean isEnabled(final String key)
    {
        final String res = getSetting(key);
        if (res != null && res.equalsIgnoreCase("true"))
            return true;
        return false;
    }

    public String getOID()
    {
        return getMandatorySetting("spOID");
    }

    public String getLabel()
    {
        return getMandatorySetting("spLabel");
    }

    /**
     * get the output mode
     * @return true if multiple output, false if mono-output
     */
    public boolean isOuputModeMulti()
    {
        return isEnabled("multi");
    }

    public String getUnrecognized()
    {
        return getMandatorySetting("unrecognized");
    }


    /**
     * getClassName(fileExt)
     * @param fileExt
     * @return null if the fileExt does't exist in the properties file
     */
    public String getClassName(final String fileExt)
    {
        return getSetting(fileExt);
    }

    public Set<KeystoreType> getAvailableKeystore()
    {
        return AvailableKeystore.fromString(getMandatorySetting("keystore"));
    }

    public KeystoreFilters getAvailableFilters()
    {
        final KeystoreFilters kf = new KeystoreFilters();
        final String issuerdn = getSetting("issuerdn");
        if (issuerdn != null)
            kf.add(new IssuerDnCertificateFilter(issuerdn));
        if (isEnabled("keyusage.signature"))
            kf.add(new KeyUsageSignatureFilter(isEnabled("keyusage.nonrepudiation")));
        if (isEnabled("expirationDate"))
            kf.add(new ExpirationDateCertificateFilter());
        return kf;
    }

    /**
     * @return instance of the Properties used to parse the parameters
     */
    public Properties getProperties()
    {
        return this.fileProperties;
    }

    /**
     * toString()
     * @return the label
     */
    @Override
    public String toString()
    {
        return getLabel();
    }

}
