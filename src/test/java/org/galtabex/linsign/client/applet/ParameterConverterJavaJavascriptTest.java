/*
 * Checks that convertMapToString and convertStringToMap undo each other, including for an empty
 * map and for a pair whose value is empty.
 */
package org.galtabex.linsign.client.applet;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParameterConverterJavaJavascriptTest {

	@Test
	public void mapGoesToStringAndBack() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id1", "aGFzaDE=");
		map.put("id2", "aGFzaDI=");
		String s = ParameterConverterJavaJavascript.convertMapToString(map);
		// Two entries give three :: separators, one inside each pair and one between the pairs, so
		// the split yields four pieces.
		assertEquals(3, s.split("::").length - 1);
		assertEquals(map, ParameterConverterJavaJavascript.convertStringToMap(s));
	}

	@Test
	public void emptyMapAndEmptyLastValueComeBack() {
		Map<String, String> empty = new HashMap<String, String>();
		assertEquals(empty, ParameterConverterJavaJavascript.convertStringToMap(ParameterConverterJavaJavascript.convertMapToString(empty)));
		Map<String, String> map = Collections.singletonMap("id1", "");
		// String.split drops trailing empty strings, so an empty last value is the case where the
		// pair could be lost on the way back.
		assertEquals(map, ParameterConverterJavaJavascript.convertStringToMap(ParameterConverterJavaJavascript.convertMapToString(map)));
	}
}
