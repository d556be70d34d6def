/*
 * Downloads a package synchronously: it opens the URL, copies the body in 8 KB chunks to a
 * temporary file, then moves that file into place. Exceptions are logged under ApkDownloader and
 * turned into false, never thrown.
 */
package com.wiyun.game.iap.ump;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the plug-in package. download blocks, so it is called from a background thread (as
 * PayInstaller does); it reports through its return value.
 */
public class ApkDownloader {
	private static final String TAG = "ApkDownloader";
	/**
	 * The context is not used.
	 */
	public ApkDownloader(Context context) {
	}

	/**
	 * Saves the body of url at path; true when the whole body was saved. The body is written
	 * next to path first, so a failed download leaves what was at path unchanged.
	 */
	public boolean download(Context ctx, String url, String path) {
		HttpURLConnection conn = null;
		File file = new File(path);
		File part = new File(path + ".part");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A non-200 status returns false before any file is created, and the finally still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the body, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				// These close even when a write fails, before the catch deletes the part file.
				out.close();
				in.close();
			}
			// The result is renameTo's: false when the part file cannot be moved onto path.
			return part.renameTo(file);
		} catch (Exception e) {
			Log.w(TAG, "download failed: " + url, e);
			part.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
