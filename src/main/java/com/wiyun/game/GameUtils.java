/*
 * Shared helpers: UTF-8 text and file I/O, MD5 digests, a reversible xor encoding, enabling views,
 * and the image cache. An image is found by its buildKey key, first in a memory map owned by the
 * caller, then in ImageLoader's disk-cache file, and only then downloaded by one shared
 * ImageLoader. The caller learns of a finished download through a broadcast and calls loadBitmap
 * or loadPortrait again. The intent builders prepare requests for picking, cropping and taking
 * photos.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.wiyun.game.codec.Encoder;
import com.wiyun.game.iap.cmcc.SimNetworkUtils;
import com.wiyun.game.image.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class GameUtils {
	/**
	 * Shared by every loadBitmap and loadPortrait call in the process.
	 */
	private static final ImageLoader imageLoader = new ImageLoader(true);

	/**
	 * URL-decodes s as UTF-8. Null stays null; text that is not valid URL encoding comes back
	 * as it is.
	 */
	public static String decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Reversible encoding of text: its UTF-8 bytes xored with the MD5 of salt and key, repeated,
	 * then Base64. decode(salt, encoded, key) gives the text back.
	 */
	public static String encode(String salt, String text, String key) {
		return Encoder.encode(mask(SimNetworkUtils.getUtf8Bytes(text), salt, key));
	}

	public static String decode(String salt, String text, String key) {
		// Expects NO_WRAP Base64 input; after unmasking, the bytes are read back as UTF-8 text.
		return SimNetworkUtils.bytesToString(mask(Base64.decode(text, Base64.NO_WRAP), salt, key));
	}

	private static byte[] mask(byte[] data, String salt, String key) {
		// Example: salt "a" and key "b" give the 16 bytes of MD5("ab"), so data byte 17 is xored
		// with key byte 0 again. A null salt or key counts as empty.
		byte[] k = digest((salt == null ? "" : salt) + (key == null ? "" : key));
		for (int i = 0; i < data.length; i++) {
			// Xors in place, changing the caller's array; applying the same mask twice restores
			// it, which is why decode reuses mask.
			data[i] ^= k[i % k.length];
		}
		return data;
	}

	/**
	 * Writes text as UTF-8, replacing the file.
	 */
	public static void writeFile(File f, String text) throws IOException {
		// FileOutputStream truncates an existing file, and the finally closes it even when the
		// write fails.
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(SimNetworkUtils.getUtf8Bytes(text));
		} finally {
			out.close();
		}
	}

	public static byte[] readFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Copies in 4 KB chunks until read reports -1; an empty stream gives an empty array.
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/**
	 * MD5 of the UTF-8 bytes of s.
	 */
	public static byte[] digest(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(SimNetworkUtils.getUtf8Bytes(s));
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked, so callers need no throws clause; every Java platform provides
			// MD5.
			throw new RuntimeException(e);
		}
	}

	public static boolean isValidEmail(CharSequence s) {
		// Null or empty text fails before the pattern runs.
		return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	/**
	 * A toast; a failure stays a little longer.
	 */
	public static void showMessage(Activity activity, String message, boolean failed) {
		Toast.makeText(activity, message, failed ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Disables every view inside the group, at any depth, while a request is running.
	 */
	public static void disableViews(ViewGroup group) {
		setEnabled(group, false);
	}

	public static void enableViews(ViewGroup group) {
		setEnabled(group, true);
	}

	private static void setEnabled(ViewGroup group, boolean enabled) {
		for (int i = 0, n = group.getChildCount(); i < n; i++) {
			View v = group.getChildAt(i);
			// The group passed in is left as it is; only its descendants change.
			v.setEnabled(enabled);
			if (v instanceof ViewGroup) {
				setEnabled((ViewGroup) v, enabled);
			}
		}
	}

	/**
	 * The image cache key of an id (a user id or an image url): the prefix and the hex MD5 of the
	 * id, so it is also a valid file name.
	 */
	public static String buildKey(String prefix, String id) {
		StringBuilder sb = new StringBuilder(prefix);
		for (byte b : digest(id == null ? "" : id)) {
			// Each byte is masked to 0..255 and printed as two lowercase hex digits, so the key is
			// the prefix plus 32 characters. A null id is treated as empty text.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The image of buildKey(prefix, id): from the memory cache (may be null), else from the disk
	 * cache (and then kept in the memory cache), else null after starting its download from url
	 * unless cacheOnly. The IMAGE_DOWNLOADED broadcast tells when it can be loaded again.
	 */
	public static Bitmap loadBitmap(Map<String, Bitmap> cache, boolean cacheOnly, String prefix, String id,
			String url) {
		return loadCached(cache, cacheOnly, buildKey(prefix, id), url);
	}

	/**
	 * Like loadBitmap for a key from buildKey, but a portrait that is not there yet is the
	 * default male or female one, which is not put in the cache.
	 */
	public static Bitmap loadPortrait(Map<String, Bitmap> cache, boolean cacheOnly, String key, String url,
			boolean female) {
		Bitmap b = loadCached(cache, cacheOnly, key, url);
		if (b == null) {
			// The default portrait is decoded anew on every call until the real one is on disk.
			b = decodeResource(WiGame.getContext(),
					ResourceHelper.getDrawableId(female ? "wy_portrait_female_1" : "wy_portrait_male_1"));
		}
		return b;
	}

	private static Bitmap loadCached(Map<String, Bitmap> cache, boolean cacheOnly, String key, String url) {
		Bitmap b = cache == null ? null : cache.get(key);
		// A recycled bitmap in the map is skipped, reloaded from disk and put back in the map.
		if (b != null && !b.isRecycled()) {
			return b;
		}
		File f = ImageLoader.getCacheFile(key);
		if (f.exists()) {
			// A file that does not decode falls through to the download step.
			b = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (b != null) {
				if (cache != null) {
					cache.put(key, b);
				}
				return b;
			}
		}
		// With cacheOnly or an empty url, this returns null without downloading.
		if (!cacheOnly && !TextUtils.isEmpty(url)) {
			imageLoader.download(key, url);
		}
		return null;
	}

	public static Bitmap scaleBitmap(Bitmap b, int width, int height) {
		// filter true smooths the scaled result; the source bitmap is left as it is.
		return Bitmap.createScaledBitmap(b, width, height, true);
	}

	/**
	 * PNG bytes of the bitmap, or null when there is none or it cannot be compressed.
	 */
	public static byte[] bitmapToBytes(Bitmap b) {
		if (b == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		return b.compress(Bitmap.CompressFormat.PNG, 100, bos) ? bos.toByteArray() : null;
	}

	/**
	 * Base64 of the PNG bytes, or null for no bitmap.
	 */
	public static String encodeBitmap(Bitmap b) {
		byte[] bytes = bitmapToBytes(b);
		return bytes == null ? null : Encoder.encode(bytes);
	}

	public static Bitmap decodeResource(Context ctx, int id) {
		return BitmapFactory.decodeResource(ctx.getResources(), id);
	}

	/**
	 * With no uri, picks an image from the gallery; else crops the image at uri. Either way the
	 * cropped outputX x outputY bitmap comes back in the "data" extra.
	 */
	public static Intent createCropIntent(int outputX, int outputY, int aspectX, int aspectY, Uri uri) {
		Intent intent;
		if (uri == null) {
			// GET_CONTENT with crop extras asks the picking app to crop; whether it honours them
			// is up to that app.
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
		}
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		// return-data asks for the bitmap in the result intent rather than in a file.
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Takes a photo into the file at uri.
	 */
	public static Intent createCameraIntent(Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the photo to uri, and the result intent carries no
		// bitmap.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}
}
