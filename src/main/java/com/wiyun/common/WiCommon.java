/*
 * Tells whether WiGame reports a location, taken as both coordinates being nonzero.
 */
package com.wiyun.common;

import com.wiyun.game.WiGame;

public class WiCommon {
	/**
	 * Whether the device location is known; WiGame reports 0 for both coordinates when it is not.
	 */
	public static boolean hasLocation() {
		return WiGame.getLatitude() != 0 && WiGame.getLongitude() != 0;
	}
}
