package com.zentezo.vending.core;

/**
 * The billing server's answer to a request.
 */
public interface BillingResult {

	/**
	 * The server's return code as text ("0" is billed), or null when the answer had none.
	 */
	String getReturnCode();

	/**
	 * The data the licence of the answer is verified with, or null.
	 */
	String getVerifyData();
}
