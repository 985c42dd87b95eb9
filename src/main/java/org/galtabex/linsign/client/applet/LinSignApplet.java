/*
 * Links a web page's script to the signing library. init reads the debug and language page
 * parameters and loads the signature policies. getCertificate lets the user pick a key through
 * Swing dialogs and keeps its Base64 certificate and alias in fields. sign turns a "::" separated
 * name/hash string into a map, signs it with the chosen key and returns the signatures in the same
 * format. Since these fields carry state between calls, getCertificate runs before
 * getCertificateAlias and sign, and each script-facing method runs its work inside
 * AccessController.doPrivileged so the applet's own permissions apply.
 */
package org.galtabex.linsign.client.applet;

import java.applet.Applet;
import java.io.File;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.util.Locale;
import java.util.Map;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeyStoreUtils;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.UserAgent;
import org.galtabex.linsign.client.keystore.wizard.swing.JKSorPKCS12FileAndPasswordDialog;
import org.galtabex.linsign.client.keystore.wizard.swing.PKCS11LibraryFileAndPINCodeDialog;
import org.galtabex.linsign.client.keystore.wizard.swing.WizardPanelSelectKey;
import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.KeystoreAccessBadPasswordException;
import org.galtabex.linsign.exceptions.KeystoreAccessException;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;
import org.galtabex.linsign.exceptions.SignatureException;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

/**
 * Applet wich allows communication bewteen LinSign java API and LinSign javascript API.
 */
public class LinSignApplet extends Applet {

  /**
   * Appears only in the debug start-up message.
   */
  private static final String VERSION = "1.0";

  /** the selected certificate */
  private String selectedCertificate;
  /** the alias of the selected certificate */
  private String selectedCertificateAlias;
  /** the map of resulting signatures, represented as a String */
  private String signaturesString;
  /** debug mode boolean */
  private boolean debug = false;
  /** applet init OK ? */
  private boolean isinitok = false;

  /*
   * (non-Javadoc)
   *
   * @see java.applet.Applet#init()
   */
  @Override
  public void init() {
    super.init();
    // Starting from empty strings means getCertificate, getCertificateAlias and sign hand the page
    // "" rather than null when nothing was chosen or signed.
    selectedCertificate = "";
    signaturesString = "";
    selectedCertificateAlias = "";
    // Set first and cleared only when the policy configuration fails to load below.
    isinitok = true;
    // get debug mode in parameters
    String debugParam = getParameter("debug");
    // Only "true", in any letter case, turns debug on; a missing parameter or any other value
    // leaves it off, and nothing in this class turns it off again.
    if (debugParam != null && debugParam.equalsIgnoreCase("true")) {
      debug = true;
    }
    // get language in parameters
    String languageParam = getParameter("language");
    // A Locale built from the language code alone, e.g. "fr", reloads the message bundle; with no
    // parameter the default bundle stays.
    if (languageParam != null) {
      Locale locale = new Locale(languageParam);
      MessageConstants.reloadBundleWithLocale(locale);
    }
    // A RuntimeException while loading the policies does not stop the applet; it only makes
    // isInitOk report false so the page can detect it.
    try {
      // get instance of signaturePolicies to load config
      SignaturePolicies.getInstance();
    } catch (RuntimeException e) {
      if (debug) {
        e.printStackTrace();
      }
      isinitok = false;
    }
    if (debug) {
      appletLog("*** applet Galtabex LinSign started version " + VERSION);
      appletLog("param debug:" + debug);
      appletLog("param language:" + languageParam);
      // Policies are listed only after a successful load, because getInstance would fail again
      // otherwise.
      if (isinitok) {
        for (String sig : SignaturePolicies.getInstance().getAvailableSignaturePolicyOID()) {
          appletLog("init: available signature oid:" + sig);
        }
      }
    }
  }

  /**
   * Logs the goodbye line in debug mode, then leaves the usual stop handling to Applet.
   */
  public void stop() {
    if (debug) {
      appletLog("*** applet Galtabex LinSign goodbye");
    }
    super.stop();
  }

  /**
   * Debug output goes to standard error, which the browser's Java console shows.
   */
  private void appletLog(String s) {
    System.err.println(s);
  }

  /**
   * True when the running Java version, compared as text, is at least "1.6.0".
   */
  public boolean isJdk6orMore() {
    return (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return isVersionOrmore("1.6.0");
      }
    });
  }

  public boolean isJdk5orMore() {
    return (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return isVersionOrmore("1.5.0");
      }
    });
  }

  /**
   * Keeps the part of java.runtime.version before the first underscore and compares it as a
   * string. Example: "1.6.0_45-b06" gives "1.6.0"; compareTo("1.5.0") is positive and
   * compareTo("1.6.0") is 0, so both checks return true. A version with no underscore is compared
   * whole.
   */
  private boolean isVersionOrmore(String version) {
    boolean sup = false;
    String[] versions = System.getProperty("java.runtime.version").toUpperCase().trim().split("_");
    if (versions[0].compareTo(version) > -1)
      sup = true;
    return sup;
  }

  /**
   * The answer comes from UserAgent, run with the applet's permissions.
   */
  public boolean isBrowserSupported(final String navigatorUserAgent) {
    return (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return UserAgent.isBrowserSupported(navigatorUserAgent);
      }
    });
  }

  /**
   * Reports whether the policy configuration loaded in init.
   */
  public boolean isInitOk() {
    return (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return isinitok;
      }
    });
  }

  /**
   * Proceed to a signature process.
   */
  public String sign(final String allBase64HashTBSstring, final String whichKeystoreString,
      final String whichAlias, final String useragent, final String signaturePolicyOid) {
    // The result is stored in signaturesString as well as returned.
    signaturesString = (String) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        if (debug) {
          appletLog("sign()");
          appletLog("allBase64HashTBSstring:" + allBase64HashTBSstring);
          appletLog("whichKeystoreString:" + whichKeystoreString);
          appletLog("whichAlias:" + whichAlias);
          appletLog("useragent:" + useragent);
          appletLog("signaturePolicyOid:" + signaturePolicyOid);
        }
        // Stays "" when no branch below produces signatures.
        String formatedsignatureString = "";
        KeystoreType type = KeystoreType.fromString(whichKeystoreString);
        // Splits on "::" into name/hash pairs, e.g. "a.pdf::QUJD::b.pdf::REVG" becomes
        // {a.pdf=QUJD, b.pdf=REVG}. The map is a HashMap, so the order of the returned pairs
        // follows the map, not the input.
        Map<String, String> allBase64HashTBS = ParameterConverterJavaJavascript
            .convertStringToMap(allBase64HashTBSstring);
        Map<String, String> allBase64Signature = null;
        if (debug) {
          appletLog("map hashes:" + allBase64HashTBS.toString());
        }
        // A keystore string matching none of the four types leaves allBase64Signature null, so the
        // page gets "". Only the PKCS11 path needs the policy OID, for its dialog, and only the
        // browser path needs the user agent.
        if (type == KeystoreType.PKCS12) {
          allBase64Signature = signProcessPKCS12(allBase64HashTBS, whichAlias);
        } else if (type == KeystoreType.PKCS11) {
          allBase64Signature = signProcessPKCS11(allBase64HashTBS, whichAlias, signaturePolicyOid);
        } else if (type == KeystoreType.JKS) {
          allBase64Signature = signProcessJKS(allBase64HashTBS, whichAlias);
        } else if (type == KeystoreType.BROWSER) {
          allBase64Signature = signProcessBrowser(allBase64HashTBS, whichAlias, useragent);
        }
        if (debug) {
          appletLog("map signatures:" + allBase64Signature);
        }
        // Null when the user cancelled a dialog or a helper caught an error.
        if (allBase64Signature != null) {
          formatedsignatureString = ParameterConverterJavaJavascript
              .convertMapToString(allBase64Signature);
        }
        if (debug) {
          appletLog("return formatedsignatureString:" + formatedsignatureString);
        }
        return formatedsignatureString;
      }
    });
    return signaturesString;
  }

  /**
   * Opens the browser's store again on each call, with no dialog and no retry; any caught
   * exception is printed and null returned.
   */
  private Map<String, String> signProcessBrowser(Map<String, String> allBase64HashTBS,
      String whichAlias, String useragent) {
    Map<String, String> res = null;
    KeyStore ks;
    try {
      ks = KeyStoreUtils.getBrowserKeyStore(useragent);
      PrivateKey privateKey = null;
      char[] password = null;
      // On Safari for Mac the key is read with a fixed literal as its password; for the other
      // browsers the password is null.
      if (UserAgent.isSafariMac(useragent)) {
        password = "password".toCharArray();
        privateKey = (PrivateKey) ks.getKey(whichAlias, password);
      } else {
        privateKey = (PrivateKey) ks.getKey(whichAlias, password);
      }

      // Unlike the file and token paths, this call passes the name of the provider that loaded the
      // store.
      res = SignCipher.signHash(allBase64HashTBS, privateKey, ks.getProvider().getName());

    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnrecoverableKeyException e) {
      e.printStackTrace();
    } catch (SignatureException e) {
      e.printStackTrace();
    } catch (BadKeyTypeException e) {
      e.printStackTrace();
    } catch (KeystoreAccessException e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Asks for the file and password again because no store is kept from getCertificate; whichAlias
   * must name a key entry in the file the user picks now.
   */
  private Map<String, String> signProcessPKCS12(Map<String, String> allBase64HashTBS,
      String whichAlias) {
    Map<String, String> res = null;

    boolean retry = true;
    while (retry) {
      try {
        JKSorPKCS12FileAndPasswordDialog keystoreSelectPanel = new JKSorPKCS12FileAndPasswordDialog(
            KeystoreType.PKCS12, false);
        // run() returning false means the user closed the dialog, and res stays null.
        if (keystoreSelectPanel.run()) {
          KeyStore loadedKeyStore = KeyStoreUtils
              .getPKCS12Store(new File(keystoreSelectPanel.getCertificateFileName()),
                  keystoreSelectPanel.getCertificatePassword().toCharArray());
          // The store password also unlocks the key, so a key with a different password fails
          // here.
          res = SignCipher.signHash(allBase64HashTBS,
              (PrivateKey) loadedKeyStore.getKey(whichAlias,
                  keystoreSelectPanel.getCertificatePassword().toCharArray()));
          retry = false;
        } else {
          retry = false;
        }
      } catch (KeyStoreException e) {
        // A wrong password or unreadable file (getFileStore wraps these in
        // KeystoreAccessException) and a KeyStoreException reopen the dialog with no message. The
        // loop ends only on success, cancel, or one of the other exceptions, which leave res null.
        retry = true;

      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        retry = false;

      } catch (UnrecoverableKeyException e) {
        e.printStackTrace();
        retry = false;

      } catch (SignatureException e) {
        e.printStackTrace();
        retry = false;
      } catch (BadKeyTypeException e) {
        e.printStackTrace();
        retry = false;

      } catch (KeystoreAccessException e) {
        retry = true;

      }
    }
    return res;
  }

  /**
   * Follows the same steps as signProcessPKCS12 but loads a JKS file and prints the trace of
   * access failures before retrying.
   */
  private Map<String, String> signProcessJKS(Map<String, String> allBase64HashTBS,
      String whichAlias) {
    Map<String, String> res = null;
    boolean retry = true;
    while (retry) {
      try {
        JKSorPKCS12FileAndPasswordDialog keystoreSelectPanel = new JKSorPKCS12FileAndPasswordDialog(
            KeystoreType.JKS, false);
        if (keystoreSelectPanel.run()) {
          KeyStore loadedKeyStore = KeyStoreUtils.getJKSStore(
              new File(keystoreSelectPanel.getCertificateFileName()),
              keystoreSelectPanel.getCertificatePassword().toCharArray());

          res = SignCipher.signHash(allBase64HashTBS,
              (PrivateKey) loadedKeyStore.getKey(whichAlias,
                  keystoreSelectPanel.getCertificatePassword().toCharArray()));
          retry = false;
        } else {
          retry = false;
        }
      } catch (KeyStoreException e) {
        retry = true;
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        retry = false;

      } catch (UnrecoverableKeyException e) {
        e.printStackTrace();
        retry = false;

      } catch (SignatureException e) {
        e.printStackTrace();
        retry = false;

      } catch (BadKeyTypeException e) {
        e.printStackTrace();
        retry = false;

      } catch (KeystoreAccessException e) {
        retry = true;
        e.printStackTrace();
      }
    }
    return res;
  }

  /**
   * Looks the policy up on every attempt and hands the dialog the message of the last failure,
   * null on the first pass.
   */
  private Map<String, String> signProcessPKCS11(Map<String, String> allBase64HashTBS,
      String whichAlias, String signaturePolicyOid) {
    Map<String, String> res = null;
    boolean retry = true;
    String error = null;
    while (retry) {
      try {
        SignaturePolicy signaturePolicy = SignaturePolicies.getInstance()
            .getSignaturePolicy(signaturePolicyOid);
        PKCS11LibraryFileAndPINCodeDialog keystoreSelectPanel = new PKCS11LibraryFileAndPINCodeDialog(
            false, error, signaturePolicy);
        if (keystoreSelectPanel.run()) {
          if (debug) {
            System.out.println("LibraryFileName:" + keystoreSelectPanel.getLibraryFileName());
            System.out.println("Pkcs11Config:" + keystoreSelectPanel.getSmartCardConfig());
          }
          // The provider is registered as "SunPKCS11-LINSIGN"; getPKCS11Store first releases any
          // provider of that name, so reopening the token after getCertificate does not clash.
          String label = "LINSIGN";
          KeyStore loadedKeyStore = KeyStoreUtils.getPKCS11Store(
              new File(keystoreSelectPanel.getLibraryFileName()),
              keystoreSelectPanel.getSmartCardPINCode().toCharArray(), label,
              keystoreSelectPanel.getSmartCardConfig());
          // The key is read with a null password because the PIN was already given when the store
          // was loaded.
          res = SignCipher.signHash(allBase64HashTBS, (PrivateKey) loadedKeyStore.getKey(whichAlias,
              null));
          // Logs out of the token and removes the provider once the signatures are made.
          KeyStoreUtils.releasePKCS11Store(label);
          retry = false;
        } else {
          retry = false;
        }
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        retry = false;

      } catch (UnrecoverableKeyException e) {
        e.printStackTrace();
        retry = false;

      } catch (SignatureException e) {
        e.printStackTrace();
        retry = false;

      } catch (BadKeyTypeException e) {
        e.printStackTrace();
        retry = false;

      } catch (KeystoreAccessBadPasswordException e) {
        // Caught ahead of KeystoreAccessException so a refused PIN brings the bad-password message
        // instead of the configuration one.
        retry = true;
        error = MessageConstants.getmessage("pkcs11.badPassword");
        if (debug) {
          e.printStackTrace();
        }
      } catch (KeystoreAccessException e) {
        retry = true;
        error = MessageConstants.getmessage("pkcs11.badConfig");
        if (debug) {
          e.printStackTrace();
        }
      } catch (KeyStoreException e) {
        // A KeyStoreException while reading the key reopens the dialog with the private-key
        // message.
        retry = true;
        error = MessageConstants.getmessage("pkcs11.badPrivatekey");

      } catch (PolicyNotFoundException e) {
        // An unknown policy OID ends the loop at once, so sign returns "".
        retry = false;
        e.printStackTrace();
      }
    }
    return res;
  }

  /**
   * Returns the Base64 of the chosen certificate's DER encoding. It returns "" when an argument is
   * empty, the policy is unknown, the user cancels, or opening the store fails.
   */
  public String getCertificate(final String whichKeystoreString, final String useragent,
      final String signaturePolicyOid) {
    // nothing chosen in an earlier call is returned again
    selectedCertificate = "";
    selectedCertificateAlias = "";
    // The value of run is ignored; the helpers write the chosen certificate and alias into the
    // fields.
    AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        if (debug) {
          appletLog("getCertificate()");
          appletLog("whichKeystoreString:" + whichKeystoreString);
          appletLog("useragent:" + useragent);
          appletLog("signaturePolicyOid:" + signaturePolicyOid);
        }
        // Both the keystore type and the policy OID must be non-empty, or no dialog is shown.
        if (whichKeystoreString != null && !whichKeystoreString.equals("")
            && signaturePolicyOid != null && !signaturePolicyOid.equals("")) {
          KeystoreType type = KeystoreType.fromString(whichKeystoreString);

          // get signature policy
          SignaturePolicy signaturePolicy = null;
          try {
            if (debug) {
              for (String sig : SignaturePolicies.getInstance().getAvailableSignaturePolicyOID()) {
                appletLog("available signature oid:" + sig);
              }
            }
            signaturePolicy = SignaturePolicies.getInstance().getSignaturePolicy(
                signaturePolicyOid);
          } catch (PolicyNotFoundException e1) {
            // An unknown OID returns before any dialog, so both fields keep "".
            e1.printStackTrace();
            return null;
          }

          if (type == KeystoreType.PKCS12) {
            getCertificateProcessPKCS12(signaturePolicy);
          } else if (type == KeystoreType.PKCS11) {
            getCertificateProcessPKCS11(signaturePolicy);
          } else if (type == KeystoreType.JKS) {
            getCertificateProcessJKS(signaturePolicy);
          } else if (type == KeystoreType.BROWSER) {
            getCertificateProcessBrowser(useragent, signaturePolicy);
          }
          return null;
        }
        return null;
      }
    });
    if (debug) {
      appletLog("selectedCertificate:" + selectedCertificate);
    }
    return selectedCertificate;
  }

  /**
   * Repeats the file and password dialog until a store opens or the user cancels, then shows the
   * key table filtered by the policy.
   */
  private void getCertificateProcessPKCS12(SignaturePolicy signaturePolicy) {
    boolean retry = true;
    // Ends as the result of whichever dialog ran last. When it is true, the key panel was built
    // and run, so selectkeyPanel is never null below.
    boolean res = true;
    WizardPanelSelectKey selectkeyPanel = null;
    while (retry) {
      try {
        JKSorPKCS12FileAndPasswordDialog keystoreSelectPanel = new JKSorPKCS12FileAndPasswordDialog(
            KeystoreType.PKCS12, true);
        res = keystoreSelectPanel.run();
        if (res) {
          KeyStore loadedKeyStore = KeyStoreUtils
              .getPKCS12Store(new File(keystoreSelectPanel.getCertificateFileName()),
                  keystoreSelectPanel.getCertificatePassword().toCharArray());
          selectkeyPanel = new WizardPanelSelectKey(loadedKeyStore,
              signaturePolicy.getAvailableFilters());
          res = selectkeyPanel.run();
          retry = false;
        } else {
          retry = false;
        }
      } catch (KeystoreAccessException e) {
        retry = true;
        if (debug) {
          e.printStackTrace();
        }
      }
    }
    if (res) {
      KeyStoreEntry keyStoreEntry = selectkeyPanel.getKeyStoreTable().getSelectedEntry();
      try {
        // The first certificate of the chain is the signer certificate. If its encoding fails,
        // selectedCertificate stays "" while the alias below is still set.
        selectedCertificate = Base64Utils.encodeBytes(keyStoreEntry.getCertificateChain()[0]
            .getEncoded());
      } catch (CertificateEncodingException e) {
        e.printStackTrace();
      } catch (KeyStoreException e) {
        e.printStackTrace();
      }
      selectedCertificateAlias = keyStoreEntry.getAlias();
    }
  }

  /**
   * Follows the same steps as getCertificateProcessPKCS12 with a JKS file.
   */
  private void getCertificateProcessJKS(SignaturePolicy signaturePolicy) {
    boolean retry = true;
    boolean res = true;
    WizardPanelSelectKey selectkeyPanel = null;
    while (retry) {
      try {
        JKSorPKCS12FileAndPasswordDialog keystoreSelectPanel = new JKSorPKCS12FileAndPasswordDialog(
            KeystoreType.JKS, true);
        res = keystoreSelectPanel.run();
        if (res) {
          KeyStore loadedKeyStore = KeyStoreUtils.getJKSStore(
              new File(keystoreSelectPanel.getCertificateFileName()),
              keystoreSelectPanel.getCertificatePassword().toCharArray());
          selectkeyPanel = new WizardPanelSelectKey(loadedKeyStore,
              signaturePolicy.getAvailableFilters());
          res = selectkeyPanel.run();
          retry = false;
        } else {
          retry = false;
        }
      } catch (KeystoreAccessException e) {
        retry = true;
        if (debug) {
          e.printStackTrace();
        }
      }
    }
    if (res) {
      KeyStoreEntry keyStoreEntry = selectkeyPanel.getKeyStoreTable().getSelectedEntry();
      try {
        selectedCertificate = Base64Utils.encodeBytes(keyStoreEntry.getCertificateChain()[0]
            .getEncoded());
      } catch (CertificateEncodingException e) {
        e.printStackTrace();
      } catch (KeyStoreException e) {
        e.printStackTrace();
      }
      selectedCertificateAlias = keyStoreEntry.getAlias();
    }
  }

  /**
   * Like the file variant, but the dialog shows the message of the last failure. The token
   * provider stays registered until sign releases it or getPKCS11Store replaces it.
   */
  private void getCertificateProcessPKCS11(SignaturePolicy signaturePolicy) {
    boolean retry = true;
    boolean res = true;
    WizardPanelSelectKey selectkeyPanel = null;
    String error = null;
    while (retry) {
      try {
        PKCS11LibraryFileAndPINCodeDialog keystoreSelectPanel = new PKCS11LibraryFileAndPINCodeDialog(
            true, error, signaturePolicy);
        res = keystoreSelectPanel.run();
        if (res) {
          if (debug) {
            System.out.println("LibraryFileName:" + keystoreSelectPanel.getLibraryFileName());
            System.out.println("Pkcs11Config:" + keystoreSelectPanel.getSmartCardConfig());
          }
          String label = "LINSIGN";
          KeyStore loadedKeyStore = KeyStoreUtils.getPKCS11Store(
              new File(keystoreSelectPanel.getLibraryFileName()),
              keystoreSelectPanel.getSmartCardPINCode().toCharArray(), label,
              keystoreSelectPanel.getSmartCardConfig());
          selectkeyPanel = new WizardPanelSelectKey(loadedKeyStore,
              signaturePolicy.getAvailableFilters());
          res = selectkeyPanel.run();
          retry = false;
        } else {
          retry = false;
        }
      } catch (KeystoreAccessBadPasswordException e) {
        retry = true;
        error = MessageConstants.getmessage("pkcs11.badPassword");
        if (debug) {
          e.printStackTrace();
        }
      } catch (KeystoreAccessException e) {
        retry = true;
        error = MessageConstants.getmessage("pkcs11.badConfig");
        if (debug) {
          e.printStackTrace();
        }
      }
    }
    if (res) {
      KeyStoreEntry keyStoreEntry = selectkeyPanel.getKeyStoreTable().getSelectedEntry();
      try {
        selectedCertificate = Base64Utils.encodeBytes(keyStoreEntry.getCertificateChain()[0]
            .getEncoded());
      } catch (CertificateEncodingException e) {
        e.printStackTrace();
      } catch (KeyStoreException e) {
        e.printStackTrace();
      }
      selectedCertificateAlias = keyStoreEntry.getAlias();
    }
  }

  /**
   * Makes a single attempt with no retry; any exception is printed and leaves both fields at "".
   */
  private void getCertificateProcessBrowser(String useragent, SignaturePolicy signaturePolicy) {
    KeyStore loadedKeyStore;
    WizardPanelSelectKey selectkeyPanel = null;
    try {
      loadedKeyStore = KeyStoreUtils.getBrowserKeyStore(useragent);
      selectkeyPanel = new WizardPanelSelectKey(loadedKeyStore, signaturePolicy.getAvailableFilters());
      if (selectkeyPanel.run()) {
        KeyStoreEntry keyStoreEntry = selectkeyPanel.getKeyStoreTable().getSelectedEntry();
        selectedCertificate = Base64Utils.encodeBytes(keyStoreEntry.getCertificateChain()[0]
            .getEncoded());
        selectedCertificateAlias = keyStoreEntry.getAlias();
      }
    } catch (CertificateEncodingException e) {
      e.printStackTrace();
    } catch (KeystoreAccessException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   *
   * @return the alias of the selected certificate
   */
  public String getCertificateAlias() {
    // Returns the alias from the last getCertificate call, or "" if none was chosen; only a field
    // is read, so no privileged block is used.
    if (debug) {
      appletLog("getCertificateAlias return:" + selectedCertificateAlias);
    }
    return selectedCertificateAlias;
  }
}
