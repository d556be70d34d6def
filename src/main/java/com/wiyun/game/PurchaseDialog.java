/*
 * Runs a coin purchase of one store item and reports the outcome to WiGame's handler. onCreate
 * reads the alias and quantity from the intent and registers for cloud events, and onPostCreate
 * asks for the store item. Event 89 stores the item and refreshes the user, and event 19 matching
 * that request shows the price and balance, then either offers charging or starts
 * PurchaseCheckTask to fetch a verify-code image. Buying sends the code, and event 91 reports the
 * result; every failure or cancel path posts message 10111 with the order and finishes.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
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

public class PurchaseDialog extends Activity implements View.OnClickListener, CloudEventListener, PurchaseCheckTask.BitmapCallback {
	private Purchase2 order;
	private String itemExtra;
	/**
	 * Id of the latest refreshUserInfo or queryTransactions call; events 19 and 94 are ignored
	 * unless their requestId equals it.
	 */
	private long requestId;
	private View progressPanel;
	private View hintPanel;
	private TextView hintText;
	private Button buyButton;
	private EditText verifyCodeInput;
	private View verifyArea;
	/**
	 * Set only by a first back press-down, so the cancel in onKeyUp needs a down and up both seen
	 * by this activity.
	 */
	private boolean backKeyPending;

	/**
	 * Quantity defaults to 1. The listener is added here and removed in onDestroy, and it must be
	 * in place before onPostCreate issues getStoreItem or the event 89 reply would be missed.
	 */
	private void loadIntentData() {
		Intent i = getIntent();
		order = new Purchase2();
		order.setItemAlias(i.getStringExtra("alias"));
		order.setQuantity(i.getIntExtra("quantity", 1));
		itemExtra = i.getStringExtra("item_extra");
		CloudEventDispatcher.getInstance().addListener(this);
	}

	private void initViews() {
		progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
		hintPanel = findViewById(ResourceHelper.getId("wy_panel_hint"));
		verifyArea = findViewById(ResourceHelper.getId("wy_ll_verify_area"));
		verifyCodeInput = findViewById(ResourceHelper.getId("wy_et_vc"));
		hintText = findViewById(ResourceHelper.getId("wy_tv_hint"));

		// The progress panel shows while the item and user load; the hint, verify area and buy
		// button are made visible later by event 19 or onImageLoaded.
		progressPanel.setVisibility(View.VISIBLE);

		final Button cancelButton = findViewById(ResourceHelper.getId("wy_b_cancel"));
		cancelButton.setOnClickListener(this);

		buyButton = findViewById(ResourceHelper.getId("wy_b_buy"));
		buyButton.setOnClickListener(this);
	}

	/**
	 * PurchaseCheckTask calls this when the verify code cannot be fetched, ending the purchase
	 * with a general error.
	 */
	@Override
	public void onFailure() {
		order.setErrorCode(WiGame.IAPErrorCode.E_GENERAL);
		Message msg = WiGame.getHandler().obtainMessage(10111, order);
		WiGame.getHandler().sendMessage(msg);
		finish();
	}

	@Override
	public void onImageLoaded(final byte[] data) {
		// The callback can arrive off the UI thread, so all view changes are posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// decodeByteArray returns null for bytes that are not an image, which leaves the
				// ImageView blank while the verify area still appears.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				ImageView image = findViewById(ResourceHelper.getId("wy_iv_code"));
				image.setImageBitmap(bitmap);

				verifyArea.setVisibility(View.VISIBLE);
				hintPanel.setVisibility(View.VISIBLE);
				progressPanel.setVisibility(View.GONE);
				buyButton.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceHelper.getId("wy_b_cancel")) {
			order.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
			Message msg = WiGame.getHandler().obtainMessage(10111, order);
			WiGame.getHandler().sendMessage(msg);
			finish();
		} else if (id == ResourceHelper.getId("wy_b_buy")) {
			// Cost is unit coins times quantity, e.g. 30 × 2 = 60; a balance of 50 hands the same
			// alias, quantity, dlc id and extra to ChargeBuy and closes this dialog without
			// posting a result.
			if (WiGame.getCurrentUser().getCoins() < order.getItem().getCoins() * order.getQuantity()) {
				Intent i = new Intent(this, ChargeBuy.class);
				i.putExtra("alias", order.getItemAlias());
				i.putExtra("quantity", order.getQuantity());
				i.putExtra("dlc_id", order.getDlcId());
				i.putExtra("item_extra", itemExtra);
				startActivity(i);
				finish();
			} else {
				String vcValue = verifyCodeInput.getEditableText().toString();
				// An empty code only shows a toast and keeps the dialog open for another try.
				if (TextUtils.isEmpty(vcValue)) {
					Toast.makeText(this, ResourceHelper.getString("wy_hint_verify_code"), Toast.LENGTH_SHORT).show();
				} else {
					// For alias "sword" and quantity 2 this builds "sword:2:c"; the answer arrives
					// as event 91.
					StringBuilder sb = new StringBuilder();
					sb.append(order.getItemAlias()).append(':').append(order.getQuantity()).append(':').append('c');
					CloudApi.buyWithVerifyCode(sb.toString(), vcValue, itemExtra);
				}
			}
		}
	}

	@Override
	public void onCloudEvent(CloudEvent event) {
		switch(event.type) {
			// Reply to the refreshUserInfo call made after the item lookup, so the balance below
			// is current.
			case 19:
			{
				if (requestId == event.requestId) {
					if (event.failed) {
						order.setErrorCode(WiGame.IAPErrorCode.E_GENERAL);
						Message msg = WiGame.getHandler().obtainMessage(10111, order);
						WiGame.getHandler().sendMessage(msg);
						finish();
					} else {
						// show price and balance; fetch a verify code if the coins suffice
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Format arguments are item name, quantity, total cost, currency
								// name and current balance.
								hintText.setText(String.format(ResourceHelper.getString("wy_label_buy_item"),
										order.getItem().getName(), Integer.valueOf(order.getQuantity()),
										Integer.valueOf(order.getItem().getCoins() * order.getQuantity()),
										WiGame.currencyName, Integer.valueOf(WiGame.getCurrentUser().getCoins())));
								// The same balance check as onClick, so the charge label here
								// matches the ChargeBuy branch taken when the button is pressed.
								if (WiGame.getCurrentUser().getCoins() < order.getItem().getCoins() * order.getQuantity()) {
									buyButton.setText(ResourceHelper.getString("wy_button_charge_and_buy"));
									hintPanel.setVisibility(View.VISIBLE);
									progressPanel.setVisibility(View.GONE);
									buyButton.setVisibility(View.VISIBLE);
								} else {
									// Results come back through onImageLoaded or
									// onFailure.
									PurchaseCheckTask task = new PurchaseCheckTask(PurchaseDialog.this);
									task.start();
								}
							}
						});
					}
				}
			}
				break;
			// Item lookup reply; not filtered by request id because getStoreItem is sent without one.
			case 89:
			{
				if (event.failed) {
					order.setErrorCode(WiGame.IAPErrorCode.E_NO_PRODUCT);
					Message msg = WiGame.getHandler().obtainMessage(10111, order);
					WiGame.getHandler().sendMessage(msg);
					finish();
				} else {
					StoreItem item = (StoreItem)event.data;
					order.setItem(item);
					order.getItem().setCount(order.getQuantity());
					order.setDlcId(item.getDlcId());
					// Replaces requestId so only the reply to this refresh is acted on as event
					// 19.
					requestId = CloudApi.refreshUserInfo();
				}
			}
				break;
			// Result of buyWithVerifyCode, not filtered by request id. Both branches set E_OK and
			// the UTF-8 bytes of the event data as receipt; the Boolean extra only picks message
			// 10112 over 1011.
			case 91:
			{
				if (event.failed) {
					order.setErrorCode(WiGame.IAPErrorCode.E_GENERAL);
					Message msg = WiGame.getHandler().obtainMessage(10111, order);
					WiGame.getHandler().sendMessage(msg);
					finish();
				} else {
					if (((Boolean)event.extra).booleanValue()) {
						order.setErrorCode(WiGame.IAPErrorCode.E_OK);
						order.setReceipt(SimNetworkUtils.getUtf8Bytes((String)event.data));
						Message msg = WiGame.getHandler().obtainMessage(10112, order);
						WiGame.getHandler().sendMessage(msg);
					} else {
						order.setErrorCode(WiGame.IAPErrorCode.E_OK);
						order.setReceipt(SimNetworkUtils.getUtf8Bytes((String)event.data));
						Message msg = WiGame.getHandler().obtainMessage(1011, order);
						WiGame.getHandler().sendMessage(msg);
					}
					finish();
				}
			}
				break;
			// Scans the returned transactions for the first one whose alias matches this order; a
			// restore entry posts 10112, any other posts 1011, both with that entry's receipt.
			case 94:
			{
				if (requestId == event.requestId) {
					if (event.failed) {
						order.setErrorCode(WiGame.IAPErrorCode.E_NO_PRODUCT);
						Message msg = WiGame.getHandler().obtainMessage(10111, order);
						WiGame.getHandler().sendMessage(msg);
						finish();
					} else {
						boolean found = false;
						@SuppressWarnings("unchecked")
						List<Purchase2> orders = (List<Purchase2>)event.data;
						for (Purchase2 o : orders) {
							if (o.isRestore()) {
								if (TextUtils.equals(o.getItemAlias(), order.getItemAlias())) {
									order.setErrorCode(WiGame.IAPErrorCode.E_OK);
									order.setReceipt(o.getReceipt());
									Message msg = WiGame.getHandler().obtainMessage(10112, order);
									WiGame.getHandler().sendMessage(msg);
									finish();
									found = true;
									break;
								}
							} else {
								if (TextUtils.equals(o.getItemAlias(), order.getItemAlias())) {
									order.setReceipt(o.getReceipt());
									order.setErrorCode(WiGame.IAPErrorCode.E_OK);
									Message msg = WiGame.getHandler().obtainMessage(1011, order);
									WiGame.getHandler().sendMessage(msg);
									finish();
									found = true;
									break;
								}
							}
						}
						if (!found) {
							// With no match the query is repeated and its new id saved, so this
							// loops until a matching transaction or a failed reply arrives.
							requestId = CloudApi.queryTransactions(null);
						}
					}
				}
			}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getLayout("wy_activity_purchase_dialog"));
		loadIntentData();
		initViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Issued after the listener and views exist; the reply is event 89.
		CloudApi.getStoreItem(null, order.getItemAlias());
	}

	@Override
	protected void onDestroy() {
		// Unregisters so the dispatcher stops delivering events to a finished activity.
		CloudEventDispatcher.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first press-down arms the cancel, since auto-repeat events from a held key have
		// a non-zero repeat count; the down is consumed so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backKeyPending = true;
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// Reports E_CANCELLED exactly as the cancel button does, then clears the flag so a stray
		// key-up cannot report twice.
		if (keyCode == KeyEvent.KEYCODE_BACK && backKeyPending) {
			backKeyPending = false;
			order.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
			Message msg = WiGame.getHandler().obtainMessage(10111, order);
			WiGame.getHandler().sendMessage(msg);
			finish();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}
}
