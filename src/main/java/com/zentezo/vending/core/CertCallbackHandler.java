/*
 * A Handler bound to the given looper; posting to it runs certificate callbacks on that looper's
 * thread.
 */
package com.zentezo.vending.core;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler on whose thread certificate results reach the purchase listener (see
 * CertResultNotifier); CertManager.verifyCert finds it as its message's obj.
 */
public class CertCallbackHandler extends Handler {

	public CertCallbackHandler(Looper looper) {
		super(looper);
	}
}
