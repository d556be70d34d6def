// A stand-in for the payment provider behind WiGame.startAlipay: it keeps the orders handed to it and
// answers unpaid, unless a test's own call to setPaid marked the order paid.
package com.wiyun.stubs.pay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlipayProvider {
	private static final Set<String> paidOrders = new HashSet<String>();
	private static final List<String[]> orders = new ArrayList<String[]>();

	/**
	 * Test-only: the next payment of this order succeeds.
	 */
	public static synchronized void setPaid(String orderId) {
		paidOrders.add(orderId);
	}

	/**
	 * Test-only: the orders handed over so far, each {orderId, subject, body, totalFee, notifyUrl}.
	 */
	public static synchronized List<String[]> getOrders() {
		return new ArrayList<String[]>(orders);
	}

	/**
	 * @return the transaction id when paid, null when unpaid
	 */
	public static synchronized String pay(String orderId, String subject, String body, String totalFee,
			String notifyUrl) {
		orders.add(new String[] { orderId, subject, body, totalFee, notifyUrl });
		return paidOrders.remove(orderId) ? "alipay-" + orderId : null;
	}
}
