/*
 * Stand-in for AndBase's com.ab.http.AbRequestParams (no registry serves AndBase): the form fields
 * of a request, in the order they are put.
 */
package com.ab.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class AbRequestParams {

	final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}
}
