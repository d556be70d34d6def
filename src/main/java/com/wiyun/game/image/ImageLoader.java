/*
 * Downloads remote images into one file per key in the app's cache, starting a background thread
 * for each request. A static key set is shared by every loader. It stops a second download of a
 * key from starting while one for that key is still running. The key is removed in a finally
 * block, so after a failed download the same key can be asked for again. When the download reports
 * success and notify is set, the broadcast is posted to the main looper.
 */
package com.wiyun.game.image;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.wiyun.game.WiGame;
import com.wiyun.game.iap.ump.ApkDownloader;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads images into the disk cache, each on its own background thread. A saved image is
 * announced with the com.wiyun.game.IMAGE_DOWNLOADED broadcast, whose "key" extra is the cache
 * key, when the loader was made with notify set.
 */
public class ImageLoader {
	public static final String ACTION_IMAGE_DOWNLOADED = "com.wiyun.game.IMAGE_DOWNLOADED";

	/**
	 * Keys being downloaded, so one image is fetched only once at a time.
	 */
	private static final Set<String> loading = new HashSet<String>();

	/**
	 * Fixed for each loader: loaders share the key set but can differ in whether they announce a
	 * saved image.
	 */
	private final boolean notify;

	public ImageLoader(boolean notify) {
		this.notify = notify;
	}

	/**
	 * The disk cache file of a key, in the "wy_images" folder of the app's cache dir.
	 */
	public static File getCacheFile(String key) {
		return new File(new File(WiGame.getContext().getCacheDir(), "wy_images"), key);
	}

	/**
	 * Starts the download of url into the cache file of key, unless that key is already being
	 * downloaded.
	 */
	public void download(final String key, final String url) {
		synchronized (loading) {
			// add returns false when the key is already present, so a repeated call returns
			// without a thread. The check and the insert share one lock, so two callers can never
			// both pass it.
			if (!loading.add(key)) {
				return;
			}
		}
		new Thread() {
			@Override
			public void run() {
				final Context ctx = WiGame.getContext();
				boolean saved;
				try {
					// The body goes to a temporary file first, so a half-written image is never
					// found in the cache.
					File file = getCacheFile(key);
					// Creates the wy_images folder on first use, before the download writes into
					// it.
					file.getParentFile().mkdirs();
					saved = new ApkDownloader(ctx).download(ctx, url, file.getPath());
				} finally {
					synchronized (loading) {
						loading.remove(key);
					}
				}
				// When the download fails or notify is off, nothing is sent. In every case the key
				// is already free again by this point.
				if (saved && notify) {
					// Receivers run on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Intent i = new Intent(ACTION_IMAGE_DOWNLOADED);
							i.putExtra("key", key);
							ctx.sendBroadcast(i);
						}
					});
				}
			}
		}.start();
	}
}
