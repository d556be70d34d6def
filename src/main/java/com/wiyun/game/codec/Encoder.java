/*
 * Base64-encodes bytes with NO_WRAP: for example, the bytes 1, 2, 3 give "AQID" with no trailing
 * newline.
 */
package com.wiyun.game.codec;

import android.util.Base64;

public class Encoder {
	/**
	 * Base64 on one line.
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
