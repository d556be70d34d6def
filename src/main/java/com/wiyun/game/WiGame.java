/*
 * Holds the static state shared by the SDK's screens. init stores the application context,
 * registers the lifecycle callbacks and the event interceptor, and asks for the game config; the
 * interceptor then keeps the current user, account list, config and pending summary in step with
 * server replies. A call that needs a user either runs at once or is queued while a login or
 * account-switch screen opens. finishLogin runs the queue on the main thread and attaches the
 * float overlay, which waits until a non-SDK activity is resumed. The payment entries hand off to
 * the payment classes, and the handler forwards payment results to the game's handler.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudInterceptor;
import com.wiyun.game.iap.mobilemarket.PaymentRecheck;
import com.wiyun.game.iap.ump.PaymentSession;
import com.wiyun.game.image.ImageLoader;
import com.wiyun.game.model.data.GameConfig;
import com.wiyun.game.model.data.PendingSummary;
import com.wiyun.game.model.data.UserProfile;
import com.wiyun.stubs.pay.AlipayProvider;
import com.wiyun.stubs.pay.MoPayProvider;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point: settings the game may change, the session state, the login flow with its
 * pending actions, the float overlay and the payment entries.
 */
public class WiGame {
	public enum FloatBarSide {
		LEFT, RIGHT
	}

	public enum FloatIconPosition {
		TOP_LEFT, TOP_CENTER, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
	}

	/**
	 * Ordinals travel in intents, so the order is fixed.
	 */
	public enum IAPErrorCode {
		/**
		 * PaymentReceiver uses error_code as an index into values(), so 0 is E_OK and 3 is
		 * E_NO_PRODUCT.
		 */
		E_OK, E_CANCELLED, E_GENERAL, E_NO_PRODUCT, E_NOT_ENOUGH
	}

	/**
	 * A score waiting to be submitted; SubmitScore gets it as the "pending_score" extra.
	 */
	public static class ScoreRecord implements Serializable {
		private static final long serialVersionUID = 1L;
		public String leaderboardId;
		public int score;
		public String extra;
		public byte[] rawData;
		public String sign;
		public String checksum;
	}

	// settings
	public static int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	public static boolean fullScreen;
	public static FloatBarSide floatBarSide = FloatBarSide.LEFT;
	public static FloatIconPosition floatIconPosition = FloatIconPosition.TOP_LEFT;
	public static String currencyName = "coins";
	public static boolean mmOnly;
	public static String channel = "";
	public static int barTop;

	// state
	public static String sessionToken;
	public static List<UserProfile> accountList;
	public static PendingSummary pendingSummary;
	public static GameConfig gameConfig;

	private static Context context;
	private static Handler gameHandler;
	private static Handler handler;
	private static Activity currentActivity;
	private static UserProfile currentUser;
	private static Context initializedContext;
	/**
	 * -1 means no guest login is outstanding; any other value is the request id of the guest login
	 * the interceptor sent.
	 */
	private static long guestLoginId = -1;
	/**
	 * Actions waiting for a login, guarded by this list's own monitor and run in the order they
	 * were queued.
	 */
	private static final List<Runnable> pendingActions = new ArrayList<Runnable>();
	private static final FloatWi floatWi = new FloatWi();
	/**
	 * The activity FloatWi's views are attached to, or null when the overlay is not attached.
	 */
	private static Activity floatActivity;
	/**
	 * Set when attachFloat had to defer; the next resumed activity retries the attach.
	 */
	private static boolean floatPending;
	/** A login screen opened for the pending actions, until a login ends or the game comes back. */
	private static boolean loginWaiting;
	/**
	 * One UMP session is kept and reused across orders until clearUMP.
	 */
	private static PaymentSession umpSession;

	private static final CloudInterceptor interceptor = new CloudInterceptor() {
		@SuppressWarnings("unchecked")
		public void onInterceptCloudEvent(CloudEvent event) {
			// Failed replies never change the shared state.
			if (event.failed)
				return;
			switch (event.type) {
			case 1:
				// the guest's screen has closed, so the SDK logs the guest in itself
				if ("true".equals(event.getParam("guest"))) {
					// Listeners never see this reply. The guest login's request id is kept so that
					// its reply can end the login.
					event.propagate = false;
					guestLoginId = CloudApi.login((String) event.data);
				}
				break;
			case 6:
				// Every successful login sets the user and asks for the full info, which comes
				// back as event 19.
				setCurrentUser((UserProfile) event.data);
				CloudApi.refreshUserInfo();
				// Only the guest login ends the login here; screens such as UseAnotherAccount end
				// it on event 19.
				if (event.requestId == guestLoginId) {
					guestLoginId = -1;
					finishLogin();
				}
				break;
			case 19:
				// a reply that arrives after exitSession does not bring the user back
				if (sessionToken != null)
					setCurrentUser((UserProfile) event.data);
				break;
			case 23:
				// a changed portrait: the screens fetch the new one
				ImageLoader.getCacheFile(GameUtils.buildKey("p_", getMyId())).delete();
				break;
			case 3:
				// Data that is not a List leaves the old account list in place.
				if (event.data instanceof List)
					accountList = (List<UserProfile>) event.data;
				break;
			case 200:
				gameConfig = (GameConfig) event.data;
				break;
			case 201:
				pendingSummary = (PendingSummary) event.data;
				runOnMain(new Runnable() {
					public void run() {
						// The reply arrives on the worker thread, so the bars are shown on the
						// main thread, and only while the overlay is attached. A config that is
						// still null does not suppress them.
						if (floatActivity != null && (gameConfig == null || !gameConfig.getDisableFloatHint())) {
							// one bar at a time: the first type with a pending entry shows
							for (FloatWi.BarType t : FloatWi.BarType.values())
								floatWi.showBar(t);
						}
					}
				});
				break;
			}
		}
	};

	private static final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
		public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			// An activity counts as current from its creation, before it resumes.
			currentActivity = a;
		}

		public void onActivityStarted(Activity a) {
		}

		public void onActivityResumed(Activity a) {
			currentActivity = a;
			// Resuming a non-SDK activity means the user left the login screens, so the next
			// runWhenLoggedIn opens a new one. Actions already queued stay queued and run after
			// the next completed login.
			if (!isSdkScreen(a))
				loginWaiting = false;
			if (floatPending)
				attachFloat();
		}

		public void onActivityPaused(Activity a) {
		}

		public void onActivityStopped(Activity a) {
		}

		public void onActivitySaveInstanceState(Activity a, Bundle outState) {
		}

		public void onActivityDestroyed(Activity a) {
			if (a == floatActivity)
				resetFloat();
			if (a == currentActivity)
				currentActivity = null;
		}
	};

	public static void init(Context ctx, Handler gameHandler) {
		// The application context is kept so that no activity is held; the fallback covers a
		// context that has none.
		context = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
		WiGame.gameHandler = gameHandler;
		// Covers the activity calling init, which was created before the lifecycle callbacks were
		// registered.
		if (ctx instanceof Activity)
			currentActivity = (Activity) ctx;
		// Registration happens once per application context, so repeated init calls only refresh
		// the handler, the current activity and the config.
		if (initializedContext != context) {
			initializedContext = context;
			if (context instanceof Application)
				((Application) context).registerActivityLifecycleCallbacks(lifecycle);
			// addInterceptor ignores duplicates, so removing first moves this interceptor to the
			// end of the list.
			CloudEventDispatcher.getInstance().removeInterceptor(interceptor);
			CloudEventDispatcher.getInstance().addInterceptor(interceptor);
		}
		// The reply comes back as event 200, and the interceptor stores it in gameConfig.
		CloudApi.getGameConfig();
	}

	/**
	 * The SDK's main-thread handler: 19 slides FloatWi's bar out; 1011 (paid), 10111 (failed or
	 * cancelled) and 10112 (restored) go on to the game's handler with the Purchase2.
	 */
	public static synchronized Handler getHandler() {
		if (handler == null) {
			// Created on first use with the main looper, so messages are handled on the UI thread
			// whichever thread sends them.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 19:
						floatWi.slideOut((View) msg.obj);
						break;
					case 1011:
					case 10111:
					case 10112:
						// The same what and obj go on to the game's handler; without one, the
						// payment result is dropped.
						if (gameHandler != null)
							gameHandler.sendMessage(gameHandler.obtainMessage(msg.what, msg.obj));
						break;
					}
				}
			};
		}
		return handler;
	}

	private static void runOnMain(Runnable r) {
		// Runs inline on the main thread, so callers there see the effect before the call returns.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			getHandler().post(r);
	}

	public static Context getContext() {
		return context;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static UserProfile getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(UserProfile user) {
		currentUser = user;
	}

	public static String getMyId() {
		return currentUser == null ? null : currentUser.getId();
	}

	public static String getMyName() {
		return currentUser == null ? null : currentUser.getName();
	}

	public static String getChannel() {
		return channel;
	}

	public static boolean isMMOnly() {
		return mmOnly;
	}

	public static int getScreenDpi() {
		// Needs init first, because context is null before it.
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static double getLatitude() {
		Location l = getLocation();
		// 0 stands for no known location.
		return l == null ? 0 : l.getLatitude();
	}

	public static double getLongitude() {
		Location l = getLocation();
		return l == null ? 0 : l.getLongitude();
	}

	/**
	 * The newest last known location of the enabled providers, or null.
	 */
	private static Location getLocation() {
		Location best = null;
		// getProviders(true) lists only the enabled providers, and the fix with the latest time
		// wins. A SecurityException without location permission is caught, and the method returns
		// null.
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (Exception e) {
		}
		return best;
	}

	public static int getBarTop() {
		return barTop;
	}

	public static boolean shouldHideFloatIcon() {
		// While no config has arrived, the icon shows.
		return gameConfig != null && gameConfig.getHideWiBox();
	}

	// login and pending actions

	public static void startUI(final String path) {
		runWhenLoggedIn(new Runnable() {
			public void run() {
				Intent intent = newIntent(Home.class);
				intent.putExtra("path", path);
				startActivity(intent);
			}
		});
	}

	public static void openLeaderboard(String leaderboardId) {
		// For example, "lb1" opens Home with the path "leaderboard?leaderboard_id=lb1".
		startUI("leaderboard?leaderboard_id=" + leaderboardId);
	}

	private static void runWhenLoggedIn(Runnable action) {
		// When a user is present, the action runs at once on the caller's thread.
		if (currentUser != null) {
			action.run();
			return;
		}
		synchronized (pendingActions) {
			pendingActions.add(action);
		}
		// a login screen already waits for the queue
		if (loginWaiting)
			return;
		loginWaiting = true;
		Intent intent;
		// When bound accounts are known, SwitchAccount opens with a copy of the list; otherwise
		// Login opens.
		if (accountList != null && !accountList.isEmpty()) {
			intent = newIntent(SwitchAccount.class);
			intent.putParcelableArrayListExtra("bound_users", new ArrayList<UserProfile>(accountList));
		} else {
			intent = newIntent(Login.class);
		}
		startActivity(intent);
	}

	private static Intent newIntent(Class<?> cls) {
		// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
		// context.
		Intent intent = new Intent(currentActivity != null ? currentActivity : context, cls);
		if (currentActivity == null)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static void startActivity(Intent intent) {
		if (currentActivity != null)
			currentActivity.startActivity(intent);
		else
			context.startActivity(intent);
	}

	public static void processPendingActions() {
		List<Runnable> l;
		synchronized (pendingActions) {
			// Copying and clearing under the lock lets the actions run outside it. An action may
			// queue another without deadlock, and that one waits for the next run.
			l = new ArrayList<Runnable>(pendingActions);
			pendingActions.clear();
			loginWaiting = false;
		}
		// Actions run on the caller's thread; through finishLogin, that is the main thread.
		for (Runnable r : l)
			r.run();
		// every completed login ends here
		runOnMain(new Runnable() {
			public void run() {
				attachFloat();
			}
		});
	}

	/**
	 * Ends a login: the waiting actions run, the float overlay is attached to the game's activity
	 * and the pending summary is fetched.
	 */
	public static void finishLogin() {
		runOnMain(new Runnable() {
			public void run() {
				processPendingActions();
			}
		});
	}

	/**
	 * Attaches the float overlay to the current activity and fetches the pending summary; while
	 * that activity is one of the SDK's screens or closing, waits for the next activity to resume.
	 */
	private static void attachFloat() {
		Activity a = currentActivity;
		// floatPending records the deferral, and onActivityResumed calls attachFloat again while
		// it is set.
		floatPending = a == null || a.isFinishing() || isSdkScreen(a);
		if (floatPending)
			return;
		// Moving to another activity first tears the overlay off the old one.
		if (floatActivity != null && floatActivity != a)
			resetFloat();
		floatWi.attachViews();
		floatActivity = a;
		// The summary comes back as event 201, whose handler shows the bars.
		CloudApi.getPendingSummary();
	}

	private static boolean isSdkScreen(Activity a) {
		// Any class in this package or below counts as an SDK screen, whatever its role.
		return a.getClass().getName().startsWith("com.wiyun.game.");
	}

	public static void cancelLogin() {
		synchronized (pendingActions) {
			// Queued actions are dropped and never run.
			pendingActions.clear();
			loginWaiting = false;
		}
	}

	public static void exitSession() {
		// The float overlay and the queue are left as they are, and the next runWhenLoggedIn opens
		// a login screen.
		sessionToken = null;
		currentUser = null;
	}

	/**
	 * Resets FloatWi when the activity it is attached to goes.
	 */
	public static void onActivityDestroyed() {
		// A float activity that is not finishing keeps the overlay.
		if (floatActivity != null && floatActivity.isFinishing())
			resetFloat();
	}

	private static void resetFloat() {
		// Does nothing when no overlay is attached, so both destroy paths may call it.
		if (floatActivity != null) {
			floatActivity = null;
			floatWi.reset();
		}
	}

	// payments

	public static void startMMIAP(Activity activity, String orderId, String paycode) {
		new PaymentRecheck(activity, orderId, paycode);
	}

	/**
	 * data: the MM order of CloudApi.chargeAndBuy, JSON with "order_id" and "paycode".
	 */
	public static void startMMCharge(Activity activity, String data, String returnUrl) {
		JSONObject order;
		try {
			// Unparsable data gives an empty object, and optString then yields "" for both values.
			// For example, {"order_id":"A1","paycode":"P9"} starts PaymentRecheck with A1 and P9.
			order = new JSONObject(data);
		} catch (Exception e) {
			order = new JSONObject();
		}
		startMMIAP(activity, order.optString("order_id"), order.optString("paycode"));
	}

	public static void startUMP(String orderId, String goodsId, String fee) {
		// The first order creates the session, and later orders update it until clearUMP.
		if (umpSession == null)
			umpSession = new PaymentSession(orderId, goodsId, fee);
		else
			umpSession.updateOrder(orderId, goodsId, fee);
	}

	public static void clearUMP() {
		if (umpSession != null) {
			umpSession.unregisterReceivers();
			umpSession = null;
		}
	}

	public static void startAlipay(Activity activity, String orderId, String subject, String body, String totalFee,
			String notifyUrl) {
		// A null transaction id is treated as a failed payment.
		String transactionId = AlipayProvider.pay(orderId, subject, body, totalFee, notifyUrl);
		Intent intent = new Intent(transactionId == null ? "com.wiyun.game.ALIPAY_FAILED" : "com.wiyun.game.ALIPAY_OK");
		// setPackage keeps the broadcast inside this app, where PaymentReceiver matches the _OK
		// suffix and reads transaction_id. The FAILED broadcast carries no error_code, so the
		// order keeps its existing error code.
		intent.setPackage(activity.getPackageName());
		if (transactionId != null)
			intent.putExtra("transaction_id", transactionId);
		activity.sendBroadcast(intent);
	}

	public static void startMoPay(String wicoins, String buttonId, String appSec) {
		MoPayProvider.pay(wicoins, buttonId, appSec);
	}
}
