/*
 * Drives one purchase. The constructor stores the order, registers two receivers on the context
 * from WiGame.getContext, and starts the UMPPayment activity. PackageAddedReceiver calls
 * launchPayment again after the plugin installs, and PaymentResultReceiver reacts to the result
 * broadcasts. updateOrder swaps in a new order and relaunches with the same receivers.
 * unregisterReceivers ends the session.
 */
package com.wiyun.game.iap.ump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.wiyun.game.WiGame;

public class PaymentSession {
    private String orderId;
    private String goodsId;
    private String fee;
    /**
     * These flags pair each register with exactly one unregister; unregistering a receiver that
     * isn't registered throws.
     */
    private boolean packageReceiverRegistered;
    private boolean resultReceiverRegistered;
    private BroadcastReceiver packageReceiver = new PackageAddedReceiver(this);
    private BroadcastReceiver resultReceiver = new PaymentResultReceiver(this);

    /**
     * Constructs a instance of a PaymentSession.
     *
     * @param orderId
     * @param goodsId
     * @param fee
     */
    public PaymentSession(String orderId, String goodsId, String fee) {
        this.orderId = orderId;
        this.goodsId = goodsId;
        this.fee = fee;

        // Both flags are always false in a fresh instance, so registration always happens here;
        // the flags matter in unregisterReceivers.
        if (!packageReceiverRegistered) {
            final Context context = WiGame.getContext();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package-added broadcasts carry a package: data URI, so without this scheme the
            // filter would match none of them.
            filter.addDataScheme("package");
            context.registerReceiver(packageReceiver, filter);
            packageReceiverRegistered = true;
        }

        if (!resultReceiverRegistered) {
            final Context context = WiGame.getContext();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.wiyun.game.UMP_FAILED");
            filter.addAction("com.wiyun.game.UMP_OK");
            context.registerReceiver(resultReceiver, filter);
            resultReceiverRegistered = true;
        }

        launchPayment();
    }

    /**
     * Fields are read at call time, so a relaunch after updateOrder carries the newest order;
     * NEW_TASK permits starting the activity from a non-activity context.
     */
    final void launchPayment() {
        final Context context = WiGame.getContext();
        final Intent intent = new Intent(context, UMPPayment.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("order_id", orderId);
        intent.putExtra("goods_id", goodsId);
        intent.putExtra("fee", fee);
        context.startActivity(intent);
    }

    /**
     * Unregisters receivers.
     */
    public void unregisterReceivers() {
        if (packageReceiverRegistered) {
            final Context context = WiGame.getContext();
            context.unregisterReceiver(packageReceiver);
            packageReceiverRegistered = false;
        }

        if (resultReceiverRegistered) {
            final Context context = WiGame.getContext();
            context.unregisterReceiver(resultReceiver);
            resultReceiverRegistered = false;
        }
    }

    /**
     * Updates the purchase order.
     *
     * @param orderId
     * @param goodsId
     * @param fee
     */
    public void updateOrder(String orderId, String goodsId, String fee) {
        this.orderId = orderId;
        this.goodsId = goodsId;
        this.fee = fee;
        launchPayment();
    }

    @Override
    protected void finalize() throws Throwable {
        // The flags make this a no-op when the receivers were already unregistered explicitly.
        unregisterReceivers();
        super.finalize();
    }
}
