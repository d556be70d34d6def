/*
 * extractLicense takes the licence string out of a bill response; verifyLicense then checks it
 * against verify_data and the request. The checks run cheapest first. A missing key or missing
 * verify data refuses at once. Next the signature is checked over the licence text, before that
 * text is decoded. Only then are the fields it names compared.
 */
package com.zentezo.vending.license;

import android.content.Context;
import android.util.Base64;

import com.zentezo.vending.billing.BillRequest;
import com.zentezo.vending.util.Logger;

import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

import mm.vending.OnPurchaseListener.StatusCode;

/**
 * The licence check of a billed order. A bill response carries "license" (Base64 of a JSON object
 * naming app_id, pay_code and mark) and "verify_data" (Base64 of the billing server's
 * SHA256withRSA signature of the licence text). A licence is valid only when that signature
 * verifies with the server's key and it names the request's application, pay code and mark.
 */
public class LicenseVerifier {
	/**
	 * The billing server's public key. It is not part of this source and cannot be set, so every
	 * licence is refused.
	 */
	private static final PublicKey SERVER_KEY = null;

	/**
	 * The licence text of a bill response, or null when it has none.
	 */
	public static String extractLicense(String billResponse) {
		try {
			JSONObject json = new JSONObject(billResponse);
			// A missing key or a JSON null gives null; input that is not a JSON object is logged
			// and also gives null.
			return json.isNull("license") ? null : json.getString("license");
		} catch (Exception e) {
			Logger.log(2, "LicenseVerifier", "cannot read the license", e);
			return null;
		}
	}

	/**
	 * AUTH_SUCCEED for a valid licence of this request; BILL_INVALID_LICENSE when it is not
	 * signed by the server or names another order; AUTH_PARSE_FAIL when it cannot be read.
	 */
	public static StatusCode verifyLicense(String license, BillRequest request, String markText,
			Context context, String verifyData) {
		PublicKey key = SERVER_KEY;
		if (key == null || verifyData == null) {
			Logger.log(2, "LicenseVerifier", "license cannot be verified");
			return StatusCode.BILL_INVALID_LICENSE;
		}
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(key);
			// The signature covers the Base64 licence string exactly as received, not the JSON
			// decoded from it.
			sig.update(license.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(verifyData, Base64.DEFAULT))) {
				Logger.log(2, "LicenseVerifier", "license signature is wrong");
				return StatusCode.BILL_INVALID_LICENSE;
			}
			JSONObject json = new JSONObject(new String(Base64.decode(license, Base64.DEFAULT), "UTF-8"));
			// optString gives an empty string for a missing field, so an absent app_id or pay_code
			// never matches a non-empty request value. A null markText skips the mark check.
			if (!request.getAppId().equals(json.optString("app_id"))
					|| !request.getPayCode().equals(json.optString("pay_code"))
					|| (markText != null && !markText.equals(json.optString("mark")))) {
				Logger.log(2, "LicenseVerifier", "license is for another order");
				return StatusCode.BILL_INVALID_LICENSE;
			}
			return StatusCode.AUTH_SUCCEED;
		} catch (Exception e) {
			Logger.log(2, "LicenseVerifier", "cannot read the license", e);
			return StatusCode.AUTH_PARSE_FAIL;
		}
	}
}
