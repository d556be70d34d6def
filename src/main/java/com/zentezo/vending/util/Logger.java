/*
 * Maps the numeric level onto android.util.Log; a null throwable logs just the message.
 */
package com.zentezo.vending.util;

import android.util.Log;

/**
 * Logging of the billing library; level 0 is debug, 1 warning, 2 error.
 */
public class Logger {

	public static void log(int level, String tag, String msg) {
		log(level, tag, msg, null);
	}

	public static void log(int level, String tag, String msg, Throwable t) {
		// Any level other than 0 or 1, negative or above 2 included, logs as an error.
		switch (level) {
		case 0:
			Log.d(tag, msg, t);
			break;
		case 1:
			Log.w(tag, msg, t);
			break;
		default:
			Log.e(tag, msg, t);
			break;
		}
	}
}
