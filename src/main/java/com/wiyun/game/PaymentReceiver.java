/*
 * Turns a payment broadcast into order state. result writes the receipt or the error code into the
 * Purchase2, and the receiver records whether the order was paid and closes its ChargeBuy.
 * WiGame.startAlipay sends ALIPAY_OK or ALIPAY_FAILED to this app's own package for it to catch.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.game.iap.cmcc.SimNetworkUtils;
import com.wiyun.game.model.data.Purchase2;

/**
 * Payment results for ChargeBuy (MM, Alipay, UMP). An *_OK action marks the order paid with the
 * broadcast's transaction_id as receipt; an *_FAILED action leaves it unpaid, with the error_code
 * ordinal when given. Either closes the screen, whose onDestroy reports the result.
 */
class PaymentReceiver extends BroadcastReceiver {
	final ChargeBuy owner;

	PaymentReceiver(ChargeBuy owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// As in MMPaymentReceiver, once paid is true a later failed broadcast leaves it true.
		owner.paid |= result(intent, owner.order);
		owner.finish();
	}

	/**
	 * Applies an *_OK or *_FAILED action (the only ones the owners register) to the order: true
	 * when paid.
	 */
	static boolean result(Intent intent, Purchase2 order) {
		// Any action that does not end in "_OK" counts as a failure.
		if (intent.getAction().endsWith("_OK")) {
			order.setReceipt(SimNetworkUtils.getUtf8Bytes(intent.getStringExtra("transaction_id")));
			order.setErrorCode(WiGame.IAPErrorCode.E_OK);
			return true;
		}
		// Without error_code the order keeps its previous error code. With it, the value is an
		// ordinal, so 1 gives E_CANCELLED and 4 gives E_NOT_ENOUGH.
		if (intent.hasExtra("error_code")) {
			order.setErrorCode(WiGame.IAPErrorCode.values()[intent.getIntExtra("error_code", 0)]);
		}
		return false;
	}
}
