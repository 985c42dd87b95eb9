package org.galtabex.linsign.utils.sign.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import org.galtabex.linsign.client.keystore.AvailableKeystore;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.filters.ExpirationDateCertificateFilter;
import org.galtabex.linsign.client.keystore.filters.IssuerDnCertificateFilter;
import org.galtabex.linsign.client.keystore.filters.KeyUsageSignatureFilter;
import org.galtabex.linsign.client.keystore.filters.KeystoreFilters;

/**
 *
 * Represente the signature policy
 *
 */
public class SignaturePolicy {

    /** The file properties. */
    private Properties fileProperties;

    /** The name of the configuration file */
    private String filenameConfig;

    /**
     * Instantiates a new signature policy.
     *
     * @param properties the file properties of the configuration file
     * @param nameConfig the name of the configuration file
     */
    protected SignaturePolicy(Properties properties, String nameConfig) {
        // The Properties object is held by reference, so later changes made by the caller show
        // through.
        this.fileProperties = properties;
        this.filenameConfig = nameConfig;

        // initialisation for checking OID, label, unrecognized, keystore, availableFilters
        getOID();
        getLabel();
        getUnrecognized();
        getAvailableKeystore();
        getAvailableFilters();
    }

    /**
     * Gets the mandatory setting.
     * 
     * @param key the key to find the value
     * 
     * @return the setting if exist else throw an exception (fail fast rule)
     */
    private String getMandatorySetting(final String key) {
        String value = fileProperties.getProperty(key);
        // An empty value counts as missing, but a whitespace-only value is accepted.
        if (value == null || value.equals("")) {
            throw (new MissingResourceException(filenameConfig + " - key/value:" + key + "/" + value, SignaturePolicy.class.toString(),
                    key));
        }
        return value;
    }

    /**
     * Gets the setting.
     * 
     * @param key the key to find the value
     * 
     * @return the value if exist or null
     */
    private String getSetting(final String key) {
        return fileProperties.getProperty(key);
    }

    /**
     * Checks if is enabled.
     * 
     * @param key the key configuration
     * 
     * @return true, if is enabled
     */
    private boolean isEnabled(String key) {
        String setting = getSetting(key);
        // Only "true", in any letter case, enables an option. An absent key or any other value
        // means disabled.
        if (setting != null && setting.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * gets the value associated to the key for the OS
     * 
     * @param key the base key, suffixed with ".win" or ".lin"
     * 
     * @return the setting for the OS
     */
    private String getSettingForOS(String key) {
        // os.name is read on every call. Only names starting with WINDOWS or LINUX get a value,
        // and any other system gets null.
        String OS = System.getProperty("os.name").toUpperCase().trim();
        String value = null;
        if (OS.startsWith("WINDOWS")) {
            value = getSetting(key + ".win");
        } else if (OS.startsWith("LINUX")) {
            value = getSetting(key + ".lin");
        }

        return value;
    }

    /**
     * return the OID of the policy
     * 
     * @return the OID of the policy
     */
    public String getOID() {
        return getMandatorySetting("spOID");
    }

    /**
     * return the label of the policy
     * 
     * @return the label of the policy
     */
    public String getLabel() {
        return getMandatorySetting("spLabel");
    }

    /**
     * Checks if is enabled files invariance.
     * 
     * @return true, if is enabled files invariance
     */
    public boolean isEnabledFilesInvariance() {
        return isEnabled("file.invariance");
    }

    /**
     * Checks if is ouput mode multi.
     * 
     * @return true, if is ouput mode multi
     */
    public boolean isOuputModeMulti() {
        return isEnabled("multi");
    }

    /**
     * Gets the unrecognized.
     * 
     * @return the unrecognized
     */
    public String getUnrecognized() {
        return getMandatorySetting("unrecognized");
    }

    /**
     * Gets the select files.
     * 
     * @return the select files
     */
    public List<String> getSelectFiles() {
        List<String> selectFiles = null;
        String listFilesName = getSetting("selectFiles");
        if (listFilesName != null && !listFilesName.equals("")) {
            // Items are split on commas without trimming, so "a.html, b.html" yields " b.html"
            // with a leading space. The list is fixed-size, so add and remove throw
            // UnsupportedOperationException. The empty list returned when the key is unset can be
            // modified.
            selectFiles = Arrays.asList(listFilesName.split(","));
        } else {
            selectFiles = new ArrayList<String>();
        }
        return selectFiles;
    }

    /**
     * Gets the class name.
     * 
     * @param keyClass the key class
     * 
     * @return the class name
     */
    public String getClassName(String keyClass) {
        return getSetting(keyClass);
    }

    /**
     * Gets the available keystore.
     * 
     * @return the available keystore
     */
    public Set<KeystoreType> getAvailableKeystore() {
        return AvailableKeystore.fromString(getMandatorySetting("keystore"));
    }

    /**
     * Gets the available filters.
     * 
     * @return the available filters
     */
    public KeystoreFilters getAvailableFilters() {
        KeystoreFilters availableFilters = new KeystoreFilters();

        String issuerDN = getSetting("issuerdn");
        // An issuerdn key that is present adds the filter even when its value is empty.
        if (issuerDN != null) {
            availableFilters.add(new IssuerDnCertificateFilter(issuerDN));
        }

        if (isEnabled("keyusage.signature")) {
            // keyusage.nonrepudiation is only consulted when keyusage.signature is enabled.
            availableFilters.add(new KeyUsageSignatureFilter(isEnabled("keyusage.nonrepudiation")));
        }

        if (isEnabled("expirationDate")) {
            availableFilters.add(new ExpirationDateCertificateFilter());
        }
        return availableFilters;
    }

    /**
     * Gets the pkcs11 description.
     * 
     * @return the pkcs11 description
     */
    public String getPkcs11Description() {
        return getSetting("keystore.pkcs11.description");
    }

    /**
     * Gets the pkcs11 modify.
     * 
     * @return the pkcs11 modify
     */
    public boolean getPkcs11Modify() {
        return isEnabled("keystore.pkcs11.modify");
    }

    /**
     * Gets the pkcs11 file.
     * 
     * @return the pkcs11 file
     */
    public File getPkcs11File() {
        // Returns null when no PKCS#11 file is set for the current OS, including any OS other than
        // Windows or Linux.
        if (getSettingForOS("keystore.pkcs11.file") == null) {
            return null;
        }

        return new File(getSettingForOS("keystore.pkcs11.file"));
    }

    /**
     * Gets the pkcs11 config.
     * 
     * @return the pkcs11 config
     */
    public String getPkcs11Config() {
        return getSettingForOS("keystore.pkcs11.config");
    }

    /**
     * Gets the properties.
     * 
     * @return the properties
     */
    public Properties getProperties() {
        // The entries are copied into a new Properties, so changes made by callers do not reach
        // the policy.
        Properties prop = new Properties();
        for (Map.Entry<Object, Object> entry : fileProperties.entrySet()) {
            prop.put(entry.getKey(), entry.getValue());
        }

        return prop;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The label is mandatory, so this never returns null or an empty string.
        return getLabel();
    }

}
