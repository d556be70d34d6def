/*
 * Holds only an empty callback interface that declares no methods.
 */
package com.wiyun.game.iap.cmcc;

public class Utilities {

	/**
	 * Told when a loading finishes; SimNetworkUtils keeps a list of them.
	 */
	public interface LoadingCallback {
	}
}
