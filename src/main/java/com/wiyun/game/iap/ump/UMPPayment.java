/*
 * Activity that runs one payment through the plugin SDK. onCreate reads the order extras passed by
 * PaymentSession.launchPayment and creates the SDK with this activity as listener. onPostCreate
 * has PayInstaller check the plugin and submits the request only when the plugin is already
 * installed. The outcome arrives in onActivityResult and is rebroadcast within this app as an OK
 * or failed action for PaymentResultReceiver.
 */
package com.wiyun.game.iap.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.umpay.huafubao.plugin.android.intf.Huafubao;
import com.umpay.huafubao.plugin.android.intf.HuafubaoListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UMPPayment extends Activity implements HuafubaoListener {
	private String orderId;
	private String goodsId;
	private String fee;
	Huafubao sdk = null;

	private void submitRequest() {
		// merDate is eight digits, year then month then day, in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String szDate = format.format(new Date());

		Map<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("merId", "YOUR_MERCHANT_ID");
		reqMap.put("goodsId", goodsId);
		reqMap.put("orderId", orderId);
		reqMap.put("merDate", szDate);
		reqMap.put("amount", fee);
		// The order id is sent again as merPriv.
		reqMap.put("merPriv", orderId);
		reqMap.put("expand", "Examplesoft");
		sdk.setRequest(reqMap, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with request code 5554 are handled here. A null data Intent counts as
		// failure, and the activity finishes after either broadcast.
		if (requestCode == 5554) {
			if (data == null) {
				Intent i = new Intent("com.wiyun.game.UMP_FAILED");
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// setPackage limits delivery to receivers in this app.
				i.setPackage(getPackageName());
				sendBroadcast(i);
			} else {
				// A missing succ extra reads as false and sends the failed action.
				boolean succ = data.getExtras().getBoolean("succ");
				if (succ) {
					Intent i = new Intent("com.wiyun.game.UMP_OK");
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					i.setPackage(getPackageName());
					sendBroadcast(i);
				} else {
					Intent i = new Intent("com.wiyun.game.UMP_FAILED");
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					i.setPackage(getPackageName());
					sendBroadcast(i);
				}
			}
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Intent i = getIntent();
		orderId = i.getStringExtra("order_id");
		goodsId = i.getStringExtra("goods_id");
		fee = i.getStringExtra("fee");

		sdk = new Huafubao(this, this);
	}

	@Override
	public boolean onError(int errCode, String msg) {
		// codes 5 to 7 return true and show no alert
		boolean bFinish = false;
		switch (errCode) {

		case 1:
			break;
		case 2:
			break;
		case 4:
			break;
		case 5:
			bFinish = true;
			break;
		case 6:
			bFinish = true;
			break;
		case 7:
			bFinish = true;
			break;
		default:
			break;
		}
		// Every other code shows a dialog with the SDK's message and returns false.
		if (!bFinish) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("商户提示").setMessage(msg).setPositiveButton("确定", null);
			builder.create().show();
		}
		return bFinish;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		PayInstaller installer = new PayInstaller(this);
		if (installer.checkPlugin()) {
			submitRequest();
		}
	}

}
