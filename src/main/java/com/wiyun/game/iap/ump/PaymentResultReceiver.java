/*
 * Listens for the result broadcasts that UMPPayment sends when the plugin returns, and calls
 * WiGame.clearUMP for both the OK and the failed action; any other action is ignored.
 */
package com.wiyun.game.iap.ump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.game.WiGame;

class PaymentResultReceiver extends BroadcastReceiver {
    final PaymentSession session;

    /**
     * Constructs a instance of PaymentResultReceiver
     *
     * @param session
     */
    PaymentResultReceiver(PaymentSession session) {
        this.session = session;
    }

    /*
    * (non-Javadoc)
    *
    * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    */

    @Override
    public void onReceive(Context ctx, final Intent intent) {
        // Both outcomes are handled alike, and no extras are read.
        String action = intent.getAction();
        if ("com.wiyun.game.UMP_FAILED".equals(action) || "com.wiyun.game.UMP_OK".equals(action)) {
            WiGame.clearUMP();
        }
    }

}
