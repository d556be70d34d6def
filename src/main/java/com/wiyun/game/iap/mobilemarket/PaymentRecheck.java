/*
 * Decides whether a purchase can start straight away or must wait for an earlier order to be
 * checked with the server. The constructor registers for cloud events and reads a stored order;
 * with none it starts a Payment at once, otherwise it shows a progress dialog and calls
 * CloudApi.checkPayment. The answer arrives in onCloudEvent as type 106, which dismisses the
 * dialog, unregisters the listener and either broadcasts a failure intent or clears the stored
 * order and starts the Payment. The static helpers write, read, delete and test one file under the
 * app's files directory.
 */
package com.wiyun.game.iap.mobilemarket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.wiyun.game.WiGame;
import com.wiyun.game.CloudApi;
import com.wiyun.game.GameUtils;
import com.wiyun.game.ResourceHelper;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.iap.cmcc.SimNetworkUtils;

import java.io.File;

public class PaymentRecheck implements CloudEventListener {
    private Activity activity;
    private String orderId;
    private String payCode;
    /**
     * Created on first use and set back to null when dismissed, so a later showProgress builds a
     * fresh dialog.
     */
    private ProgressDialog progressDialog;

    public PaymentRecheck(Activity activity, String orderId, String payCode) {
        this.activity = activity;
        this.orderId = orderId;
        this.payCode = payCode;
        // Registered first so that no recheck result can be missed; the no-order branch undoes it
        // at once.
        CloudEventDispatcher.getInstance().addListener(this);
        String[] ss = loadSavedOrder();
        if (ss == null) {
            // Also removes a file that exists but does not parse into two fields, so it is not
            // retried forever.
            clearSavedOrder();
            unregisterCloudListener();
            new Payment(activity, orderId, payCode);
            return;
        }
        showProgress(ResourceHelper.getString("wy_label_recheck_payment"));
        // The two stored fields are passed in stored order; the result comes back through
        // onCloudEvent.
        CloudApi.checkPayment(ss[0], ss[1], true);
    }

    private void showProgress(String message) {
        // An existing dialog is reused and only its message changes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
        } else {
            progressDialog.setMessage(message);
        }

        // Avoids calling show on a dialog that is already visible.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Keeps the order so that the payment can be checked again later.
     */
    static void saveOrder(String orderId, String mmOrderId) {
        try {
            File f = new File(WiGame.getContext().getFilesDir(), "");
            String s = String.format("", orderId, mmOrderId);
            // Any failure is swallowed, so the order may silently not be kept; the file is built
            // the same way as in the other three helpers.
            GameUtils.writeFile(f, GameUtils.encode(null, s, ""));
        } catch (Throwable e) {
        }
    }

    static String[] loadSavedOrder() {
        try {
            File f = new File(WiGame.getContext().getFilesDir(), "");
            if (!f.exists()) return null;
            // The decoded text must split into exactly two fields: "a,b" gives both, while "a",
            // "a,b,c" and "a," (trailing empty strings are dropped) give null.
            final String[] parts = GameUtils.decode(null, SimNetworkUtils.bytesToString(GameUtils.readFile(f)), "").split(",");
            return parts != null && parts.length == 2 ? parts : null;
        } catch (Throwable e) {
        }
        return null;
    }

    static void clearSavedOrder() {
        try {
            File f = new File(WiGame.getContext().getFilesDir(), "");
            // Failures, including a missing file, are ignored.
            f.delete();
        } catch (Throwable e) {
        }
    }

    public static boolean hasSavedOrder() {
        boolean exists = false;
        try {
            File f = new File(WiGame.getContext().getFilesDir(), "");
            // Any failure, such as no context, reports false.
            exists = f.exists();
        } catch (Throwable e) {
        }
        return exists;
    }

    private void unregisterCloudListener() {
        CloudEventDispatcher.getInstance().removeListener(this);
    }

    @Override
    public void onCloudEvent(CloudEvent event) {
        switch (event.type) {
            // result of the payment recheck
            case 106: {
                if (event.failed) {
                    // Dialog work and the follow-up Payment run on the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            // The stored order is kept on failure, so a later PaymentRecheck
                            // checks it again instead of starting a new Payment.
                            unregisterCloudListener();
                            Intent intent = new Intent("com.wiyun.game.MM_RECHECK_PAYMENT_FAILED");
                            PaymentRecheck.this.activity.sendBroadcast(intent);
                        }
                    });
                } else {
                    // resultCode is taken as an ordinal of Payment.Result.
                    Payment.Result r = Payment.Result.values()[event.resultCode];
                    switch (r) {
                        case SUCCEED: {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    Toast.makeText(
                                            activity,
                                            ResourceHelper.getString("wy_label_recheck_ok"),
                                            Toast.LENGTH_SHORT).show();
                                    // Clearing before starting the Payment means the next
                                    // PaymentRecheck finds no stored order.
                                    clearSavedOrder();
                                    unregisterCloudListener();
                                    new Payment(activity, orderId, payCode);
                                }
                            });
                            break;
                        }
                        default: {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    // Any other result is handled like success, only without the
                                    // confirmation toast.
                                    clearSavedOrder();
                                    unregisterCloudListener();
                                    new Payment(activity, orderId, payCode);
                                }
                            });
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
}
