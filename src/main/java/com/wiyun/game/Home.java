/*
 * Hosts the server's mobile pages. onCreate applies WiGame's orientation and full-screen settings,
 * builds a JavaScript-enabled WebView that keeps navigation inside itself, starts listening for
 * RELOAD broadcasts, and loads the path under /m/ on CloudApi's host. The receiver is registered
 * from onCreate until onDestroy, so reloads reach the page only while the activity exists.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web UI: a WebView on the server's page at the "path" extra. A com.wiyun.game.RELOAD
 * broadcast reloads the page, or loads its "url" extra when it has one.
 */
public class Home extends Activity {
	WebView webView;

	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("url");
			if (TextUtils.isEmpty(url)) {
				webView.reload();
			} else {
				webView.loadUrl(url);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(WiGame.orientation);
		// requestWindowFeature must come before setContentView, which throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (WiGame.fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps tapped links inside this WebView instead of handing them to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		registerReceiver(reloadReceiver, new IntentFilter("com.wiyun.game.RELOAD"));

		String path = getIntent().getStringExtra("path");
		// With no path the root of /m/ is loaded.
		webView.loadUrl("http://" + CloudApi.getHost() + "/m/" + (path == null ? "" : path));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(reloadReceiver);
		webView.destroy();
		super.onDestroy();
	}
}
