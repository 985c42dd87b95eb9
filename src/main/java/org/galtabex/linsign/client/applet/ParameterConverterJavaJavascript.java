package org.galtabex.linsign.client.applet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * String parameter converter. Allows transmission of Map as parameter from javascript to java and
 * inverse
 */
public class ParameterConverterJavaJavascript {

  private static final String TOKEN_SEPARATOR = "::";

  private ParameterConverterJavaJavascript() {
    // UTILITY CLASS
  }

  /**
   * Convert a map of String,String to a String.
   */
  public static String convertMapToString(Map<String, String> map) {
    Set<Entry<String, String>> set = map.entrySet();
    StringBuffer result = new StringBuffer();
    Iterator<Entry<String, String>> iter = set.iterator();
    while (iter.hasNext()) {
      Entry<String, String> element = iter.next();
      result.append(element.getKey()).append(TOKEN_SEPARATOR);
      result.append(element.getValue()).append(TOKEN_SEPARATOR);
    }
    if (result.length() > 0) {
      result.delete(result.lastIndexOf(TOKEN_SEPARATOR), result.length());
    }
    return result.toString();
  }

  /**
   * Convert a String into a Map of String,String.
   */
  public static Map<String, String> convertStringToMap(String stringMap) {
    Map<String, String> res = new HashMap<String, String>();
    // -1 keeps an empty last value; an empty string holds no pair
    String[] tockens = stringMap.split(TOKEN_SEPARATOR, -1);
    for (int i = 0; i + 1 < tockens.length; i = i + 2) {
      res.put(tockens[i], tockens[i + 1]);
    }
    return res;
  }
}
