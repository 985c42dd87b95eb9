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
import java.util.Set;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;
import org.galtabex.linsign.client.keystore.KeyStoreUtils;
import org.galtabex.linsign.client.keystore.KeystoreType;
import org.galtabex.linsign.client.keystore.UserAgent;
import org.galtabex.linsign.client.keystore.wizard.swing.JKSorPKCS12FileAndPasswordDialog;
import org.galtabex.linsign.client.keystore.wizard.swing.PKCS11LibraryFileAndPINCodeDialog;
import org.galtabex.linsign.client.keystore.wizard.swing.WizardPanelSelectKey;
import org.galtabex.linsign.exceptions.BadKeyTypeException;
import org.galtabex.linsign.exceptions.KeystoreAccessException;
import org.galtabex.linsign.exceptions.PolicyNotFoundException;
import org.galtabex.linsign.exceptions.SignatureException;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.SignCipher;
import org.galtabex.linsign.utils.sign.config.SignaturePolicies;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

/**
 * LinSignApplet is the AppletClass used by javascript.
 * <p>
 * It provides instructions to javascript
 * </p>
 */

public class LinSignApplet extends Applet {

	private static final String VERSION = "1.0";
	
    private String selectedCertificate;
    private String selectedCertificateAlias;
    private String signaturesString;

	private boolean debug; 
	private boolean isinitok;
	
	public void init() {
        super.init();
        this.selectedCertificate = "";
        this.signaturesString = "";
        this.selectedCertificateAlias = "";
        this.isinitok = true;
        
		String debugparam = this.getParameter("debug");
		if ((debugparam != null) && (debugparam.equalsIgnoreCase("true"))) {
			debug = true;
		}
        
        final String localeStr = this.getParameter("language");
        if (localeStr != null) {
        	MessageConstants.reloadBundleWithLocale(new Locale(localeStr));
        }
        try {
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
			appletLog("param language:" + localeStr);
			final Set<String> oids = SignaturePolicies.getInstance().getAvailableSignaturePolicyOID();
			for (String oneOid : oids) {
				appletLog("init: available signature oid:" + oneOid);
			} 
		}
    }
	
	public void stop() {
		if (debug) {
			appletLog("*** applet Galtabex LinSign goodbye");
		}
        super.stop();
    }

	private void appletLog(final String message) {
		System.err.println(message);
	}
	
	/**
	 * 
	 * @return true if the JRE version is at least 1.6.0
	 */
	public boolean isJdk6orMore() {
		Boolean res = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
            public Object run() {
				return isVersionOrmore("1.6.0");
			}
		});
		return res;
	}
	
	/**
   	* Test if the JRE version is at least 1.5.0
   	* 
   	*/
	public boolean isJdk5orMore() {
		Boolean res = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
            public Object run() {
				return isVersionOrmore("1.5.0");
			}
		});
		return res;
	}
	
	private boolean isVersionOrmore(String checkJreVersion) {
		boolean res = false;
		String JVM = System.getProperty("java.runtime.version").toUpperCase().trim();
		String[] parts = JVM.split("_");
		String version = parts[0]; // example : 1.6.0_23-b05
		if (parts[0].compareTo(checkJreVersion) > -1) {
			res = true;
		}
		return res;
	}
	
	public boolean isBrowserSupported(final String navigatorUserAgent) {  
		Boolean res = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
            public Object run() {
				return UserAgent.isBrowserSupported(navigatorUserAgent);
			}
		});
		return res;
	}
	
	public boolean isInitOk() {
		Boolean res = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
            public Object run() {
				return isinitok;
			}
		});
		return res;
	}
    
    public String sign(final String allBase64HashTBSstring,
    					final String whichKeystoreString, 
                        final String whichAlias,
                        final String useragent) {

        this.signaturesString = (String) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
            public Object run() {
		        if (debug) {
					appletLog("sign()");
					appletLog("allBase64HashTBSstring:" + allBase64HashTBSstring);
					appletLog("whichKeystoreString:" + whichKeystoreString);
					appletLog("whichAlias:" + whichAlias);
					appletLog("useragent:" + useragent);
		        }
		
				String formatedsignatureString = "";
				final KeystoreType whichKeystore = KeystoreType.fromString(whichKeystoreString);
				
				final Map<String, String> hashes = ParameterConverterJavaJavascript.convertStringToMap(allBase64HashTBSstring);
				Map<String, String> signatures = null;
				
				if (debug) {
					appletLog("map hashes:" + hashes.toString());
				}
				
				if (whichKeystore == KeystoreType.PKCS12) {
					signatures = signProcessPKCS12(hashes, whichAlias);
				} else if (whichKeystore == KeystoreType.PKCS11) {
					signatures = signProcessPKCS11(hashes, whichAlias);
				}  else if (whichKeystore == KeystoreType.JKS) {
					signatures= signProcessJKS(hashes, whichAlias);
				}  else if (whichKeystore == KeystoreType.BROWSER) {
					signatures= signProcessBrowser(hashes, whichAlias, useragent);
				} 
				
				if (debug) {
					appletLog("map signatures:" + signatures);
				}
				if (signatures != null) {
					formatedsignatureString = ParameterConverterJavaJavascript.convertMapToString(signatures);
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
     * This method computes a signature by using the current browser certificate source
     * @param hashes the map with hash to be signed
     * @param whichAlias the signing cert alias
     * @param useragent the useragent of the calling browser
     * @return the map of signatures
     */
    private Map<String, String> signProcessBrowser(final Map<String, String> hashes, final String whichAlias, final String useragent) {
    	Map<String, String> signatures = null;
    	
    	try {
	    	{
				final KeyStore ks = KeyStoreUtils.getBrowserKeyStore(useragent);
				PrivateKey priv = null;
				if (UserAgent.isSafariMac(useragent)) {
					// safari / mac
					priv = (PrivateKey) ks.getKey(whichAlias, "password".toCharArray());
				}  else {
					priv = (PrivateKey) ks.getKey(whichAlias, null);					
				}
			    signatures = SignCipher.signHash(hashes, priv, ks.getProvider().getName());
			}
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
			
		return signatures;
    }
    
    /**
     * This method computes a signature by using the PKCS12 certificate source
     * @param hashes the map with hash to be signed
     * @param whichAlias the signing cert alias
     * @return the map of signatures
     */
    private Map<String, String> signProcessPKCS12(final Map<String, String> hashes, final String whichAlias) {
    	Map<String, String> signatures = null;
    	boolean repeat = true;
    	
    	while (repeat == true) {
	    	try {
				final JKSorPKCS12FileAndPasswordDialog p = new JKSorPKCS12FileAndPasswordDialog(KeystoreType.PKCS12, false);
				final boolean continueprocess = p.run();
				if (continueprocess) {
					final java.security.KeyStore ks = KeyStoreUtils.getPKCS12Store(new File(p.getCertificateFileName()), p.getCertificatePassword().toCharArray());
					final PrivateKey priv = (PrivateKey) ks.getKey(whichAlias, p.getCertificatePassword().toCharArray());				
				    signatures = SignCipher.signHash(hashes, priv);
				    repeat = false;
				} else {
					repeat = false;
				}
				    
			} catch (KeystoreAccessException e) {
				repeat = true;
			} catch (KeyStoreException e) {
				repeat = true;
			} catch (NoSuchAlgorithmException e) {
				repeat = false;
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				repeat = false;
				e.printStackTrace();
			} catch (SignatureException e) {
				repeat = false;
				e.printStackTrace();
			} catch (BadKeyTypeException e) {
				repeat = false;
				e.printStackTrace();
			}	
    	}
			
		return signatures;
    }
    
    /**
     * This method computes a signature by using the JKS certificate source
     * @param hashes the map with hash to be signed
     * @param whichAlias the signing cert alias
     * @return the map of signatures
     */
    private Map<String, String> signProcessJKS(final Map<String, String> hashes, final String whichAlias) {
    	Map<String, String> signatures = null;
		boolean repeat = true;
    	while (repeat == true) {
			try {
		    	final JKSorPKCS12FileAndPasswordDialog p = new JKSorPKCS12FileAndPasswordDialog(KeystoreType.JKS, false);
				final boolean continueprocess = p.run();
				if (continueprocess) {
					final KeyStore ks = KeyStoreUtils.getJKSStore(new File(p.getCertificateFileName()), p.getCertificatePassword().toCharArray());
					final PrivateKey priv = (PrivateKey) ks.getKey(whichAlias, p.getCertificatePassword().toCharArray());				
				    signatures = SignCipher.signHash(hashes, priv);
				    repeat = false;
				} else {
					repeat = false;
				}
				    
			} catch (KeystoreAccessException e) {
				repeat = true;
				e.printStackTrace();
			} catch (KeyStoreException e) {
				repeat = true;
			} catch (NoSuchAlgorithmException e) {
				repeat = false;
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				repeat = false;
				e.printStackTrace();
			} catch (SignatureException e) {
				repeat = false;
				e.printStackTrace();
			} catch (BadKeyTypeException e) {
				repeat = false;
				e.printStackTrace();
			}	
    	}
			
		return signatures;
    }
    
    /**
     * This method computes a signature by using the PKCS11 certificate source
     * @param hashes the map with hash to be signed
     * @param whichAlias the signing cert alias
     * @return the map of signatures
     */
    private Map<String, String> signProcessPKCS11(final Map<String, String> hashes, final String whichAlias) {
    	Map<String, String> signatures = null;
    	boolean repeat = true;
		
		while (repeat == true) {
	    	try {
				final PKCS11LibraryFileAndPINCodeDialog p = new PKCS11LibraryFileAndPINCodeDialog(false);
				final boolean continueprocess = p.run();
				if (continueprocess) {
					final KeyStore ks = KeyStoreUtils.getPKCS11Store(new File(p.getLibraryFileName()), p.getSmartCardPINCode().toCharArray(), "LINSIGN");
					final PrivateKey priv = (PrivateKey) ks.getKey(whichAlias, null);				
				    signatures = SignCipher.signHash(hashes, priv);
				    KeyStoreUtils.releasePKCS11Store("LINSIGN");
					repeat = false;
				} else {
					repeat = false;
				}
				    
			} catch (KeystoreAccessException e) {
				repeat = true;
			} catch (KeyStoreException e) {
				repeat = true;
			} catch (NoSuchAlgorithmException e) {
				repeat = false;
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				repeat = false;
				e.printStackTrace();
			} catch (SignatureException e) {
				repeat = false;
				e.printStackTrace();
			} catch (BadKeyTypeException e) {
				repeat = false;
				e.printStackTrace();
			}
		}
			
		return signatures;
    }

    public String getCertificate(final String whichKeystoreString, 
    							 final String useragent,
    							 final String signaturePolicyOid) {

    	AccessController.doPrivileged(new PrivilegedAction()
		{
			@Override
            public Object run() {
				if (debug) {
					appletLog("getCertificate()");
					appletLog("whichKeystoreString:" + whichKeystoreString);
					appletLog("useragent:" + useragent);
					appletLog("signaturePolicyOid:" + signaturePolicyOid);
				}

				if ((whichKeystoreString == null) || (whichKeystoreString.equals("")) || 
					(signaturePolicyOid == null) || (signaturePolicyOid.equals(""))) {
					return null;
				}
				final KeystoreType whichKeystore = KeystoreType.fromString(whichKeystoreString);
	
				SignaturePolicy sp;
				try {
					if (debug) {
						final Set<String> oids = SignaturePolicies.getInstance().getAvailableSignaturePolicyOID();
						for (String oneOid : oids) {
							appletLog("available signature oid:" + oneOid);
						}
					}
					sp = SignaturePolicies.getInstance().getSignaturePolicy(signaturePolicyOid);
				} catch (PolicyNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				if (whichKeystore == KeystoreType.PKCS12) {
					getCertificateProcessPKCS12(sp);
				} else if (whichKeystore == KeystoreType.PKCS11) {
					getCertificateProcessPKCS11(sp);
				}  else if (whichKeystore == KeystoreType.JKS) {
					getCertificateProcessJKS(sp);
				}  else if (whichKeystore == KeystoreType.BROWSER) {
					getCertificateProcessBrowser(useragent, sp);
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
     * This method get a certificate (cert and its private key) by using the PKCS12 certificate source
     * @param sp the Signature policy to be applied
     */
    private void getCertificateProcessPKCS12(final SignaturePolicy sp) {
    	boolean repeat = true;
    	KeyStore ks = null;
    	WizardPanelSelectKey wp = null;
    	boolean continueprocess = true;
   	
		while (repeat == true) {
	    	try {
				final JKSorPKCS12FileAndPasswordDialog p = new JKSorPKCS12FileAndPasswordDialog(KeystoreType.PKCS12, true);
				continueprocess = p.run();
				if (continueprocess) {
					ks = KeyStoreUtils.getPKCS12Store(new File(p.getCertificateFileName()), p.getCertificatePassword().toCharArray());
					wp = new WizardPanelSelectKey(ks, sp.getAvailableFilters());
					continueprocess = wp.run();
					repeat = false;
				} else {
					repeat = false;
				}
		    	
			} catch (KeystoreAccessException e) {
				repeat = true;
			}	
		}
			
	    if (continueprocess) {
	    	final KeyStoreEntry ke = wp.getKeyStoreTable().getSelectedEntry();
	    	try {
				this.selectedCertificate = Base64Utils.encodeBytes(ke.getCertificateChain()[0].getEncoded());
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			this.selectedCertificateAlias = ke.getAlias();
	    }
		return;
    }

    /**
     * This method get a certificate (cert and its private key) by using the JKS certificate source
     * @param sp the Signature policy to be applied
     */
    private void getCertificateProcessJKS(final SignaturePolicy sp) {
    	boolean repeat = true;
    	KeyStore ks = null;
    	WizardPanelSelectKey wp = null;
    	boolean continueprocess = true;
    	
		while (repeat == true) {
	    	try {
				final JKSorPKCS12FileAndPasswordDialog p = new JKSorPKCS12FileAndPasswordDialog(KeystoreType.JKS, true);
				continueprocess = p.run();
				if (continueprocess) {
					ks = KeyStoreUtils.getJKSStore(new File(p.getCertificateFileName()), p.getCertificatePassword().toCharArray());
					wp = new WizardPanelSelectKey(ks, sp.getAvailableFilters());
					continueprocess = wp.run();
					repeat = false;
				} else {
					repeat = false;
				}
			} catch (KeystoreAccessException e) {
				repeat = true;
			}
		}
			
	    if (continueprocess) {
	    	final KeyStoreEntry ke = wp.getKeyStoreTable().getSelectedEntry();
	    	try {
				this.selectedCertificate = Base64Utils.encodeBytes(ke.getCertificateChain()[0].getEncoded());
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			this.selectedCertificateAlias = ke.getAlias();
			return;
	    }
		return;
    }
    
    /**
     * This method get a certificate (cert and its private key) by using the PKCS11 certificate source
     * @param sp the Signature policy to be applied
     */
    private void getCertificateProcessPKCS11(final SignaturePolicy sp) {
    	boolean repeat = true;
    	KeyStore ks = null;
    	WizardPanelSelectKey wp = null;
    	boolean continueprocess = true;
		while (repeat == true) { 	
	    	try {
				final PKCS11LibraryFileAndPINCodeDialog p = new PKCS11LibraryFileAndPINCodeDialog(true);
				continueprocess = p.run();
				if (continueprocess) {
					ks = KeyStoreUtils.getPKCS11Store(new File(p.getLibraryFileName()), p.getSmartCardPINCode().toCharArray(), "LINSIGN");
					wp = new WizardPanelSelectKey(ks, sp.getAvailableFilters());
					continueprocess = wp.run();
					repeat = false;
				} else {
					repeat = false;
				}
			} catch (KeystoreAccessException e) {
				repeat = true;
			}
		}
			
	    if (continueprocess) {
	    	final KeyStoreEntry ke = wp.getKeyStoreTable().getSelectedEntry();
	    	try {
				this.selectedCertificate = Base64Utils.encodeBytes(ke.getCertificateChain()[0].getEncoded());
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			this.selectedCertificateAlias = ke.getAlias();
	    }
		return;
    }

    /**
     * This method get a certificate (cert and its private key) by using the current browser certificate source
     * @param useragent the useragent whe call this Applet
     * @param sp the Signature policy to be applied
     */
    private void getCertificateProcessBrowser(final String useragent, final SignaturePolicy sp) {
    	WizardPanelSelectKey wp = null;
    	KeyStore ks = null;
		try {
			ks = KeyStoreUtils.getBrowserKeyStore(useragent);
	    	wp = new WizardPanelSelectKey(ks, sp.getAvailableFilters());
			final boolean continueprocess = wp.run();
			if (continueprocess) {	 
		    	final KeyStoreEntry ke = wp.getKeyStoreTable().getSelectedEntry();
		    	this.selectedCertificate = Base64Utils.encodeBytes(ke.getCertificateChain()[0].getEncoded());
		    	this.selectedCertificateAlias = ke.getAlias();
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (KeystoreAccessException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
    }
    
    public String getCertificateAlias() {
		if (debug) {
			appletLog("getCertificateAlias return:" + this.selectedCertificateAlias);
		}
		return this.selectedCertificateAlias;
	}
}
