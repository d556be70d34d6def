package com.zentezo.vending.core;

/**
 * State shared by the billing rounds.
 */
public class BillingState {
	/**
	 * The state of the pad signature; reset to 0 before each pad signing.
	 */
	public static volatile int signState = 0;
}
