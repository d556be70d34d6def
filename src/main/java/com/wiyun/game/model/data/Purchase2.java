/*
 * Parses a purchase result from JSON into a Purchase2 whose error code is E_OK, or returns null
 * when item_alias is missing or empty. The store item is not read from JSON and is set only
 * through setItem.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import com.wiyun.game.iap.cmcc.SimNetworkUtils;
import com.wiyun.game.WiGame;

import org.json.JSONObject;

public class Purchase2 {
	private String itemAlias;
	private byte[] receipt;
	private int quantity;
	private StoreItem item;
	private WiGame.IAPErrorCode errorCode;
	private String dlcId;
	private boolean restore;

	public String getItemAlias() {
		return itemAlias;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setErrorCode(WiGame.IAPErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public void setItem(StoreItem item) {
		this.item = item;
	}

	public void setItemAlias(String itemAlias) {
		this.itemAlias = itemAlias;
	}

	public void setReceipt(byte[] receipt) {
		this.receipt = receipt;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setDlcId(String dlcId) {
		this.dlcId = dlcId;
	}

	public byte[] getReceipt() {
		return receipt;
	}

	public StoreItem getItem() {
		return item;
	}

	public WiGame.IAPErrorCode getErrorCode() {
		return errorCode;
	}

	public String getDlcId() {
		return dlcId;
	}

	public boolean isRestore() {
		return restore;
	}

	public static final Purchase2 fromJson(JSONObject json) {
		final String alias = json.optString("item_alias");
		// quantity defaults to 1 when item_count is absent, and a missing transaction_id becomes
		// an empty string before it is turned into the receipt bytes.
		final int quantity = json.optInt("item_count", 1);
		final String receipt = json.optString("transaction_id", "");

		Purchase2 purchase;
		if (TextUtils.isEmpty(alias)) {
			purchase = null;
		} else {
			purchase = new Purchase2();

			purchase.itemAlias = alias;
			purchase.quantity = quantity;
			purchase.receipt = SimNetworkUtils.getUtf8Bytes(receipt);
			purchase.errorCode = WiGame.IAPErrorCode.E_OK;
			// Unlike the other strings, dlc_id stays null when absent; restore defaults to false.
			purchase.dlcId = json.optString("dlc_id", null);
			purchase.restore = json.optBoolean("restore");
		}

		return purchase;
	}
}
