/*
 * Obtains and checks the device security certificate through the phone or pad SDK and reports the
 * outcome. applyCert signs the app id with the phone SDK and maps the numeric result to a
 * StatusCode. verifyCert checks for an existing certificate, applies for one when it is absent,
 * and reports through the stored Message or through CertResultNotifier; verifyPadCert only checks.
 * The verify methods need the listener and Message from the four-argument constructor, and they
 * run Looper.loop on the calling thread after sending.
 */
package com.zentezo.vending.cert;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zentezo.vending.core.CertCallbackHandler;
import com.zentezo.vending.util.CertResultNotifier;
import com.zentezo.vending.util.Logger;
import com.zentezo.vending.util.NetworkConfig;
import com.ccit.wlan.MMClientSDK_ForPad;
import com.ccit.wlan.SignView;
import com.ccit.wlan.phone.MMClientSDK_ForPhone;

import mm.vending.OnPurchaseListener;
import mm.vending.OnPurchaseListener.StatusCode;

import org.apache.http.HttpHost;

public class CertManager {
    private Context context;
    private String appId;
    public static Boolean enabled = true;
    private OnPurchaseListener listener;
    private Message message;

    public CertManager(Context ct, String aid) {
        this.context = ct;
        this.appId = aid;
    }

    public CertManager(Context context, String appId,
            OnPurchaseListener listener, Message msg) {
        this.context = context;
        this.appId = appId;
        this.listener = listener;
        this.message = msg;
    }

    public StatusCode applyCert() {
        try {
            StatusCode code = StatusCode.CERT_SUCCEED;
            int ret = -1;
            // A null address leaves host null, and SIDSign is then called with a null host.
            String ip = NetworkConfig.getHostAddress(this.context);
            HttpHost host = null;
            if (ip != null) {
                host = new HttpHost(ip, 80, "http");
            }

            // The logged ip and port come from NetworkConfig's server settings, not from the
            // address resolved above.
            Logger.log(0, "CertManager", "ip="
                    + NetworkConfig.getServerIp() + ",port="
                    + NetworkConfig.getServerPort() + ",appid=" + appId);
            SignView sign = null;
            sign = MMClientSDK_ForPhone.SIDSign(appId, host);

            ret = sign.getResult();
            Logger.log(0, "CertManager", "SidSignature result--\u3009" + ret);

            if (ret != 0) {
                // error state for verify
                Logger.log(1, "CertManager", "applyforCert failure: "
                        + ret);
                // A result of 0 keeps CERT_SUCCEED; results 2 to 7 each map to their own code, and
                // any other value, such as 1 or 9, gives CERT_ORTHER_ERR. For example, a result of
                // 6 returns CERT_NETWORK_FAIL.
                code = ret == 2 ? StatusCode.CETRT_SID_ERR
                        : ret == 3 ? StatusCode.CERT_PKI_ERR
                                : ret == 4 ? StatusCode.CERT_PUBKEY_ERR
                                        : ret == 5 ? StatusCode.CERT_IMSI_ERR
                                                : ret == 6 ? StatusCode.CERT_NETWORK_FAIL
                                                        : ret == 7 ? StatusCode.CERT_SMS_ERR
                                                                : StatusCode.CERT_ORTHER_ERR;

            }
            return code;
        } catch (Throwable t) {
            // Any Throwable, including a checked one from the SDK, reaches the caller unchanged.
            throw CertManager.<RuntimeException>sneakyThrow(t);
        }

    }

    // apply for a cert on a background thread
    public void applyCertAsync(OnPurchaseListener listener,
            CertCallbackHandler hander) {
        // Returns at once, and the apply work runs on the new thread.
        Thread execution = new Thread(new CertApplyTask(this, listener, hander));
        execution.start();

    }

    public void verifyCert() {
        // 1. check if cert exists
        Boolean hasCert = MMClientSDK_ForPhone.checkSecCert() == 0 ? true
                : false;

        // A checkSecCert result of 0 counts as an existing certificate; any other value starts an
        // application.
        if (hasCert) {
            // verify cert ok
            message.arg1 = 2000;
            // sendToTarget needs the message's target handler to be set, and Looper.loop then
            // blocks this thread while it processes its queue.
            message.sendToTarget();
            Looper.loop();
        } else {
            // 2. request new cert
            try {
                listener.onBeforeApply();
                StatusCode code = applyCert();
                if (!code.equals(StatusCode.CERT_SUCCEED)) {
                    // On failure the code goes to CertResultNotifier, with message.obj cast to
                    // CertCallbackHandler, and the message itself is not sent.
                    CertResultNotifier.notifyResult(code, null,
                            (CertCallbackHandler) message.obj, listener);
                } else {
                    listener.onAfterApply();
                    // A newly applied certificate sends the same arg1 value as an existing one, so
                    // the handler cannot tell the two apart.
                    message.arg1 = 2000;
                    message.sendToTarget();
                    Looper.loop();
                }
            } catch (Exception e) {
                // Exceptions from the listener callbacks or from applyCert are reported as
                // CERT_EXCEPTION; Errors are not caught here.
                Logger.log(2, "CertManager", "", e);
                CertResultNotifier.notifyResult(StatusCode.CERT_EXCEPTION, null,
                        (CertCallbackHandler) message.obj, listener);
            }
        }

    }

    public void verifyPadCert() {
        // 1. check if cert exists
        Boolean hasCert = MMClientSDK_ForPad.checkSecCert_PAD() == 0 ? true
                : false;

        if (hasCert) {
            // verify cert ok
            message.arg1 = 2000;
            message.sendToTarget();
            Looper.loop();
        } else {
            // The pad path never applies for a certificate and reports a missing one only through
            // a different arg1 value.
            message.arg1 = 2004;
            message.sendToTarget();
            Looper.loop();
        }

    }

    // rethrows checked exceptions from the SDK without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so the original throwable is thrown as it is;
        // the method never returns, and its return type only lets callers write throw.
        throw (T) thrown;
    }
}
