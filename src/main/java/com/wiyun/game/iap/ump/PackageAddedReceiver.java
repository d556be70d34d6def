/*
 * Watches package-install broadcasts for a PaymentSession and, when the added package is the
 * payment plugin, launches the payment screen again so the purchase resumes after installation.
 */
package com.wiyun.game.iap.ump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PackageAddedReceiver extends BroadcastReceiver {
	final PaymentSession session;

	/**
	 * Constructs a instance of PackageAddedReceiver
	 *
	 * @param session
	 */
	PackageAddedReceiver(PaymentSession session) {
		this.session = session;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */

	@Override
	public void onReceive(Context ctx, final Intent intent) {
		// The check runs on a separate daemon thread, off the broadcast thread; a null data URI
		// throws there and the exception is dropped.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String pkg = intent.getData().getSchemeSpecificPart();
					if ("com.umpay.huafubao".equals(pkg)) {
						session.launchPayment();
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

}
