/*
 * Decodes the response bytes as UTF-8 JSON and keeps only return_code and verify_data, in a
 * LicenseInfo.
 */
package com.zentezo.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Reads a bill response: a JSON object with "return_code" and, when billed, "verify_data" and
 * "license" (see LicenseVerifier).
 */
public class LicenseParser {

	/**
	 * Throws when the bytes are not such an object; a missing field reads as null.
	 */
	public static LicenseInfo parse(byte[] data) throws JSONException, UnsupportedEncodingException {
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		return new LicenseInfo(get(json, "return_code"), get(json, "verify_data"));
	}

	static String get(JSONObject json, String name) throws JSONException {
		// isNull is true for an absent key and for a JSON null, both giving null. Other values
		// come back as text, so a number 0 becomes "0".
		return json.isNull(name) ? null : json.getString(name);
	}
}
