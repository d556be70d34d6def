/*
 * uriFor builds the address of a cache file, and openFile maps it back, keeping only the last path
 * segment in both directions. The provider has no table, so the query and write methods do
 * nothing.
 */
package com.wiyun.game.iap.ump;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the system installer read the plug-in package that PayInstaller copies into the private
 * cache folder: content://&lt;package&gt;.umpplugin/&lt;file name&gt;, read-only, for the one
 * intent that is granted it. Only files directly in the cache folder are served.
 */
public class PluginProvider extends ContentProvider {
	static Uri uriFor(String packageName, String cachePath) {
		return Uri.parse("content://" + packageName + ".umpplugin/" + new File(cachePath).getName());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// For example, the paths /a/plugin.apk and /plugin.apk both open cache/plugin.apk.
		File f = new File(getContext().getCacheDir(), new File(uri.getPath()).getName());
		// The requested mode is ignored, and a missing file throws FileNotFoundException.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI is typed as an Android package, so the installer treats the content as an APK.
		return "application/vnd.android.package-archive";
	}

	@Override
	public boolean onCreate() {
		// There is nothing to prepare, and true reports a successful start.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
