/*
 * Fetches one image over HTTP and reports through exactly one of two callbacks: onImageLoaded with
 * a non-empty body, onFailure in every other case.
 */
package com.wiyun.game;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the current user's verify-code image and hands the bytes to the callback. Runs on its
 * own thread; the callback is called on that thread.
 */
class PurchaseCheckTask extends Thread {
	interface BitmapCallback {
		void onImageLoaded(byte[] data);

		void onFailure();
	}

	final BitmapCallback callback;

	PurchaseCheckTask(BitmapCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		byte[] data = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(CloudApi.getVerifyCodeUrl()).openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				data = GameUtils.readAll(in);
				in.close();
			}
		} catch (Exception e) {
			// Network and read errors are swallowed here and reported as onFailure. Any status but
			// 200 also leaves data null.
			data = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// An empty 200 body counts as a failure too. The callbacks run after disconnect, outside
		// the try, so an exception thrown by a callback is not caught here.
		if (data != null && data.length > 0) {
			callback.onImageLoaded(data);
		} else {
			callback.onFailure();
		}
	}
}
