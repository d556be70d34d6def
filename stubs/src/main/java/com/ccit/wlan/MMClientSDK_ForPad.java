// Stand-in for the SIM security SDK on pads (com.ccit.wlan.MMClientSDK_ForPad); the SDK needs a device.
// A pad here holds no certificate; its signature answers with MMClientSDK_ForPhone.signResult.
package com.ccit.wlan;

import android.content.Context;

import com.ccit.wlan.phone.MMClientSDK_ForPhone;

import org.apache.http.HttpHost;

public class MMClientSDK_ForPad {

	public static SignView sidSign_PAD(String appId, HttpHost host, Context context, String extra) {
		int result = MMClientSDK_ForPhone.signResult;
		return new SignView(result, result == 0 ? "pad-" + appId + "-" + System.currentTimeMillis() : null);
	}

	/** 0 when a certificate is installed. */
	public static int checkSecCert_PAD() {
		return 1;
	}
}
