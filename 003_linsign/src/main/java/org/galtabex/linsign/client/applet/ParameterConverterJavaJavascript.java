package org.galtabex.linsign.client.applet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * To transfert a map to javascript, it's necessary to transpose the Map to a
 * String, LivConnect supports only this class of object
 */
public class ParameterConverterJavaJavascript {
    
    private final static String TOKEN_SEPARATOR = "::";
    
    private ParameterConverterJavaJavascript() {
        super();
    }
    
    /**
     * Create the String representation of a Map.
     * 
     * @param mapToTransform
     *            The map to convert
     * @return The String representation
     */
    public static String convertMapToString(Map<String, String> mapToTransform) {
        Set<Map.Entry<String, String>> entries = mapToTransform.entrySet();
        StringBuffer sbf = new StringBuffer();
        for (Map.Entry<String, String> entry : entries) {
            sbf.append(entry.getKey()).append(TOKEN_SEPARATOR);
            sbf.append(entry.getValue()).append(TOKEN_SEPARATOR);
        }
        // Remove the last token separator
        int lastSeparator = sbf.lastIndexOf(ParameterConverterJavaJavascript.TOKEN_SEPARATOR);
        if (lastSeparator >= 0) {
            sbf.delete(lastSeparator, sbf.length());
        }
        return sbf.toString();
    }
    
    /**
     * Convert the given String representation to a Map.
     * 
     * @param mapStringRepresentation The String representation of the Map
     * @return The Map
     */
    public static Map<String, String> convertStringToMap(String mapStringRepresentation) {
    	Map<String, String> myMap = new HashMap<String, String>();
        String[] res = mapStringRepresentation.split(TOKEN_SEPARATOR);
        for(int i = 0 ; i < res.length ; i += 2){
            myMap.put(res[i], res[i + 1]);
        }
        return myMap;
    }
}
