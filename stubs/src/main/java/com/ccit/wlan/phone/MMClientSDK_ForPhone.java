// Stand-in for the SIM security SDK on phones (com.ccit.wlan.phone.MMClientSDK_ForPhone); the SDK needs a device.
// It keeps one certificate flag in memory and signs with a fixed result that a test may change.
package com.ccit.wlan.phone;

import android.content.Context;

import com.ccit.wlan.SignView;

import org.apache.http.HttpHost;

public class MMClientSDK_ForPhone {
	/** The result every signature answers with; 0 signs. */
	public static volatile int signResult = 0;
	private static volatile boolean hasCert;

	/**
	 * Signs for the application; a signature with result 0 also installs the certificate.
	 */
	public static SignView SIDSign(String appId, HttpHost host) throws Exception {
		int result = signResult;
		if (result != 0) {
			return new SignView(result, null);
		}
		hasCert = true;
		return new SignView(0, "sid-" + appId + "-" + System.currentTimeMillis());
	}

	/** 0 when a certificate is installed. */
	public static int checkSecCert() {
		return hasCert ? 0 : 1;
	}

	public static void DestorySecCert(Context context) throws Exception {
		hasCert = false;
	}
}
