/*
 * Drives one in-app purchase of a single pay code through the `mm.vending` `Purchase` SDK and then
 * asks the game cloud to confirm it. The constructor starts SDK initialisation and registers this
 * object for cloud events. Work is funnelled through `handler` as numbered messages: 6
 * (initialised) leads to 3 (`checkAndOrder`), and 2 sends the order to `CloudApi.checkPayment`. A
 * cloud event of type 106 turns the server's answer into message 7, 8 or 9. Each end state (1, 7,
 * 8, 9) dismisses the shared progress dialog, unregisters the listener and reports the outcome by
 * broadcast, dialog or toast.
 */
package com.wiyun.game.iap.mobilemarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.game.CloudApi;
import com.wiyun.game.ResourceHelper;
import com.wiyun.game.WiGame;
import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;

import java.util.HashMap;

import mm.vending.OnPurchaseListener;
import mm.vending.OnPurchaseListener.StatusCode;
import mm.vending.Purchase;

/**
 * Holds the state of one purchase attempt; create a new instance for each pay code, since the
 * cloud listener is removed once an end state is reached.
 */
public class Payment implements CloudEventListener {

  /**
   * Constants are matched by ordinal against the result code of a cloud event, so their order must
   * match the server's codes: 0 is SUCCEED, 1 ALREADY_CHECKED, 2 ORDER_ID_INVALID, 3
   * MM_ORDER_ID_INVALID.
   */
  enum Result {
    SUCCEED,
    ALREADY_CHECKED,
    ORDER_ID_INVALID,
    MM_ORDER_ID_INVALID,
  }

  /**
   * Read by the constructor when it builds `Purchase`, so it must be set before any `Payment` is
   * created; changing it later does not affect existing instances.
   */
  public static String appId = "";

  /**
   * Like `appId`, this is copied into the `Purchase` object at construction time.
   */
  public static String appKey = "";

  private Activity activity;
  private String orderId;
  private String payCode;
  private Purchase purchase;
  private ProgressDialog progressDialog;
  /**
   * The same listener instance is passed to both `purchase.init` and `purchase.checkAndOrder`.
   */
  OnPurchaseListener purchaseListener = new PaymentListenerAdapter(this);
  /**
   * Filled in the constructor before purchase.init is called.
   */
  HashMap<Object, String> statusMessages = new HashMap<Object, String>();
  /**
   * Sent together with `orderId` in the server check and saved with it when billing fails.
   */
  String payload;
  /**
   * Set from the data of a successful cloud event before message 7 is posted, and read when
   * message 7 builds its broadcast.
   */
  private String transactionId;

  /**
   * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
   * this `Payment`. That thread needs a Looper, such as the UI thread, and every dialog and toast
   * below is touched only there.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // End state for an error carried in `msg.obj`.
        case 1: // error
        {
          // Setting the field to null makes the next `showProgress` build a fresh dialog instead
          // of reusing a dismissed one.
          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          // Stops further type-106 events from reaching this instance once the flow has ended.
          unregisterListener();
          if (WiGame.isMMOnly()) {
            Intent intent = new Intent("com.wiyun.game.MM_CHECK_PAYMENT_FAILED");
            // Only receivers registered at runtime get this intent; receivers declared in a
            // manifest do not.
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            activity.sendBroadcast(intent);
          } else {
            // In this branch the error is shown to the user in a dialog instead of being
            // broadcast.
            showDialog(activity, (String) msg.obj);
          }
          break;
        }
        // Asks the cloud to verify the order; the answer comes back as a type-106 event in
        // `onCloudEvent`.
        case 2: // check result
          notifyResult();
          break;
        // Updates the progress text before the SDK call, because `checkAndOrder` may take time and
        // the dialog stays up until a later message dismisses it.
        case 3: // purchase
          showProgress(ResourceHelper.getString("wy_label_authorizing"));
          // The quantity is fixed at 1, and the result is reported through `purchaseListener`.
          purchase.checkAndOrder(payCode, 1, purchaseListener);
          break;
        case 4: // get identity
          showProgress(ResourceHelper.getString("wy_label_applying_identity"));
          break;
        case 5: // get auth
          showProgress(ResourceHelper.getString("wy_label_authenticating"));
          break;
        // Initialisation has finished, so the progress dialog is closed and ordering begins
        // through message 3.
        case 6: // initialized
          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          startPurchase();
          break;
        // Server accepted the payment and returned a non-empty transaction id.
        case 7: // billing ok
        {
          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          unregisterListener();
          Intent intent = new Intent("com.wiyun.game.ACTION_MM_CHECK_PAYMENT_OK");
          // Limits delivery to receivers in this app's own package.
          intent.setPackage(activity.getPackageName());
          // Carries the id stored by `onCloudEvent` just before it posted message 7.
          intent.putExtra("transaction_id", transactionId);
          activity.sendBroadcast(intent);
          break;
        }
        // Reached when the cloud event failed or the server returned any result other than
        // SUCCEED.
        case 8: { // billing failed
          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          unregisterListener();
          Toast.makeText(activity, ResourceHelper.getString("wy_label_payment_not_completed"),
              Toast.LENGTH_SHORT).show();
          // Saves the order and payload through `PaymentRecheck` before the failure broadcast;
          // unlike messages 1 and 9, this intent has no extras and no receiver flag.
          PaymentRecheck.saveOrder(orderId, payload);
          Intent intent = new Intent("com.wiyun.game.MM_CHECK_PAYMENT_FAILED");
          activity.sendBroadcast(intent);
          break;
        }
        // Reached when the server reports SUCCEED but gives an empty or null transaction id.
        case 9: { // not enough money
          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          unregisterListener();
          Intent intent = new Intent("com.wiyun.game.MM_CHECK_PAYMENT_FAILED");
          // The error code is sent as the enum's ordinal, so receivers must compare it against the
          // same enum order.
          intent.putExtra("error_code", WiGame.IAPErrorCode.E_NOT_ENOUGH.ordinal());
          intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
          activity.sendBroadcast(intent);
          break;
        }
      }
    }
  };

  /**
   * The order of steps matters: `statusMessages` is filled first, then the cloud listener is
   * registered and the progress dialog is shown, and `purchase.init` is called last. The listener
   * and dialog are therefore in place before any callback can arrive.
   */
  public Payment(Activity activity, String orderId, String payCode) {
    this.activity = activity;
    this.orderId = orderId;
    this.payCode = payCode;
    // Uses the static `appId` and `appKey` as they stand at this moment.
    purchase = new Purchase(activity, appId, appKey, false);
    // Both timeout arguments are 10 * 1000 = 10000.
    purchase.setTimeout(10 * 1000, 10 * 1000);
    initStatusMessages();

    // Registered here and removed in `unregisterListener` by each end-state message.
    CloudEventDispatcher.getInstance().addListener(this);

    // This dialog stays open until message 6, or an end state, dismisses it.
    showProgress(ResourceHelper.getString("wy_label_initializing"));
    purchase.init(purchaseListener);
  }

  /**
   * A null message falls back to the undefined-error string, and the OK button only closes the
   * dialog.
   */
  private void showDialog(Context context, String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setTitle(ResourceHelper.getStringId("wy_dialog_title_info"));
    // For example, message 1 with a null `obj` shows the `wy_label_undefined_error` text.
    builder.setMessage(msg == null ? ResourceHelper.getString("wy_label_undefined_error") : msg);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  /**
   * Keeps a single progress dialog per instance: the first call creates it, and later calls only
   * change its text, so the steps "initializing", "authorizing" and so on replace each other in
   * one window.
   */
  private void showProgress(String message) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(message);
    } else {
      progressDialog.setMessage(message);
    }

    // Avoids calling `show` again on a dialog that is already visible.
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  /**
   * Called by each end-state message, so no later cloud event reaches this instance.
   */
  private void unregisterListener() {
    CloudEventDispatcher.getInstance().removeListener(this);
  }

  /**
   * The third argument is passed as `false`; the result arrives asynchronously as a type-106 cloud
   * event.
   */
  private void notifyResult() {
    CloudApi.checkPayment(orderId, payload, false);
  }

  /**
   * Maps each SDK `StatusCode` to a fixed user-facing message. Many codes share the same text, and
   * because a `HashMap` is used, a repeated key keeps only its last value.
   */
  private void initStatusMessages() {
    statusMessages.put(StatusCode.COPYRIGHT_VALIDATE_FAIL, new String("未能获得版权声明，请重新安装应用!"));
    statusMessages.put(StatusCode.COPYRIGHT_PARSE_FAIL, new String("未能获得版权声明，请重新安装应用!"));
    statusMessages.put(StatusCode.COPYRIGHT_NETWORK_FAIL, new String("网络错误，请检查网络!"));
    statusMessages.put(StatusCode.COPYRIGHT_NOT_FOUND, new String("未能获得版权声明，请稍后再试!"));
    statusMessages
        .put(StatusCode.COPYRIGHT_LOCAL_LOADFAILED, new String("未能获得版权声明，请重新安装应用!"));
    statusMessages.put(StatusCode.COPYRIGHT_LOCAL_VALIDATE, new String("未能获得版权声明，请重新安装应用!"));

    statusMessages.put(StatusCode.AUTH_SUCCEED, new String("授权验证通过(该业务已订购)"));
    statusMessages.put(StatusCode.AUTH_NOT_DOWNLOAD, new String(
        "您使用的程序不是移动应用商场下载的正式版本，请登录移动应用商场http://mm.10086.cn/，或使用MM客户端下载"));
    statusMessages.put(StatusCode.AUTH_VALIDATE_FAIL, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_PARSE_FAIL, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_NETWORK_FAIL, new String("网络错误，请检查网络!"));
    statusMessages.put(StatusCode.AUTH_NOT_FOUND, new String("商品未订购！"));
    statusMessages.put(StatusCode.AUTH_FORBIDDEN, new String("商品已下架！"));
    statusMessages.put(StatusCode.AUTH_FROZEN, new String("商品缺货！"));
    statusMessages.put(StatusCode.AUTH_PAYCODE_ERROR, new String("商品不存在!"));
    statusMessages.put(StatusCode.AUTH_NO_AUTHORIZATION, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_CSSP_BUSY, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_OTHER_ERROR, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_INVALID_USER, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_INVALID_APP, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_LICENSE_ERROR, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_INVALID_SIGN, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_NO_ABILITY, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_NO_APP, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_TIME_LIMIT, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_UNDEFINED_ERROR, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_SDK_ERROR, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_NO_BUSINESS, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_INVALID_ORDERCOUNT, new String("订购失败，订购数量超出限制！"));
    statusMessages.put(StatusCode.AUTH_FORBID_ORDER, new String("订购失败，商品目前不能订购！"));
    statusMessages.put(StatusCode.AUTH_INVALID_SIDSIGN, new String("订购失败，请稍后再试！"));
    statusMessages.put(StatusCode.AUTH_STATICMARK_VERIFY_FAILED,
        new String("订购失败，您的程序来源可能有问题，请重新下载！"));
    statusMessages.put(StatusCode.AUTH_NO_DYQUESTION, new String("订购失败，请稍后再试！"));

    statusMessages.put(StatusCode.ENV_NOT_CMCC, new String("您不是中国移动用户，不能使用该业务"));
    statusMessages.put(StatusCode.ENV_NO_SIM, new String("初始化失败，您的设备可能没有SIM卡"));
    statusMessages.put(StatusCode.ENV_NETWORK_FAIL, new String("您的设备网络无连接，请检查网络"));
    statusMessages.put(StatusCode.ENV_INIT_RUNNING, new String("正在初始化 ,请稍后再试"));
    statusMessages.put(StatusCode.ENV_NOTSUPPORT_PAD, new String("非常抱歉 ,暂不支持无3G模组的平板电脑"));
    statusMessages.put(StatusCode.SUBSCRIBER_IDENTIFY_TIMEOUT, new String("网络超时，请检查网络连接！"));

    statusMessages.put(StatusCode.BILL_SUCCEED, new String("订购成功"));
    statusMessages.put(StatusCode.BILL_PARSE_FAIL, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_NETWORK_FAIL, new String("网络错误，订购失败！"));
    statusMessages.put(StatusCode.BILL_INTERNAL_FAIL, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_PW_FAIL, new String("支付密码错误，订购失败！"));
    statusMessages.put(StatusCode.BILL_INVALID_SESSION, new String("重试次数太多，订购失败！"));
    statusMessages.put(StatusCode.BILL_CSSP_BUSY, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_INVALID_APP, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_LICENSE_ERROR, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_INVALID_SIGN, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_NO_ABILITY, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_NO_APP, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_NO_BUSINESS, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_UNDEFINED_ERROR, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_SDK_ERROR, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_INVALID_USER, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_INVALID_LICENSE, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_CANCEL_FAIL, new String("该商品已取消订购"));
    statusMessages.put(StatusCode.BILL_INVALID_SIDSIGN, new String("订购失败！"));
    statusMessages.put(StatusCode.BILL_DYMARK_CREATE_ERROR, new String("校验错误，订购失败！"));
    statusMessages.put(StatusCode.BILL_SMSCODE_ERROR, new String("短信验证码错误，订购失败！"));
    statusMessages.put(StatusCode.BILL_DYMARK_ERROR, new String("校验错误，订购失败！"));

    statusMessages.put(StatusCode.UNSUB_SUCCEED, new String("退订成功"));
    statusMessages.put(StatusCode.UNSUB_NOT_FOUND, new String("退订失败,该商品未订购！"));
    statusMessages.put(StatusCode.UNSUB_INTERNAL_ERROR, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_PARSE_FAIL, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_SDK_ERROR, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_NETWORK_FAIL, new String("退订失败,请检查网络连接！"));
    statusMessages.put(StatusCode.UNSUB_NO_ABILITY, new String("退订失败，该商品不知退订！"));
    statusMessages.put(StatusCode.UNSUB_NO_APP, new String("退订失败，该商品不存在！"));
    statusMessages.put(StatusCode.UNSUB_NO_AUTHORIZATION, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_FORBIDDEN, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_CSSP_BUSY, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_FROZEN, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_PAYCODE_ERROR, new String("退订失败,该商品不存在！"));
    statusMessages.put(StatusCode.UNSUB_LICENSE_ERROR, new String("退订失败！"));
    statusMessages.put(StatusCode.UNSUB_INVALID_USER, new String("退订失败！"));

    statusMessages.put(StatusCode.QUERY_CSSP_BUSY, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_FROZEN, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_INVALID_SIGN, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_INVALID_USER, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_LICENSE_ERROR, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_NO_ABILITY, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_NO_APP, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_NO_AUTHORIZATION, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_OTHER_ERROR, new String("没有符合条件的查询结果"));
    statusMessages.put(StatusCode.QUERY_PAYCODE_ERROR, new String("商品不存在"));
    statusMessages.put(StatusCode.QUERY_NOT_FOUND, new String("商品未订购"));
    statusMessages.put(StatusCode.AUTH_FORBID_CHECK_CERT, new String(
        "软件错误,系统禁止客户端多个线程同时申请安全凭证！！！"));
    statusMessages.put(StatusCode.QUERY_NETWORK_FAIL, new String("查询失败,请检查网络连接！"));
    statusMessages.put(StatusCode.QUERY_INVALID_SIDSIGN, new String("没有符合条件的查询结果"));

    statusMessages.put(StatusCode.CERT_IMSI_ERR, new String("用户身份数字证书申请失败"));
    statusMessages.put(StatusCode.CERT_NETWORK_FAIL, new String("用户身份数字证书申请失败"));
    statusMessages.put(StatusCode.CERT_PKI_ERR, new String("用户身份数字证书申请失败"));
    statusMessages.put(StatusCode.CERT_PUBKEY_ERR, new String("用户身份数字证书申请失败"));
    statusMessages.put(StatusCode.CERT_SMS_ERR, new String("用户身份数字证书申请失败"));
    statusMessages.put(StatusCode.CETRT_SID_ERR, new String("用户身份数字证书申请失败"));
    statusMessages.put(StatusCode.CERT_VALIDATE_FAIL, new String("用户身份数字证书申请失败，请重新初始化SDK"));
    statusMessages.put(StatusCode.CERT_REQUEST_CANCEL, new String("用户身份数字证书申请取消，请下次再申请"));
    statusMessages.put(StatusCode.CERT_IMEI_ERR, new String("初始化失败，请稍后再试！"));
    statusMessages.put(StatusCode.CERT_APP_ERR, new String("初始化失败，请稍后再试！"));
    statusMessages.put(StatusCode.CERT_CONFIG_ERR, new String("初始化失败，请稍后再试！"));
    statusMessages.put(StatusCode.CERT_VALUE_ERR, new String("初始化失败，请稍后再试！"));
    statusMessages.put(StatusCode.CERT_ORTHER_ERR, new String("初始化失败，请稍后再试！"));
    statusMessages.put(StatusCode.CERT_EXCEPTION, new String("初始化失败，请稍后再试！"));
    statusMessages.put(StatusCode.CERT_SUCCEED, new String("应用内付费初始化成功!"));

    statusMessages.put(StatusCode.CHANNEL_ERROR, new String("程序未被认证，请确认您所下载程序来源合法的应用商场！"));
  }

  /**
   * Posts message 3 rather than calling the SDK directly, so the order always starts on the
   * handler's thread even if this is called from another one.
   */
  public void startPurchase() {
    handler.sendEmptyMessage(3);
  }

  /**
   * Runs on whatever thread the dispatcher uses, so it only stores `transactionId` and posts
   * messages; all UI work happens in `handler`.
   */
  @Override
  public void onCloudEvent(CloudEvent event) {
    switch (event.type) {
      // Only type 106, the payment-check reply, is handled; all other event types are ignored.
      case 106: {
        if (event.failed) {
          handler.sendEmptyMessage(8);
        } else {
          // The result code indexes `Result.values()`: code 0 gives SUCCEED and code 2 gives
          // ORDER_ID_INVALID. A code outside 0 to 3 throws `ArrayIndexOutOfBoundsException` here.
          Result r = Result.values()[event.resultCode];
          switch (r) {
            case SUCCEED:
              transactionId = (String) event.data;
              // A SUCCEED result with an empty or null id is treated as not enough money (message
              // 9), not as success.
              if (!TextUtils.isEmpty(transactionId)) {
                handler.sendEmptyMessage(7);
              } else {
                handler.sendEmptyMessage(9);
              }
              break;
            case MM_ORDER_ID_INVALID:
            case ORDER_ID_INVALID:
            case ALREADY_CHECKED:
            // Every non-SUCCEED result ends the same way as a failed event, with message 8.
            default:
              handler.sendEmptyMessage(8);
              break;
          }
        }
        break;
      }
    }
  }
}
