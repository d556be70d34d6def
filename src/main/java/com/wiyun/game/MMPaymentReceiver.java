/*
 * Receives the payment broadcasts for an MMPurchaseDialog and applies them through
 * PaymentReceiver.result, the same logic ChargeBuy's receiver uses.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
		// OR-ing keeps an order that an earlier broadcast marked paid from turning unpaid on a
		// later failure broadcast.
		owner.paid |= PaymentReceiver.result(intent, owner.order);
		owner.finish();
	}
}
