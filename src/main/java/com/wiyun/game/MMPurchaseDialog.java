/*
 * Runs an in-app purchase of one store item in a chain of cloud events, and reports the result
 * once to WiGame's handler as a message carrying the order. onPostCreate asks for the store item
 * (type 89). That triggers a user refresh (type 19), then payment info (type 109), which decides
 * between a verify-code purchase and a charge-and-buy. Request ids kept in transactionId make sure
 * only this dialog's replies to types 19 and 94 are handled. Every final branch sets resultSent
 * and finishes. onDestroy sends a fallback result if none was sent, and it releases the broadcast
 * receiver and the dispatcher listener registered in initFromIntent.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.model.data.Purchase2;
import com.wiyun.game.model.data.StoreItem;
import com.wiyun.game.iap.cmcc.SimNetworkUtils;

import java.util.List;

public class MMPurchaseDialog extends Activity implements View.OnClickListener,
	CloudEventListener, PurchaseCheckTask.BitmapCallback {
	
	/**
	 * Starts out with E_CANCELLED, so any exit that does not set a code reports a cancellation.
	 */
	Purchase2 order;
	private String itemExtra;
	/**
	 * Request id returned by refreshUserInfo or queryTransactions; type 19 and type 94 events with
	 * any other id are ignored.
	 */
	private long transactionId;
	private View progressPanel;
	private View hintPanel;
	private TextView hintText;
	private EditText verifyCodeEdit;
	private View verifyArea;
	/**
	 * Set from a successful type 109 event and passed to both chargeAndBuy and startMMCharge.
	 */
	private String returnUrl;
	private Button buyButton;
	private boolean backPressed;
	/**
	 * Package-visible and read in onDestroy, which reports E_OK instead of a cancellation when no
	 * result has been sent yet.
	 */
	boolean paid;
	/**
	 * Set by every path that has already posted a result, so onDestroy does not post a second one.
	 */
	private boolean resultSent;	
	
	private void initFromIntent() {
		Intent intent = getIntent();
		order = new Purchase2();
		order.setItemAlias(intent.getStringExtra("alias"));
		order.setQuantity(intent.getIntExtra("quantity", 1));
		order.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
		itemExtra = intent.getStringExtra("item_extra");
		IntentFilter paymentFilters = new IntentFilter(
				"com.wiyun.game.MM_CHECK_PAYMENT_FAILED");
		paymentFilters.addAction("com.wiyun.game.ACTION_MM_CHECK_PAYMENT_OK");
		paymentFilters.addAction("com.wiyun.game.MM_RECHECK_PAYMENT_FAILED");
		// The receiver is a field initializer, so it already exists here. It stays registered
		// until onDestroy unregisters it.
		registerReceiver(this.paymentReceiver, paymentFilters);

		CloudEventDispatcher.getInstance().addListener(this);
	}

	private void bindViews() {
		progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
		hintPanel = findViewById(ResourceHelper.getId("wy_panel_hint"));
		hintText = findViewById(ResourceHelper.getId("wy_tv_hint"));
		verifyArea = findViewById(ResourceHelper.getId("wy_ll_verify_area"));
		verifyCodeEdit = findViewById(ResourceHelper.getId("wy_et_vc"));

		// The progress panel stays visible until type 109 or onImageLoaded replaces it with the
		// purchase controls.
		progressPanel.setVisibility(View.VISIBLE);

		Button b = findViewById(ResourceHelper.getId("wy_b_cancel"));
		b.setOnClickListener(this);

		buyButton = findViewById(ResourceHelper.getId("wy_b_buy"));
		buyButton.setOnClickListener(this);
	}

	private BroadcastReceiver paymentReceiver = new MMPaymentReceiver(this);

	@Override
	public void onFailure() {
		order.setErrorCode(WiGame.IAPErrorCode.E_GENERAL);
		Message msg = WiGame.getHandler().obtainMessage(
				10111, order);
		WiGame.getHandler().sendMessage(msg);
		resultSent = true;
		finish();
	}

	@Override
	public void onImageLoaded(final byte[] pic) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
				((ImageView) findViewById(ResourceHelper.getId("wy_iv_code")))
						.setImageBitmap(bmp);
				verifyArea.setVisibility(View.VISIBLE);
				hintPanel.setVisibility(View.VISIBLE);
				progressPanel.setVisibility(View.GONE);
				buyButton.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == ResourceHelper.getId("wy_b_cancel")) {
			order.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
			Message msg = WiGame.getHandler().obtainMessage(
					10111,
					order);
			WiGame.getHandler().sendMessage(msg);
			resultSent = true;
			finish();
		} else if (id == ResourceHelper.getId("wy_b_buy")) {
			// Coins are checked against unit price times quantity. For example, a 10-coin item
			// times 3 needs 30 coins: 30 or more takes the verify-code path, and fewer goes to
			// charge-and-buy.
			if (WiGame.getCurrentUser().getCoins() >= order.getItem()
					.getCoins() * order.getQuantity()) {
				String vc = verifyCodeEdit.getEditableText().toString();
				if (TextUtils.isEmpty(vc)) {
					Toast.makeText(this,
							ResourceHelper.getString("wy_hint_verify_code"),
							Toast.LENGTH_SHORT).show();
				} else {
					// Builds the order string as alias, quantity and the literal 'c', separated by
					// colons; alias "sword" with quantity 3 gives "sword:3:c".
					StringBuilder sb = new StringBuilder();
					sb.append(order.getItemAlias()).append(':')
							.append(order.getQuantity()).append(':').append('c');
					CloudApi.buyWithVerifyCode(sb.toString(), vc, itemExtra);
				}
			} else {
				// Hides the purchase controls and shows progress until a type 108 event starts the
				// charge.
				hintPanel.setVisibility(View.GONE);
				progressPanel.setVisibility(View.VISIBLE);
				buyButton.setVisibility(View.GONE);
				CloudApi.chargeAndBuy(returnUrl, order.getItemAlias(),
						order.getQuantity());
			}
		}
	}

	@Override
	public void onCloudEvent(final CloudEvent event) {
		switch (event.type) {
		// Answer to refreshUserInfo. On success it asks for payment info for the alias, which
		// continues at type 109.
		case 19:
			if (transactionId == event.requestId) {
				if (event.failed) {
					order.setErrorCode(WiGame.IAPErrorCode.E_GENERAL);
					Message msg = WiGame.getHandler().obtainMessage(10111, order);
					WiGame.getHandler().sendMessage(msg);
					resultSent = true;
					finish();
				} else {
					CloudApi.getPaymentInfo(order.getItemAlias());
				}
			}
			break;

		case 89:
			if (event.failed) {
				order.setErrorCode(WiGame.IAPErrorCode.E_NO_PRODUCT);
				Message msg = WiGame.getHandler().obtainMessage(
						10111,
						order);
				WiGame.getHandler().sendMessage(msg);
				resultSent = true;
				finish();
			} else {
				// Stores the item and its DLC id on the order, then refreshes the user. The
				// returned id lets the type 19 case recognise its own answer.
				StoreItem si = (StoreItem) event.data;
				order.setItem(si);
				order.getItem().setCount(order.getQuantity());
				order.setDlcId(si.getDlcId());

				transactionId = CloudApi.refreshUserInfo();
			}
			break;

		case 94:
			if (transactionId == event.requestId) {
				if (event.failed) {
					order.setErrorCode(WiGame.IAPErrorCode.E_NO_PRODUCT);
					Message msg = WiGame.getHandler().obtainMessage(10111, order);
					WiGame.getHandler().sendMessage(msg);
					resultSent = true;
					finish();
				} else {
					// The first entry whose alias matches ends the purchase with its receipt.
					// Non-restore entries post message 1011 and restore entries post 10112.
					List<Purchase2> l = (List<Purchase2>) event.data;
					boolean found = false;
					for (Purchase2 p : l) {
						if (!p.isRestore()) {
							if (TextUtils.equals(p.getItemAlias(), order.getItemAlias())) {
								order.setReceipt(p.getReceipt());
								order.setErrorCode(WiGame.IAPErrorCode.E_OK);
								Message msg = WiGame.getHandler().obtainMessage(
										1011, order);
								WiGame.getHandler().sendMessage(msg);
								resultSent = true;
								finish();
								found = true;
								break;
							}
						} else {
							if (TextUtils.equals(p.getItemAlias(), order.getItemAlias())) {
								order.setErrorCode(WiGame.IAPErrorCode.E_OK);
								order.setReceipt(p.getReceipt());
								Message msg = WiGame.getHandler().obtainMessage(
										10112, order);
								WiGame.getHandler().sendMessage(msg);
								resultSent = true;
								finish();
								found = true;
								break;
							}
						}
					}

					if (!found) {
						// With no match, the query runs again and its new id replaces
						// transactionId, so only the newest answer is handled.
						transactionId = CloudApi.queryTransactions(null);
					}
				}
			}
			break;

		case 91:
			if (event.failed) {
				order.setErrorCode(WiGame.IAPErrorCode.E_GENERAL);
				Message msg = WiGame.getHandler().obtainMessage(10111, order);
				WiGame.getHandler().sendMessage(msg);
				resultSent = true;
				finish();
			} else {
				String s = (String) event.data;
				// The Boolean extra picks the message, 10112 or 1011; both carry E_OK and the
				// UTF-8 bytes of the returned string as the receipt.
				if ((Boolean) event.extra) {
					order.setErrorCode(WiGame.IAPErrorCode.E_OK);
					order.setReceipt(SimNetworkUtils.getUtf8Bytes(s));
					Message msg = WiGame.getHandler().obtainMessage(10112, order);
					WiGame.getHandler().sendMessage(msg);
				} else {
					order.setErrorCode(WiGame.IAPErrorCode.E_OK);
					order.setReceipt(SimNetworkUtils.getUtf8Bytes(s));
					Message msg = WiGame.getHandler().obtainMessage(1011, order);
					WiGame.getHandler().sendMessage(msg);
				}
				resultSent = true;
				finish();
			}
			break;

		case 108:
			if (event.failed) {
				order.setErrorCode(WiGame.IAPErrorCode.E_GENERAL);
				Message msg = WiGame.getHandler().obtainMessage(
						10111,
						order);
				WiGame.getHandler().sendMessage(msg);
				resultSent = true;
				finish();
			} else {
				// The charge flow is started on the UI thread with the data from this event and
				// the returnUrl saved from type 109.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WiGame.startMMCharge(MMPurchaseDialog.this,
								(String) event.data,
								returnUrl);
					}
				});
			}
			break;

		case 109:
			if (event.failed) {
				order.setErrorCode(WiGame.IAPErrorCode.E_NO_PRODUCT);
				Message msg = WiGame.getHandler().obtainMessage(
						10111,
						order);
				WiGame.getHandler().sendMessage(msg);
				resultSent = true;
				finish();
			} else {
				returnUrl = (String) event.data;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The hint is filled with the item name, quantity, total cost, currency
						// name and the user's current coins.
						hintText
								.setText(String.format(ResourceHelper
										.getString("wy_label_buy_item"), order.getItem()
										.getName(), order.getQuantity(), order
										.getItem().getCoins()
										* order.getQuantity(), WiGame.currencyName,
										WiGame.getCurrentUser().getCoins()));

						// This uses the same coin rule as onClick. Short users see a
						// charge-and-buy button; others start PurchaseCheckTask, which answers
						// through onImageLoaded or onFailure.
						if (WiGame.getCurrentUser().getCoins() < order.getItem()
								.getCoins()
								* order.getQuantity()) {
							buyButton
									.setText(ResourceHelper
											.getStringId("wy_button_charge_and_buy"));
							hintPanel.setVisibility(View.VISIBLE);
							progressPanel.setVisibility(View.GONE);
							buyButton.setVisibility(View.VISIBLE);
						} else {
							PurchaseCheckTask t = new PurchaseCheckTask(
									MMPurchaseDialog.this);
							t.start();
						}
					}
				});
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ResourceHelper.getLayout("wy_activity_purchase_dialog"));

		// initFromIntent must run first, because it creates the order that later events and clicks
		// read.
		initFromIntent();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the receiver and the dispatcher first, so no more payment events can
		// arrive while the fallback result is posted.
		unregisterReceiver(this.paymentReceiver);
		CloudEventDispatcher.getInstance().removeListener(this);

		if (!resultSent) {
			// Fallback when no result was posted: E_OK with message 1011 if paid, otherwise
			// message 10111 with the order's current error code.
			if (paid) {
				order.setErrorCode(WiGame.IAPErrorCode.E_OK);
				Message msg = WiGame.getHandler().obtainMessage(
						1011, order);
				WiGame.getHandler().sendMessage(msg);
			} else {
				Message msg = WiGame.getHandler().obtainMessage(
						10111, order);
				WiGame.getHandler().sendMessage(msg);
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on the first key-down and handled on key-up, where it ends the purchase
		// as cancelled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backPressed = true;
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
			backPressed = false;
			order.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
			Message msg = WiGame.getHandler().obtainMessage(
					10111, order);
			WiGame.getHandler().sendMessage(msg);
			resultSent = true;
			finish();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Starts the event chain; the answer arrives as a type 89 event.
		CloudApi.getStoreItem(null, order.getItemAlias());
	}
}
