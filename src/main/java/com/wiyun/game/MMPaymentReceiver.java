package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.game.iap.cmcc.SimNetworkUtils;

/**
 * Payment results for MMPurchaseDialog (MM). An *_OK action marks the order paid with the
 * broadcast's transaction_id as receipt; an *_FAILED action leaves it unpaid, with the error_code
 * ordinal when given. Either closes the screen, whose onDestroy reports the result.
 */
class MMPaymentReceiver extends BroadcastReceiver {
	final MMPurchaseDialog owner;

	MMPaymentReceiver(MMPurchaseDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		if (action.endsWith("_OK")) {
			owner.paid = true;
			owner.order.setReceipt(SimNetworkUtils.getUtf8Bytes(intent.getStringExtra("transaction_id")));
			owner.order.setErrorCode(WiGame.IAPErrorCode.E_OK);
			owner.finish();
		} else if (action.endsWith("_FAILED")) {
			if (intent.hasExtra("error_code")) {
				owner.order.setErrorCode(WiGame.IAPErrorCode.values()[intent.getIntExtra("error_code", 0)]);
			}
			owner.finish();
		}
	}
}
