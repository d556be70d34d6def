/*
 * Immutable pair of the two strings read from a bill response, either of which may be null,
 * exposed through the BillingResult interface.
 */
package com.zentezo.vending.billing;

import com.zentezo.vending.core.BillingResult;

/**
 * A parsed bill response: the return code and the data its licence is verified with.
 */
public class LicenseInfo implements BillingResult {
	private final String returnCode;
	private final String verifyData;

	public LicenseInfo(String returnCode, String verifyData) {
		this.returnCode = returnCode;
		this.verifyData = verifyData;
	}

	@Override
	public String getReturnCode() {
		return returnCode;
	}

	@Override
	public String getVerifyData() {
		return verifyData;
	}
}
