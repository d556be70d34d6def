/*
 * Hosts a web charge page in a WebView and turns the page's JavaScript calls into native purchase
 * actions. onCreate runs initialize and then setupViews. onPostCreate loads the page and, when an
 * item alias was given, starts a 5-second poll: the handler asks CloudApi for transactions and the
 * reply arrives as event 94. The order is marked paid either when the page calls "/purchase" or
 * when a polled purchase list holds a non-restore entry with the same alias. Other page calls go
 * to CloudApi.sendRequest, and their replies come back as event 96 and are passed to the page's
 * wigame_response. onDestroy posts the order to WiGame's handler as message 1011 if paid or 10111
 * if not, unless no alias was given.
 */
package com.wiyun.game;

import android.Manifest.permission;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.model.data.Purchase2;
import com.wiyun.game.iap.cmcc.SimNetworkUtils;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChargeBuy extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory, CloudEventListener {
	private ViewGroup mainPanel;
	private View progressPanel;
	private WebView webView;

	private Handler handler;
	/**
	 * Appended to the page URL as item_extra only when it is non-empty.
	 */
	private String itemExtra;
	/**
	 * Set first in onDestroy; once true, ajax calls and event 96 replies are ignored and the poll
	 * is not re-armed.
	 */
	private boolean destroyed;
	/**
	 * One map shared by every parseParams call, so a caller must read its values before the next
	 * parse replaces them.
	 */
	private Map<String, String> params;
	/**
	 * Holds ids of requests sent with notify "true"; the progress panel is hidden only while this
	 * map is empty.
	 */
	private Map<String, String> pendingRequests;
	/**
	 * True when the alias extra is empty; then "/purchase" is ignored, no poll runs and no result
	 * message is sent on destroy.
	 */
	boolean noAlias;
	/**
	 * When true, a match found by polling also finishes the activity; a "/purchase" call finishes
	 * it regardless.
	 */
	boolean closeOnPaid;
	boolean paid;
	/**
	 * Starts with E_CANCELLED so leaving without payment reports a cancel; it becomes E_OK once
	 * payment is seen.
	 */
	Purchase2 order;
	TextView extraText;

	/**
	 * Clears and refills the shared map, so the returned map is params itself. Only pieces with
	 * exactly one '=' are kept and values stay undecoded: "a=1&b&c=x=y" yields just a→1.
	 */
	private Map<String, String> parseParams(final String query) {
		params.clear();
		final String[] kvs = query.split("&");
		for (String kv : kvs) {
			final String[] kvPair = kv.split("=");
			if (kvPair.length == 2) {
				params.put(kvPair[0], kvPair[1]);
			}
		}
		return params;
	}

	/**
	 * Posted through runOnUiThread because callers include JavaScript-interface and cloud-event
	 * callbacks that may run off the UI thread.
	 */
	final void showProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressPanel.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressPanel.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void onPageLoaded() {

	}

	final void onPageLoading() {

	}

	/**
	 * Must run before setupViews and onPostCreate, which use the handler, maps and order it
	 * creates.
	 */
	private void initialize() {
		params = new HashMap<String, String>();
		pendingRequests = new HashMap<String, String>();
		// polls the server for the purchase list until the payment is confirmed
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The reply arrives as event 94, and onCloudEvent schedules the next message
					// 5000 ms later while the order is still unpaid.
					CloudApi.queryTransactions(null);
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
		CloudEventDispatcher.getInstance().addListener(this);
		final Intent intent = getIntent();
		order = new Purchase2();
		order.setItemAlias(intent.getStringExtra("alias"));
		order.setQuantity(intent.getIntExtra("quantity", 1));
		order.setDlcId(intent.getStringExtra("dlc_id"));
		order.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);

		noAlias = TextUtils.isEmpty(order.getItemAlias());
		itemExtra = intent.getStringExtra("item_extra");
		final CookieManager cm = CookieManager.getInstance();
		// These cookies are sent with the charge page's requests; onDestroy later resets only the
		// nopadding one.
		cm.setCookie("http://gamesdk.example", "wigame_config_apiserver=/wiapi;domain=gamesdk.example");
		cm.setCookie("http://gamesdk.example", "wigame_config_platform=android;domain=gamesdk.example");
		cm.setCookie("http://gamesdk.example", "wigame_config_system=android 1.5;domain=gamesdk.example");
		cm.setCookie("http://gamesdk.example", "wigame_config_shell=wigame_android;domain=gamesdk.example");
		cm.setCookie("http://gamesdk.example", "wigame_config_nopadding=true;domain=gamesdk.example");
		cm.setCookie("http://gamesdk.example", String.format("wigame_config_channel=%s;domain=gamesdk.example", WiGame.getChannel()));
		// Sends 2 when the screen density is at least DENSITY_XHIGH (320) and 1 otherwise, e.g.
		// 240 gives 1.
		cm.setCookie("http://gamesdk.example", String.format("wigame_config_highdpi=%d;domain=gamesdk.example", WiGame.getScreenDpi() >= DisplayMetrics.DENSITY_XHIGH ? 2 : 1));
		cm.setCookie("http://gamesdk.example", String.format("wigame_config_dpi=%d;domain=gamesdk.example", WiGame.getScreenDpi()));
		cm.setCookie("http://gamesdk.example", String.format("wigame_config_location=%f,%f;domain=%s", WiGame.getLatitude(),
				WiGame.getLongitude(), "gamesdk.example"));
		cm.setCookie("http://gamesdk.example", String.format("wigame_config_model=%s;domain=%s", WiGame.getDeviceModel(), "gamesdk.example"));
		cm.setCookie("http://gamesdk.example", String.format("wigame_config_sdk_version=%s;domain=%s", "3.4.1", "gamesdk.example"));
		ajax(null, null, null, null);
		IntentFilter smsFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// Both receivers registered here are unregistered unconditionally in onDestroy.
		registerReceiver(smsReceiver, smsFilter);

		IntentFilter paymentFilter = new IntentFilter("com.wiyun.game.MM_CHECK_PAYMENT_FAILED");
		paymentFilter.addAction("com.wiyun.game.ACTION_MM_CHECK_PAYMENT_OK");
		paymentFilter.addAction("com.wiyun.game.MM_RECHECK_PAYMENT_FAILED");
		paymentFilter.addAction("com.wiyun.game.ALIPAY_OK");
		paymentFilter.addAction("com.wiyun.game.ALIPAY_FAILED");
		paymentFilter.addAction("com.wiyun.game.UMP_OK");
		paymentFilter.addAction("com.wiyun.game.UMP_FAILED");
		registerReceiver(paymentReceiver, paymentFilter);
	}

	private void setupViews() {
		progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
		mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
		extraText = findViewById(ResourceHelper.getId("wy_tv_extra"));
		TextView tv = findViewById(ResourceHelper.getId("wy_tv_title"));
		tv.setText(ResourceHelper.getString("wy_title_charge"));

		final TextSwitcher switcher = findViewById(ResourceHelper.getId("wy_text_switcher"));
		switcher.setFactory(this);
		switcher.setCurrentText(String.format(ResourceHelper.getString("wy_hint_charge"), WiGame.getMyName()));

		Button btn = findViewById(ResourceHelper.getId("wy_b_close"));
		btn.setOnClickListener(this);
		btn = findViewById(ResourceHelper.getId("wy_b_back"));
		btn.setOnClickListener(this);

		webView = findViewById(ResourceHelper.getId("wy_webview"));
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setMapTrackballToArrowKeys(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) {
			try { // looked up by reflection so the code also builds against older SDKs
				Method method = settings.getClass().getMethod("setDomStorageEnabled", Boolean.TYPE);
				if (method != null) {
					method.invoke(settings, true);
				}
			} catch (Throwable e) {
			}
		}
		webView.setWebViewClient(new WebClient());
		webView.setWebChromeClient(new ChromeClient());
		// Exposes this activity to the page as window.wigame; on newer platforms only methods
		// marked @JavascriptInterface are callable.
		webView.addJavascriptInterface(this, "wigame");
		// Requests focus on touch down and up so fields in the page can take input; returning
		// false lets the WebView still handle the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	private void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * The keyboard is hidden before finishing so it does not linger over the previous screen.
	 */
	private void dismiss() {
		hideKeyboard();
		finish();
	}

	// called from the page's JavaScript through the "wigame" interface
	@JavascriptInterface
	public void ajax(String url, String methodStr, String paramStr, String requestId) {
		// Forwards with notify "false", so requests made through this form are never tracked in
		// pendingRequests.
		if (url != null) {
			ajax(url, methodStr, paramStr, requestId, "false");
		}
	}

	@JavascriptInterface
	public void ajax(final String url, final String methodStr, final String paramStr, final String requestId, final String notify) {
		if (destroyed || url == null) {
			return;
		}
		// The toast appears only the first time paid flips to true. The transaction_id parameter
		// is URL-decoded and stored as UTF-8 bytes in the receipt, and onDestroy then reports the
		// order as paid.
		if ("/purchase".equals(url)) {
			if (noAlias) {
				return;
			}
			if (!paid) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChargeBuy.this, ResourceHelper.getString("wy_toast_payment_success"), Toast.LENGTH_SHORT).show();
					}
				});
			}
			paid = true;
			parseParams(paramStr);
			String transaction = URLDecoder.decode(params.get("transaction_id"));
			order.setReceipt(SimNetworkUtils.getUtf8Bytes(transaction));
			order.setErrorCode(WiGame.IAPErrorCode.E_OK);
			finish();
		} else if ("/showinfo".equals(url)) {
			parseParams(paramStr);
			final String msg = GameUtils.decode(params.get("msg"));
			runOnUiThread(new MessageTask(msg, false));
		} else if ("/showerror".equals(url)) {
			parseParams(paramStr);
			final String msg = GameUtils.decode(params.get("msg"));
			runOnUiThread(new MessageTask(msg, false));
		} else if ("/requireauth".equals(url)) {
			parseParams(paramStr);
			String authUrl = GameUtils.decode(params.remove("ra_url"));
			if (!TextUtils.isEmpty(authUrl)) {
				webView.loadUrl(authUrl);
			}
		} else if ("/sendsms".equals(url)) {
			parseParams(paramStr);
			if (checkCallingOrSelfPermission(permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// Opens the SMS composer addressed to phone_number, with the template as its body when
			// one is given.
			final Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("smsto:" + params.get("phone_number")));
			String template = params.get("template");
			if (!TextUtils.isEmpty(template)) {
				intent.putExtra("sms_body", template);
			}

			// A failure to start the composer is swallowed so the page call simply has no effect.
			try {
				startActivity(intent);
			} catch (Exception e) {}
		} else if ("/mopay".equals(url)) {
			// Each payment channel forwards its own parameter keys from the page to the matching
			// WiGame starter; "/alipay" URL-decodes subject, body and notify_url first.
			parseParams(paramStr);
			WiGame.startMoPay(params.get("wicoins"), params.get("button_id"), params.get("app_sec"));
		} else if("/mmiap".equals(url)){
			parseParams(paramStr);
			WiGame.startMMIAP(this, params.get("order_id"), params.get("paycode"));
		} else if("/alipay".equals(url)){
			parseParams(paramStr);
			WiGame.startAlipay(this, params.get("order_id"), URLDecoder.decode(params.get("subject")), 
					URLDecoder.decode(params.get("body")), params.get("total_fee"), 
					URLDecoder.decode(params.get("notify_url")));
		} else if("/ump".equals(url)){
			parseParams(paramStr);
			WiGame.startUMP(params.get("order_id"), params.get("goods_id"), params.get("total_fee"));
		} else {
			// Builds a flat name/value list for CloudApi. An "https" key sets the transport flag
			// instead of being sent, and a key without a value sends an empty string. For example,
			// "https=true&q=a%20b&x" gives https true and toks q, decode("a%20b"), x, "".
			String[] pairs = paramStr.split("&");
			final List<String> toks = new ArrayList<String>();
			boolean https = false;
			if (toks != null) {
				for (String pair : pairs) {
					String[] kv = pair.split("=");
					if ("https".equalsIgnoreCase(kv[0])) {
						if (kv.length > 1) {
							https = Boolean.parseBoolean(kv[1]);
						}
					} else {
						toks.add(kv[0]);
						if (kv.length == 1) {
							toks.add("");
						} else {
							toks.add(GameUtils.decode(kv[1]));
						}
					}
				}
			}
			CloudApi.sendRequest(url, methodStr.toUpperCase(), requestId, https, toks.toArray(new String[toks.size()]));
			// Only notify "true" requests are tracked; event 96 removes the id by tag and hides
			// progress once none remain.
			if ("true".equals(notify)) {
				pendingRequests.put(requestId, requestId);
			}
		}
	}

	@Override
	public View makeView() {
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
		tv.setTextColor(ResourceHelper.getColor("wy_notice_bar_text_color"));
		return tv;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == ResourceHelper.getId("wy_b_close")) {
			dismiss();
		} else if (viewId == ResourceHelper.getId("wy_b_back")) {
			// The back button only steps through WebView history and does nothing when there is
			// none.
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
	}

	@Override
	public void onCloudEvent(CloudEvent event) {
		switch (event.type) {
		case 94: // purchase list received
			// Skips restore entries and takes the first entry whose alias matches the order,
			// copying its receipt.
			if (!event.failed && !paid) {
				@SuppressWarnings("unchecked")
				List<Purchase2> list = (List<Purchase2>) event.data;
				for (Purchase2 p : list) {
					if (p.isRestore()) {
						continue;
					}
					if (TextUtils.equals(p.getItemAlias(), order.getItemAlias())) {
						paid = true;
						order.setReceipt(p.getReceipt());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChargeBuy.this, ResourceHelper.getString("wy_toast_payment_success"), Toast.LENGTH_SHORT).show();
							}
						});
						if (closeOnPaid) {
							finish();
						}
						break;
					}
				}
			}
			// The poll is re-armed even when the event failed, so a network error keeps polling
			// every 5000 ms until paid or destroyed.
			if (!destroyed && !paid) {
				handler.sendEmptyMessageDelayed(1, 5000);
			}
			break;
		case 96: // response to a request sent from the page
			if (!destroyed) {
				// Builds javascript:wigame_response('tag',status,payload). A successful body
				// starting with { or [ is inlined raw, for example tag r1, status 200, body
				// {"ok":1} gives wigame_response('r1',200,{"ok":1}). Any other body is decoded,
				// its single quotes are escaped and it is quoted, so it's becomes 'it\'s'.
				final StringBuffer buffer = new StringBuffer();
				buffer.append("javascript:wigame_response(").append('\'').append((String) event.tag).append("',").append(event.statusCode)
						.append(',');
				String s = (String) event.data;
				if (!event.failed && (s.startsWith("{") || s.startsWith("["))) {
					buffer.append((String) event.data);
				} else {
					String oneLineMsg = GameUtils.decode((String) event.data).replace("'", "\\'");
					buffer.append('\'').append(oneLineMsg).append('\'');
				}
				buffer.append(")");
				// Status 300 or above also shows the body as a native message, in addition to
				// passing it to the page.
				if (event.statusCode >= 300) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GameUtils.showMessage(ChargeBuy.this, (String) event.data, false);
						}
					});
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(buffer.toString());
					}
				});
				pendingRequests.remove(event.tag);
				if (pendingRequests.isEmpty()) {
					hideProgress();
				}
			}
			break;
		}
	}

	/**
	 * Both receivers hold this activity and are registered in initialize.
	 */
	private BroadcastReceiver smsReceiver = new SmsReceiver(this);
		
	private BroadcastReceiver paymentReceiver = new PaymentReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getLayout("wy_activity_chargebuy"));
		initialize();
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected treats as reload.
		menu.add(0, 0, 0, "Reload");
		return true;
	}

	@Override
	protected void onDestroy() {
		// Set before anything else so JavaScript calls and cloud events arriving during teardown
		// are ignored.
		destroyed = true;
		unregisterReceiver(smsReceiver);
		unregisterReceiver(paymentReceiver);
		if (!noAlias) {
			if (paid) {
				order.setErrorCode(WiGame.IAPErrorCode.E_OK);
				Message msg = WiGame.getHandler().obtainMessage(1011, order);
				WiGame.getHandler().sendMessage(msg);
			} else {
				Message msg = WiGame.getHandler().obtainMessage(10111, order);
				WiGame.getHandler().sendMessage(msg);
			}
		}
		// The listener is removed so no later cloud events reach this finished activity.
		CloudEventDispatcher.getInstance().removeListener(this);
		final CookieManager cm = CookieManager.getInstance();
		cm.setCookie("http://gamesdk.example", "wigame_config_nopadding=false;domain=gamesdk.example");
		// The WebView is stopped, stripped of its clients and detached before destroy so no
		// callbacks reach the destroyed views.
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		mainPanel.removeView(webView);
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * Set on an unrepeated back key-down. onKeyUp navigates only when it is set, so a held key or
	 * a key-up whose key-down went elsewhere does nothing.
	 */
	private boolean backPressed;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backPressed = true;
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		final boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
			backPressed = false;
			// Back steps through page history first and finishes the activity only when there is
			// no page left to return to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case 0:
			webView.reload();
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Progress is shown before the first load; WebClient.onPageFinished hides it.
		showProgress();
		onPageLoading();
		if (noAlias) {
			webView.loadUrl("http://" + CloudApi.getHost() + CloudApi.getBasePath() + "charges");
		} else {
			if (TextUtils.isEmpty(itemExtra)) {
				// With alias "gem", quantity 3 and no extra, this loads the host's base path plus
				// "charges?item_alias=gem&item_count=3".
				webView.loadUrl(String.format("http://" + CloudApi.getHost() + CloudApi.getBasePath() + "charges?item_alias=%s&item_count=%d", order.getItemAlias(),
						order.getQuantity()));
			} else {
				webView.loadUrl(String.format("http://" + CloudApi.getHost() + CloudApi.getBasePath() + "charges?item_alias=%s&item_count=%d&item_extra=%s", order.getItemAlias(),
						order.getQuantity(), itemExtra));
			}
		}
		if (!noAlias) {
			// Starts the first poll; each event 94 reply then schedules the next one.
			handler.sendEmptyMessageDelayed(1, 5000);
		}
	}

	/**
	 * Shows progress on every page start and hides it on finish only when no tracked requests are
	 * pending.
	 */
	private final class WebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (pendingRequests.isEmpty()) {
				hideProgress();
			}
			onPageLoaded();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgress();
			onPageLoading();
		}
	}

	/**
	 * Wraps GameUtils.showMessage so the ajax branches can post it to the UI thread.
	 */
	private final class MessageTask implements Runnable {
		private String message;
		private boolean failed;

		public MessageTask(final String msg, boolean failed) {
			super();
			this.message = msg;
			this.failed = failed;
		}

		@Override
		public void run() {
			GameUtils.showMessage(ChargeBuy.this, message, failed);
		}
	}

	/**
	 * When the page calls window.close(), the order is set back to E_CANCELLED and the activity is
	 * dismissed. If it was already paid, onDestroy sets E_OK again before reporting.
	 */
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onCloseWindow(WebView view) {
			super.onCloseWindow(view);
			order.setErrorCode(WiGame.IAPErrorCode.E_CANCELLED);
			ChargeBuy.this.dismiss();
		}
	}
}
