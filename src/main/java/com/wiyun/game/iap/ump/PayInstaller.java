/*
 * Makes sure the payment plugin APK is installed and current before UMPPayment submits a request.
 * checkPlugin first copies the bundled APK asset to cache/temp.apk. If the plugin is missing, it
 * starts a worker whose message reaches InstallHandler, which shows the install prompt. If the
 * plugin is installed, it compares version codes and prompts a reinstall when the bundled copy is
 * newer. Either prompt button finishes the payment activity.
 */
package com.wiyun.game.iap.ump;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.wiyun.game.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PayInstaller {
	/**
	 * Shown only on the first-install path, and cleared by dismissProgress when the worker's
	 * message arrives.
	 */
	private ProgressDialog progressDialog = null;
	UMPPayment payActivity = null;
	/**
	 * Written on every step of isPluginInstalled's scan; it holds the plugin's PackageInfo only
	 * after that method returned true.
	 */
	PackageInfo installedPackage = null;
	/**
	 * Bound to the looper of the thread that builds this object; UMPPayment builds it in
	 * onPostCreate, so the prompt runs on the main thread.
	 */
	private Handler handler = new InstallHandler(this);

	public PayInstaller(UMPPayment context) {
		payActivity = context;
	}

	/**
	 * Reads the APK's manifest without installing it; the result is null when the file can't be
	 * parsed.
	 */
	public static PackageInfo parseApkInfo(Context context, String archiveFilePath) {
		return context.getPackageManager().getPackageArchiveInfo(archiveFilePath,
				PackageManager.GET_META_DATA);
	}

	/**
	 * Shows installation prompt dialog.
	 *
	 * @param update if update package or not.
	 */
	public void showInstallPrompt(boolean update, final String cachePath) {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(payActivity);
		if (update) {
			tDialog.setTitle(ResourceHelper.getString("wy_ump_confirm_reinstall_hint"));
			tDialog.setMessage(ResourceHelper.getString("wy_ump_confirm_reinstall"));
		} else {
			tDialog.setTitle(ResourceHelper.getString("wy_ump_confirm_install_hint"));
			tDialog.setMessage(ResourceHelper.getString("wy_ump_confirm_install"));
		}
		tDialog.setIcon(android.R.drawable.ic_dialog_info);
		tDialog.setPositiveButton(ResourceHelper.getString("wy_button_ok"), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.logEvent("777", cachePath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// the installer reads the private cache file through PluginProvider's read grant
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(PluginProvider.uriFor(payActivity.getPackageName(), cachePath),
						"application/vnd.android.package-archive");
				payActivity.startActivity(intent);
				// The activity closes once the installer starts; PaymentSession's package receiver
				// launches payment again after the package is added.
				payActivity.finish();
			}
		});
		tDialog.setNegativeButton(ResourceHelper.getString("wy_button_cancel"), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				payActivity.finish();
			}
		});
		tDialog.show();
	}

	public boolean checkPlugin() {
		boolean pluginInstalled = isPluginInstalled();
		File cacheDir = payActivity.getCacheDir();
		// The name is fixed, so every check overwrites the last copy; the copy runs even when the
		// plugin is installed because the version comparison below reads it.
		final String cachePathFile = cacheDir.getAbsolutePath() + "/temp.apk";
		copyAsset(payActivity, "huafubao.apk", cachePathFile);
		if (!pluginInstalled) {
			progressDialog = DialogHelper.showProgress(payActivity, null, "正在检测安全支付服务版本", false, true);

			// The worker posts back through handler instead of touching dialogs off the main
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					parseApkInfo(payActivity, cachePathFile);
					String newApkdlUrl = null;
					// downloading a newer package is disabled
					if (false) {
						downloadUpdate(payActivity, newApkdlUrl, cachePathFile);
					}
					Message msg = new Message();
					msg.what = 2;
					msg.obj = cachePathFile;
					handler.sendMessage(msg);
				}
			}).start();
		}else{
			// Example: installed versionCode 3 with bundled 5 shows the reinstall prompt, while 5
			// against 5 shows nothing. Either way true is returned, so the caller still submits
			// the request.
			PackageInfo apkInfo = parseApkInfo(payActivity, cachePathFile);// Information in
																			// cacheFile
			if (installedPackage.versionCode < apkInfo.versionCode) {
				showInstallPrompt(true, cachePathFile);
			}
		}
		return pluginInstalled;
	}

	/**
	 * Copies file from asset to file system.
	 *
	 * @param context
	 * @param fileName the file under asset to copy
	 * @param pathFile destination file path
	 * @return successful or failed
	 */
	public boolean copyAsset(Context context, String fileName, String pathFile) {
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(fileName);
			File file = new File(pathFile);
			// Does nothing when the file exists; FileOutputStream then truncates it, so an older
			// copy is fully replaced.
			file.createNewFile();
			// Closes both the asset stream and the output stream, even when a read or write
			// throws.
			try (is; FileOutputStream fos = new FileOutputStream(file)) {
				byte[] temp = new byte[1024];
				int i = 0;
				while ((i = is.read(temp)) > 0) {
					fos.write(temp, 0, i);
				}
			}
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isPluginInstalled() {
		PackageManager manager = payActivity.getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		for (int i = 0; i < pkgList.size(); i++) {
			installedPackage = pkgList.get(i);
			if (installedPackage.packageName.equalsIgnoreCase("com.umpay.huafubao")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads optional update.
	 *
	 * @param context
	 * @param newApkdlUrl download url
	 * @param pathFile file path to save
	 * @return successful or not
	 */
	public boolean downloadUpdate(Context context, String newApkdlUrl, String pathFile) {
		boolean bRet = false;
		try {
			ApkDownloader downloader = new ApkDownloader(payActivity);
			bRet = downloader.download(context, newApkdlUrl, pathFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bRet;
	}

	void dismissProgress() {
		try {
			// The null check makes repeat calls harmless, and clearing the field lets a later
			// check show a fresh dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
