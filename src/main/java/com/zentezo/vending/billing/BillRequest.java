/*
 * Holds the order's fixed fields plus a signature set later through setSignView, and builds the
 * body only when toString is called. The signature is checked before the app id and pay code. So a
 * request missing both its signature and its pay code reports BILL_INVALID_SIDSIGN. Each failure
 * stores its StatusCode for getStatusCode.
 */
package com.zentezo.vending.billing;

import android.text.TextUtils;

import com.ccit.wlan.SignView;
import com.zentezo.vending.core.BillingPayload;

import org.json.JSONException;
import org.json.JSONObject;

import mm.vending.OnPurchaseListener.StatusCode;

/**
 * An order of count items of payCode for the application appId, signed with the SIM signature.
 * Its body (toString) is a JSON object: app_id, pay_code, count, signature.
 */
public class BillRequest implements BillingPayload {
	private final String appId;
	private final String payCode;
	private final int count;
	private SignView signView;
	private StatusCode statusCode;

	public BillRequest(String appId, String payCode, int count) {
		this.appId = appId;
		this.payCode = payCode;
		this.count = count;
	}

	public String getAppId() {
		return appId;
	}

	public String getPayCode() {
		return payCode;
	}

	public void setSignView(SignView signView) {
		this.signView = signView;
	}

	/**
	 * Why the last toString gave null.
	 */
	public StatusCode getStatusCode() {
		return statusCode;
	}

	/**
	 * The request body, or null (getStatusCode then tells why) without a signature, an app id or
	 * a pay code.
	 */
	@Override
	public String toString() {
		if (signView == null || TextUtils.isEmpty(signView.getSignature())) {
			statusCode = StatusCode.BILL_INVALID_SIDSIGN;
			return null;
		}
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(payCode)) {
			statusCode = StatusCode.BILL_SDK_ERROR;
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("app_id", appId);
			json.put("pay_code", payCode);
			// count is written as given, so a zero or negative count goes into the body unchanged.
			json.put("count", count);
			json.put("signature", signView.getSignature());
			return json.toString();
		} catch (JSONException e) {
			statusCode = StatusCode.BILL_SDK_ERROR;
			return null;
		}
	}
}
