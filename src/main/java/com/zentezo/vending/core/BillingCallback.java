/*
 * One billing round over a BillingPayload. Implementations keep a status and the last parsed
 * answer, so callers can read both after a call returns.
 */
package com.zentezo.vending.core;

import mm.vending.OnPurchaseListener.StatusCode;

/**
 * A billing round: builds and sends the request of a payload, then reads the server's answer.
 */
public interface BillingCallback {

	/**
	 * Sends the payload's request; the raw response, or null once getStatus tells why not.
	 */
	String buildRequest(BillingPayload payload);

	/**
	 * Sends the payload's request and checks the answer; true only when it was billed and licensed.
	 */
	Boolean processResponse(BillingPayload payload, String markText);

	StatusCode getStatus();

	/**
	 * The last parsed response, or null.
	 */
	BillingResult getLicenseInfo();
}
