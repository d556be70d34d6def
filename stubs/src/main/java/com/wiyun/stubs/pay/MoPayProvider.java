// A stand-in for the payment provider behind WiGame.startMoPay: it keeps the orders handed to it and
// pays none of them.
package com.wiyun.stubs.pay;

import java.util.ArrayList;
import java.util.List;

public class MoPayProvider {
	private static final List<String[]> orders = new ArrayList<String[]>();

	/**
	 * Test-only: the orders handed over so far, each {coins, buttonId, appSecret}.
	 */
	public static synchronized List<String[]> getOrders() {
		return new ArrayList<String[]>(orders);
	}

	public static synchronized void pay(String coins, String buttonId, String appSecret) {
		orders.add(new String[] { coins, buttonId, appSecret });
	}
}
