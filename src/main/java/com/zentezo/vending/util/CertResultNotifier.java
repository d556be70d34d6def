/*
 * Logs every result, success at debug and anything else at warning. It then delivers the result to
 * the listener's onInitFinish; when there is no listener, it only logs.
 */
package com.zentezo.vending.util;

import com.zentezo.vending.core.CertCallbackHandler;

import mm.vending.OnPurchaseListener;
import mm.vending.OnPurchaseListener.StatusCode;

/**
 * Reports the outcome of a certificate check or application to the purchase listener.
 */
public class CertResultNotifier {

	/**
	 * Calls listener.onInitFinish(code) on the handler's thread, or at once without a handler.
	 * detail, when given, is only logged.
	 */
	public static void notifyResult(final StatusCode code, String detail, CertCallbackHandler handler,
			final OnPurchaseListener listener) {
		Logger.log(code == StatusCode.CERT_SUCCEED ? 0 : 1, "CertResultNotifier", "cert result: " + code
				+ (detail == null ? "" : ", " + detail));
		if (listener == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(code);
			}
		};
		// post returns at once and the callback runs later on the handler's looper. Without a
		// handler it runs synchronously on the caller's thread.
		if (handler != null) {
			handler.post(r);
		} else {
			r.run();
		}
	}
}
