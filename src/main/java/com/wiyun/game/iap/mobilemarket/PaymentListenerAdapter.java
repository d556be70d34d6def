/*
 * Only the init, billing and before/after apply callbacks post messages; the query, unsubscribe
 * and download callbacks do nothing. A successful bill also writes the billed order id into the
 * Payment before signalling it.
 */
package com.wiyun.game.iap.mobilemarket;

import android.os.Message;

import java.util.HashMap;

import mm.vending.OnPurchaseListener;

/**
 * Forwards purchase callbacks to the payment's handler.
 */
class PaymentListenerAdapter implements OnPurchaseListener {
	final Payment payment;

	PaymentListenerAdapter(Payment payment) {
		this.payment = payment;
	}

	/**
	 * 初始化回调接口
	 */
	@Override
	public void onInitFinish(StatusCode status) {
		// Either of the two certificate statuses counts as success and sends 6; every other status
		// sends 1 with no detail.
		if (status.equals(StatusCode.CERT_SUCCEED) || status.equals(StatusCode.CERT_INIT_SUCCEED1)) {
			payment.handler.sendEmptyMessage(6);
		} else {
			payment.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 计费回调接口
	 */
	@Override
	public void onBillingFinish(StatusCode statusCode, HashMap map) {
		if (statusCode.equals(StatusCode.BILL_SUCCEED)) {
			// The order id is stored before message 2 is sent, so the handler can read payload
			// when it handles that message.
			payment.payload = (String) map.get("OrderId");
			payment.handler.sendEmptyMessage(2);
		} else {
			// Failure reuses message 1, but unlike init failure it carries the statusMessages
			// entry for this status as the message's obj.
			final Message msg = payment.handler.obtainMessage(1,
					payment.statusMessages.get(statusCode));
			payment.handler.sendMessage(msg);
		}
	}

	/**
	 * 计费前回调
	 */
	@Override
	public void onBeforeApply() {
		payment.handler.sendEmptyMessage(4);
	}

	/**
	 * 计费后回调
	 */
	@Override
	public void onAfterApply() {
		payment.handler.sendEmptyMessage(5);
	}

	/**
	 * 订购结果查询回调
	 */
	@Override
	public void onQueryFinish(StatusCode status, HashMap map) {

	}

	/**
	 * 退订回调
	 */
	@Override
	public void onUnsubscribeFinish(StatusCode status) {

	}

	/**
	 * 动态下载资源前回调
	 */
	@Override
	public void onBeforeDownload() {

	}

	/**
	 * 动态下载资源后回调
	 */
	@Override
	public void onAfterDownload() {

	}
}
