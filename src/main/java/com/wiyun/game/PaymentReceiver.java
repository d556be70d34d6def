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
		Boolean paid = result(intent, owner.order);
		if (paid != null) {
			owner.paid |= paid;
			owner.finish();
		}
	}

	/**
	 * Applies an *_OK or *_FAILED action to the order: true when paid, false when failed, null for
	 * any other action.
	 */
	static Boolean result(Intent intent, Purchase2 order) {
		String action = intent.getAction();
		if (action == null) {
			return null;
		}
		if (action.endsWith("_OK")) {
			order.setReceipt(SimNetworkUtils.getUtf8Bytes(intent.getStringExtra("transaction_id")));
			order.setErrorCode(WiGame.IAPErrorCode.E_OK);
			return Boolean.TRUE;
		} else if (action.endsWith("_FAILED")) {
			if (intent.hasExtra("error_code")) {
				order.setErrorCode(WiGame.IAPErrorCode.values()[intent.getIntExtra("error_code", 0)]);
			}
			return Boolean.FALSE;
		}
		return null;
	}
}
