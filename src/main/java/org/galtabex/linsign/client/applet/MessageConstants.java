/*
 * Looks up localized message text in one shared resource bundle. The bundle is loaded for the
 * default locale when the class initializes, and later lookups use whichever bundle was loaded
 * last.
 */
package org.galtabex.linsign.client.applet;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gestion des champs des messages internationalisables
 *
 */
public class MessageConstants {
	
	/**
	 * Propriété du message
	 */
	public static final String MESSAGE_PROPERTY = "messages";
	
	private static  ResourceBundle bundle;
	
	static {
		bundle = ResourceBundle.getBundle(MESSAGE_PROPERTY);
	}
	
	
	public static String getmessage(String field){
		return bundle.getString(field);
	}
	
	public static String getmessage(String field, Object... args){
	    // MessageFormat fills numbered placeholders from args, so a pattern "Signed {0}" with
	    // "a.pdf" yields "Signed a.pdf".
	    return MessageFormat.format(bundle.getString(field), args);
	}
	
	public static void reloadBundleWithLocale(Locale locale){
	    // Swaps the static bundle for every caller.
	    bundle = ResourceBundle.getBundle(MESSAGE_PROPERTY, locale);
	}
}
