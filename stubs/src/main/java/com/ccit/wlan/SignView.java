// Stand-in for the SIM security SDK's signature result (com.ccit.wlan.SignView); the SDK needs a device.
package com.ccit.wlan;

/**
 * The outcome of a SIM signature: result 0 means signed, and then the signature is set.
 */
public class SignView {
	private final int result;
	private final String signature;

	public SignView(int result, String signature) {
		this.result = result;
		this.signature = signature;
	}

	public int getResult() {
		return result;
	}

	public String getSignature() {
		return signature;
	}
}
