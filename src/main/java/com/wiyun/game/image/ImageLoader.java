package com.wiyun.game.image;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.wiyun.game.WiGame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
			if (!loading.add(key)) {
				return;
			}
		}
		new Thread() {
			@Override
			public void run() {
				boolean saved;
				try {
					saved = save(url, getCacheFile(key));
				} finally {
					synchronized (loading) {
						loading.remove(key);
					}
				}
				if (saved && notify) {
					// Receivers run on the main thread.
					final Context ctx = WiGame.getContext();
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

	/**
	 * Writes a 200 reply's body to a temporary file first, so a half-written image is never
	 * found in the cache.
	 */
	private static boolean save(String url, File file) {
		HttpURLConnection conn = null;
		File tmp = new File(file.getPath() + ".tmp");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			// Also a url that is not http(s).
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
