/*
 * Runs the certificate application between the listener's onBeforeApply and onAfterApply;
 * onAfterApply is called only on CERT_SUCCEED. Then it reports one code. Any exception from the
 * listener or from applyCert is logged and reported as CERT_EXCEPTION, so the listener hears a
 * result either way.
 */
package com.zentezo.vending.cert;

import com.zentezo.vending.core.CertCallbackHandler;
import com.zentezo.vending.util.CertResultNotifier;
import com.zentezo.vending.util.Logger;

import mm.vending.OnPurchaseListener;
import mm.vending.OnPurchaseListener.StatusCode;

/**
 * Applies for the certificate (CertManager.applyCertAsync runs it on its own thread) and reports
 * the outcome, success included, through CertResultNotifier.
 */
class CertApplyTask implements Runnable {
	final CertManager manager;
	final OnPurchaseListener listener;
	final CertCallbackHandler handler;

	CertApplyTask(CertManager manager, OnPurchaseListener listener, CertCallbackHandler handler) {
		this.manager = manager;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void run() {
		StatusCode code;
		try {
			listener.onBeforeApply();
			code = manager.applyCert();
			if (code.equals(StatusCode.CERT_SUCCEED)) {
				listener.onAfterApply();
			}
		} catch (Exception e) {
			Logger.log(2, "CertApplyTask", "", e);
			code = StatusCode.CERT_EXCEPTION;
		}
		// No detail is passed, so only the code is logged.
		CertResultNotifier.notifyResult(code, null, handler, listener);
	}
}
