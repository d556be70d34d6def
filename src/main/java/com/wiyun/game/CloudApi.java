/*
 * Sends every server call as a URL-encoded form over HttpURLConnection and reports the result as a
 * CloudEvent. Each public call builds its event on the caller's thread (parameters, session token,
 * a fresh request id) and returns that id at once. The exchange is queued on a single daemon
 * worker, so replies come back in call order. A Parser per endpoint turns a 2xx JSON body into
 * event.data and may also set resultCode, extra or WiGame.sessionToken. Any other status, or an
 * exception, marks the event failed with a message instead; events of type 0 are never dispatched.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wiyun.game.codec.Encoder;
import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.iap.cmcc.SimNetworkUtils;
import com.wiyun.game.model.data.GameConfig;
import com.wiyun.game.model.data.PendingSummary;
import com.wiyun.game.model.data.Purchase2;
import com.wiyun.game.model.data.RankPromo;
import com.wiyun.game.model.data.StoreItem;
import com.wiyun.game.model.data.UserProfile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client of the game server. Every call returns at once; its form POST runs on one worker
 * thread, in call order, and the reply is dispatched as one CloudEvent on that thread.
 */
public class CloudApi {
	/**
	 * Read on the worker thread when a request runs, so a change affects every request that has
	 * not run yet.
	 */
	public static String serverHost = "gamesdk.example";
	public static int serverPort = 80;

	/**
	 * Shared by every call and only ever incremented, so a screen can match a dispatched event to
	 * the call that returned its id.
	 */
	private static final AtomicLong nextRequestId = new AtomicLong(1);
	/**
	 * Filled by getDeviceId on first use and guarded by that method's lock.
	 */
	private static String deviceId;

	/**
	 * One daemon thread: requests never overlap, run in submission order and do not keep the
	 * process alive.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CloudApi");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Turns a 2xx JSON reply into the event's data.
	 */
	private interface Parser {
		Object parse(JSONObject reply, CloudEvent event) throws Exception;
	}

	private static final Parser USER = new Parser() {
		@Override
		public Object parse(JSONObject reply, CloudEvent event) {
			return UserProfile.parse(reply);
		}
	};

	/**
	 * Stores the session before the event is dispatched, so listeners already see the new
	 * WiGame.sessionToken. A reply without "session" leaves an empty token, which newEvent then
	 * omits.
	 */
	private static final Parser LOGIN = new Parser() {
		@Override
		public Object parse(JSONObject reply, CloudEvent event) {
			WiGame.sessionToken = reply.optString("session");
			return UserProfile.parse(reply);
		}
	};

	private static final Parser AVATAR = new Parser() {
		@Override
		public Object parse(JSONObject reply, CloudEvent event) {
			return reply.optString("avatar");
		}
	};

	public static String getServerHost() {
		return serverHost;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static String getHost() {
		return serverHost + ":" + serverPort;
	}

	public static String getBasePath() {
		return "/wiapi/";
	}

	/**
	 * The current session's verify-code image (GET, image/png).
	 */
	public static String getVerifyCodeUrl() {
		String url = "http://" + getHost() + getBasePath() + "verify_code";
		// Without a session the URL has no query; with one, the token is URL-encoded into it.
		return WiGame.sessionToken == null ? url : url + "?session=" + encode(WiGame.sessionToken);
	}

	// account

	public static void register(String name, String gender, boolean guest) {
		// Data is the user name from the reply, and guest travels as the text true or false.
		post(1, "register", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				return reply.optString("username");
			}
		}, "username", name, "gender", gender, "guest", String.valueOf(guest), "device", getDeviceId());
	}

	public static long login(String name) {
		// All login variants use type 6 and the LOGIN parser; they differ only in which field
		// names the account.
		return post(6, "login", LOGIN, "username", name, "device", getDeviceId());
	}

	/**
	 * Logs in with a bound mobile number or email and its plain password, which is sent digested
	 * the way bindAccount's callers send it.
	 */
	public static long login(String account, String password) {
		// The password goes as the Encoder text of its MD5 digest, never as typed.
		return post(6, "login", LOGIN, "account", account, "password",
				Encoder.encode(GameUtils.digest(password)), "device", getDeviceId());
	}

	public static long loginAccount(String userId) {
		return post(6, "login", LOGIN, "user_id", userId, "device", getDeviceId());
	}

	/**
	 * Data: a List of UserProfile, or the server's message (a String) when this device has none.
	 */
	public static long requestAccounts() {
		return post(3, "accounts", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				List<UserProfile> list = new ArrayList<UserProfile>();
				JSONArray a = reply.optJSONArray("users");
				// A missing "users" array, or entries that do not parse, leave the list empty, and
				// then the message is returned instead.
				for (int i = 0; a != null && i < a.length(); i++) {
					UserProfile u = UserProfile.parse(a.optJSONObject(i));
					if (u != null) {
						list.add(u);
					}
				}
				// Listeners must check the data's type: a String here still has event.failed
				// false.
				return list.isEmpty() ? reply.optString("message") : list;
			}
		}, "device", getDeviceId());
	}

	public static long refreshUserInfo() {
		// Same endpoint and event type as fetchUserInfo, but sent without a user_id.
		return post(19, "user_info", USER);
	}

	public static long fetchUserInfo(String userId) {
		return post(19, "user_info", USER, "user_id", userId);
	}

	public static void refreshSession() {
		// Type 0: the new token is stored, but no event is dispatched, on success or on failure.
		post(0, "refresh_session", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				WiGame.sessionToken = reply.optString("session");
				return null;
			}
		});
	}

	public static void bindAccount(String email, String mobile, String oldPassword, String newPassword) {
		// newEvent drops null fields, so only the values given are sent. With no parser, a success
		// carries null data.
		post(25, "bind_account", null, "email", email, "mobile", mobile, "old_password", oldPassword,
				"new_password", newPassword);
	}

	public static void uploadPortrait(byte[] image) {
		// The raw bytes are Encoder-encoded first; data is the reply's "avatar" value, empty when
		// it is absent.
		uploadEncodedPortrait(Encoder.encode(image));
	}

	public static void uploadEncodedPortrait(String base64) {
		post(23, "upload_portrait", AVATAR, "portrait", base64);
	}

	public static void useSystemPortrait(String name) {
		post(23, "system_portrait", AVATAR, "name", name);
	}

	// posts

	public static void postTopic(String appId, String title, String content, String image) {
		// The post calls have no parser, so a success dispatches with null data; a null image is
		// left out of the form.
		post(60, "post_topic", null, "app_id", appId, "title", title, "content", content, "image", image);
	}

	public static void replyTopic(String appId, String topicId, String content, String image) {
		post(63, "reply_topic", null, "app_id", appId, "topic_id", topicId, "content", content, "image", image);
	}

	public static void postActivityMessage(String content, String image) {
		post(65, "post_activity", null, "content", content, "image", image);
	}

	public static void postToSubject(String subjectId, String content) {
		postToSubject(subjectId, content, null);
	}

	public static void postToSubject(String subjectId, String content, String image) {
		post(73, "post_subject", null, "subject_id", subjectId, "content", content, "image", image);
	}

	// game

	public static long submitScore(String leaderboardId, int score, String extra, byte[] rawData, String sign,
			String checksum) {
		// The score is sent as decimal text, rawData (when present) as Encoder text; a null extra,
		// sign or checksum is omitted.
		return post(17, "submit_score", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				return RankPromo.parse(reply);
			}
		}, "leaderboard_id", leaderboardId, "score", String.valueOf(score), "extra", extra, "raw_data",
				rawData == null ? null : Encoder.encode(rawData), "sign", sign,
				"checksum", checksum);
	}

	public static long getGameConfig() {
		// Type 200: data is the GameConfig built from the whole reply.
		return post(200, "game_config", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				return GameConfig.fromJson(reply);
			}
		});
	}

	public static long getPendingSummary() {
		return post(201, "pending_summary", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				return PendingSummary.parse(reply);
			}
		});
	}

	public static void trackEvent(String name) {
		// Type 0: the request runs, but nothing is dispatched, even on failure; reportAnnoClicked
		// behaves the same.
		post(0, "track_event", null, "name", name);
	}

	public static void reportAnnoClicked(String annoId) {
		post(0, "anno_clicked", null, "anno_id", annoId);
	}

	// store and payments

	public static void getStoreItem(String appId, String alias) {
		post(89, "store_item", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				// Throwing turns an unusable reply into a failed event: post's catch sets failed
				// with the message "no item".
				StoreItem item = StoreItem.fromJson(reply);
				if (item == null) {
					throw new IllegalStateException("no item");
				}
				return item;
			}
		}, "app_id", appId, "alias", alias);
	}

	/**
	 * spec is "alias:quantity:c". Data: the transaction id; extra: Boolean restore.
	 */
	public static void buyWithVerifyCode(String spec, String verifyCode, String itemExtra) {
		post(91, "buy", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				// A parser may set event fields besides data; here extra carries the restore flag,
				// which is false when absent.
				event.extra = Boolean.valueOf(reply.optBoolean("restore"));
				return reply.optString("transaction_id");
			}
		}, "items", spec, "verify_code", verifyCode, "item_extra", itemExtra);
	}

	public static long queryTransactions(String appId) {
		return post(94, "transactions", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				// Entries that do not parse are skipped, and an absent array gives an empty list
				// rather than a failure.
				List<Purchase2> list = new ArrayList<Purchase2>();
				JSONArray a = reply.optJSONArray("transactions");
				for (int i = 0; a != null && i < a.length(); i++) {
					Purchase2 p = Purchase2.fromJson(a.optJSONObject(i));
					if (p != null) {
						list.add(p);
					}
				}
				return list;
			}
		}, "app_id", appId);
	}

	/**
	 * Data: the return url of the item's charge.
	 */
	public static void getPaymentInfo(String alias) {
		post(109, "payment_info", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				return reply.optString("return_url");
			}
		}, "item_alias", alias);
	}

	/**
	 * Data: the MM order as JSON text ("order_id", "paycode").
	 */
	public static void chargeAndBuy(String returnUrl, String alias, int count) {
		post(108, "charge_and_buy", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				// The whole reply object is passed on as JSON text for the caller to read.
				return reply.toString();
			}
		}, "return_url", returnUrl, "item_alias", alias, "item_count", String.valueOf(count));
	}

	/**
	 * resultCode: 0 paid, 1 already checked, 2 unknown order, 3 MM order not paid; data: the
	 * transaction id.
	 */
	public static void checkPayment(String orderId, String mmOrderId, boolean recheck) {
		post(106, "check_payment", new Parser() {
			@Override
			public Object parse(JSONObject reply, CloudEvent event) {
				// optInt yields 0 when "result" is absent, which reads as paid.
				event.resultCode = reply.optInt("result");
				return reply.optString("transaction_id");
			}
		}, "order_id", orderId, "mm_order_id", mmOrderId, "recheck", String.valueOf(recheck));
	}

	/**
	 * A request of the charge page (event 96): data is the raw body, tag the page's request id.
	 * kv holds name, value, name, value...
	 */
	public static void sendRequest(final String url, final String method, final String requestId,
			final boolean https, final String... kv) {
		// Unlike post, the raw body is kept, JSON or not, and the event is always dispatched.
		final CloudEvent event = newEvent(96, kv);
		event.tag = requestId;
		send(new Runnable() {
			@Override
			public void run() {
				String base = (https ? "https://" : "http://") + getHost() + getBasePath();
				// Example: "/pay/x" becomes the base plus "pay/x"; any url starting with http,
				// https included, is used as given.
				String full = url.startsWith("http") ? url : base + (url.startsWith("/") ? url.substring(1) : url);
				try {
					event.data = request(full, method, event);
					// On a non-2xx status the body is replaced by its "error" field when it is
					// JSON with one.
					event.failed = event.statusCode < 200 || event.statusCode >= 300;
					if (event.failed) {
						event.data = errorMessage((String) event.data);
					}
				} catch (Exception e) {
					event.failed = true;
					// String.valueOf turns a null message into the text null.
					event.data = String.valueOf(e.getMessage());
				}
				CloudEventDispatcher.getInstance().dispatch(event);
			}
		});
	}

	// transport

	private static CloudEvent newEvent(int type, String... kv) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps the argument order in the form. A null value drops its pair, and a
		// trailing name with no value is ignored.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				params.put(kv[i], kv[i + 1]);
			}
		}
		// The token goes in last, so it overrides any "session" pair passed in kv.
		if (!TextUtils.isEmpty(WiGame.sessionToken)) {
			params.put("session", WiGame.sessionToken);
		}
		// The id is taken here, on the caller's thread, so it is known before the request runs.
		return new CloudEvent(type, nextRequestId.getAndIncrement(), params);
	}

	/**
	 * Posts to the endpoint on the worker thread and dispatches the event unless type is 0.
	 */
	private static long post(int type, final String endpoint, final Parser parser, String... kv) {
		final CloudEvent event = newEvent(type, kv);
		send(new Runnable() {
			@Override
			public void run() {
				try {
					String body = request("http://" + getHost() + getBasePath() + endpoint, "POST", event);
					if (event.statusCode >= 200 && event.statusCode < 300) {
						// An empty 2xx body parses as an empty object, so parsers still run.
						JSONObject reply = new JSONObject(body.length() == 0 ? "{}" : body);
						// With no parser a success carries null data. A parser exception falls to
						// the catch below and fails the event.
						event.data = parser == null ? null : parser.parse(reply, event);
					} else {
						event.failed = true;
						event.data = errorMessage(body);
					}
				} catch (Exception e) {
					event.failed = true;
					// Falls back to toString when the exception has no message, so data is never
					// null on failure.
					event.data = e.getMessage() == null ? e.toString() : e.getMessage();
				}
				// Type 0 requests still run; only their event is swallowed.
				if (event.type != 0) {
					CloudEventDispatcher.getInstance().dispatch(event);
				}
			}
		});
		return event.requestId;
	}

	/**
	 * Hands the request to the worker. A caller on a looper (a screen) hands it over once its
	 * current message is done, so that it has stored the returned request id before the reply
	 * can be dispatched.
	 */
	private static void send(final Runnable request) {
		// Example: called from a screen's click handler, the handoff runs after the handler
		// returns, so the id it stored is in place. From a thread without a looper, or when the
		// looper refuses the post, the request is queued at once.
		Looper caller = Looper.myLooper();
		if (caller == null || !new Handler(caller).post(new Runnable() {
			@Override
			public void run() {
				worker.execute(request);
			}
		})) {
			worker.execute(request);
		}
	}

	/**
	 * Sends the event's parameters (form body, or query for GET) and returns the body text; the
	 * status goes to event.statusCode.
	 */
	private static String request(String url, String method, CloudEvent event) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : event.params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Keys and values are URL-encoded as UTF-8, so a pair name with value "a b" becomes
			// name=a+b.
			form.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		boolean get = "GET".equals(method);
		if (get && form.length() > 0) {
			// Joins with & when the url already has a query.
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 15 s to connect and 30 s to read; a timeout throws and so fails the event.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(SimNetworkUtils.getUtf8Bytes(form.toString()));
				out.close();
			}
			event.statusCode = conn.getResponseCode();
			// Status 400 and above is read from the error stream, which may be null; that case
			// returns an empty body.
			InputStream in = event.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				return "";
			}
			byte[] body = GameUtils.readAll(in);
			in.close();
			return SimNetworkUtils.bytesToString(body);
		} finally {
			// Runs on success and on failure alike, releasing the connection.
			conn.disconnect();
		}
	}

	private static String errorMessage(String body) {
		try {
			// Takes the "error" field of a JSON body; any other body, including plain text, is
			// returned as it is.
			return new JSONObject(body).getString("error");
		} catch (Exception e) {
			return body;
		}
	}

	private static String encode(String s) {
		try {
			// UTF-8 is always supported, so the fallback to the unencoded text is not expected to
			// run.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * A random id kept in the app's preferences, so the server can tell this install's accounts.
	 */
	private static synchronized String getDeviceId() {
		// Looks first in memory, then in the "wigame" preferences, then makes a random UUID that
		// is saved when a context exists. Without a context the id lasts only for this process.
		if (deviceId == null) {
			Context context = WiGame.getContext();
			SharedPreferences prefs = context == null ? null : context.getSharedPreferences("wigame", Context.MODE_PRIVATE);
			deviceId = prefs == null ? null : prefs.getString("device_id", null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				if (prefs != null) {
					// commit writes synchronously, so the id is stored before this method returns
					// it.
					prefs.edit().putString("device_id", deviceId).commit();
				}
			}
		}
		return deviceId;
	}
}
