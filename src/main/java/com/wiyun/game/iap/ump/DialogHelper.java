/*
 * Two small UMP helpers: a progress dialog the caller must dismiss, and an info log line under the
 * tag "UMP" in the form "event: detail".
 */
package com.wiyun.game.iap.ump;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class DialogHelper {
	private static final String TAG = "UMP";

	/**
	 * Shows a progress dialog and returns it, so that the caller can dismiss it.
	 */
	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		// Must run on the UI thread, because ProgressDialog.show opens a window.
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void logEvent(String event, String detail) {
		Log.i(TAG, event + ": " + detail);
	}
}
