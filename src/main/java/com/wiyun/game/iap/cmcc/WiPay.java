/*
 * Holds only the Network enum of four connection kinds.
 */
package com.wiyun.game.iap.cmcc;

public class WiPay {

	/**
	 * The kind of connection the device is on, as SimNetworkUtils.getNetworkType reads it.
	 */
	public enum Network {
		NONE,
		WIFI,
		CMWAP,
		CMNET
	}
}
