// A stand-in for the payment provider behind WiGame.startMoPay: it keeps the orders handed to it and
// answers unpaid, unless a test's own call to setPaid marked the button paid.
package com.wiyun.stubs.pay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoPayProvider {
	private static final Set<String> paidButtons = new HashSet<String>();
	private static final List<String[]> orders = new ArrayList<String[]>();

	/**
	 * Test-only: the next payment through this button succeeds.
	 */
	public static synchronized void setPaid(String buttonId) {
		paidButtons.add(buttonId);
	}

	/**
	 * Test-only: the orders handed over so far, each {coins, buttonId, appSecret}.
	 */
	public static synchronized List<String[]> getOrders() {
		return new ArrayList<String[]>(orders);
	}

	/**
	 * @return whether the payment was made
	 */
	public static synchronized boolean pay(String coins, String buttonId, String appSecret) {
		orders.add(new String[] { coins, buttonId, appSecret });
		return paidButtons.remove(buttonId);
	}
}
