// A stand-in for the game server: a small in-memory HTTP server on 127.0.0.1 for tests and examples.
package com.wiyun.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wiyun.game.CloudApi;
import com.wiyun.game.ResourceHelper;
import com.wiyun.game.WiGame;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every endpoint CloudApi calls (under /wiapi/) from what it holds in memory, serves plain
 * HTML pages under /m/, the uploaded portraits under /avatars/, and the MM billing endpoint. New
 * users hold 0 coins and nothing is ever paid here: only grantCoins and markPaid, called by a
 * test, change that.
 */
public class GameServer implements HttpHandler {
	public static class Account {
		public String id, name, gender, avatar, email, mobile, password;
		public boolean guest;
		public int coins, points;
		public final List<String> devices = new ArrayList<String>();
	}

	public static class Purchase {
		public String userId, alias, transactionId, dlcId;
		public int count;
		/** handedOver: the game has had its transaction, in the buy's reply or one transactions list. */
		public boolean restore, handedOver;
	}

	public static class Order {
		public String id, userId, alias, paycode, transactionId;
		public int count;
		public boolean paid, checked;
	}

	private HttpServer server;
	private final Random random = new Random();
	private int serial = 1000;

	private final Map<String, Account> users = new LinkedHashMap<String, Account>();
	/** session token -> user id; "" for a session without a user. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> verifyCodes = new HashMap<String, String>();
	/** leaderboard id -> user id -> best score. */
	private final Map<String, Map<String, Integer>> scores = new HashMap<String, Map<String, Integer>>();
	/** leaderboard id -> every score sent to it, on boards that are not unique. */
	private final Map<String, List<Integer>> entries = new HashMap<String, List<Integer>>();
	private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
	private final List<Purchase> purchases = new ArrayList<Purchase>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
	private final List<String> trackedEvents = new ArrayList<String>();
	/** Store items by alias, priced in coins; type 1 is a one-off item. */
	private final JSONObject items = obj("{"
			+ "'sword':{'id':'item_sword','name':'Sword','alias':'sword','coins':30,'paycode':'30000000000001'},"
			+ "'shield':{'id':'item_shield','name':'Shield','alias':'shield','coins':50,'paycode':'30000000000002'},"
			+ "'level_pack':{'id':'item_level_pack','name':'Level pack','alias':'level_pack','coins':100,'type':1,"
			+ "'dlc_id':'dlc_levels','paycode':'30000000000003'}}");
	/** The game config; tests change its flags with setConfig. */
	private final JSONObject config = obj("{'hint_register':true,'register_cancelable':false,"
			+ "'disable_float_icon':false,'disable_float_hint':false,'hide_wibox':false,'achievements':[],"
			+ "'leaderboards':[{'id':'lb_score','name':'High score'},{'id':'lb_time','name':'Best time','is_time':true},"
			+ "{'id':'lb_unique','name':'Personal best','is_unique':true}]}");
	private String pendingSummary = "{}";
	private JSONObject promo;

	/** An error reply: status and message. */
	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static JSONObject obj(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// life cycle

	public void start() throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.createContext("/mm/billing", new BillingEndpoint());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Points CloudApi at this server. */
	public void use() {
		CloudApi.serverHost = "127.0.0.1";
		CloudApi.serverPort = getPort();
	}

	// test controls

	public synchronized void grantCoins(String userName, int coins) {
		user(userName).coins += coins;
	}

	/** Marks an order paid: its item is bought for its user, as the real charge would do. */
	public synchronized void markPaid(String orderId) {
		Order o = orders.get(orderId);
		if (o == null) {
			throw new IllegalArgumentException("no order " + orderId);
		}
		if (!o.paid) {
			o.paid = true;
			o.transactionId = addPurchase(o.userId, o.alias, o.count, false).transactionId;
		}
	}

	public synchronized void setConfig(String key, boolean value) {
		try {
			config.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The JSON that every pending_summary request gets from now on. */
	public synchronized void setPendingSummary(String json) {
		pendingSummary = json;
	}

	/** The promo (title, name, desc, icon, link) that every submit_score reply carries from now on. */
	public synchronized void setPromo(String json) {
		promo = obj(json);
	}

	/** Serves the image (a portrait, a gallery screenshot, a promo icon) under /avatars/ and returns its url. */
	public synchronized String addImage(byte[] image) {
		String key = "img-" + (++serial) + ".png";
		avatars.put(key, image);
		return "http://127.0.0.1:" + getPort() + "/avatars/" + key;
	}

	public synchronized Account getUser(String name) {
		return users.get(name);
	}

	public synchronized String getVerifyCode(String session) {
		return verifyCodes.get(session);
	}

	/** Each post: kind (topic, reply, activity, subject), user_id and the parameters sent. */
	public synchronized List<Map<String, String>> getPosts() {
		return new ArrayList<Map<String, String>>(posts);
	}

	/** The best score of a user (by name) on a leaderboard, or null. */
	public synchronized Integer getBestScore(String leaderboardId, String userName) {
		Map<String, Integer> board = scores.get(leaderboardId);
		return board == null ? null : board.get(user(userName).id);
	}

	public synchronized List<Purchase> getPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	public synchronized List<Order> getOrders() {
		return new ArrayList<Order>(orders.values());
	}

	public synchronized List<String> getTrackedEvents() {
		return new ArrayList<String>(trackedEvents);
	}

	// HTTP

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		try {
			Map<String, String> p = params(ex);
			synchronized (this) {
				if (path.startsWith("/wiapi/verify_code")) {
					type = "image/png";
					body = verifyCodeImage(p.get("session"));
				} else if (path.startsWith("/wiapi/charges")) {
					type = "text/html; charset=UTF-8";
					// The charges page, like every /m/ page, holds only the page name and the
					// parameters sent, none of the real payment site's content.
					body = page("charges", p).getBytes("UTF-8");
				} else if (path.startsWith("/wiapi/")) {
					body = api(path.substring(7), p).toString().getBytes("UTF-8");
				} else if (path.startsWith("/m/")) {
					type = "text/html; charset=UTF-8";
					body = page(path.substring(3), p).getBytes("UTF-8");
				} else if (path.startsWith("/avatars/") && avatars.containsKey(path.substring(9))) {
					type = "image/png";
					body = avatars.get(path.substring(9));
				} else {
					throw new Fail(404, "not found: " + path);
				}
			}
		} catch (Fail f) {
			status = f.status;
			body = error(f.getMessage());
		} catch (Exception e) {
			status = 500;
			body = error(String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] error(String message) {
		return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
	}

	/** The query and the form body together. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) throws IOException {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
			p.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
	}

	private String page(String name, Map<String, String> p) {
		StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(name))
				.append("</title></head><body><h1>").append(esc(name)).append("</h1><ul>");
		for (Map.Entry<String, String> e : p.entrySet()) {
			sb.append("<li>").append(esc(e.getKey())).append(": ").append(esc(e.getValue())).append("</li>");
		}
		return sb.append("</ul></body></html>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// endpoints

	private JSONObject api(String endpoint, Map<String, String> p) throws Exception {
		JSONObject r = new JSONObject();
		Account me;
		String device = p.get("device");
		switch (endpoint) {
		case "register": {
			String name = "true".equals(p.get("guest")) ? "Guest" + (++serial) : p.get("username");
			if (name == null || name.trim().length() == 0) {
				throw new Fail(400, "name is empty");
			} else if (users.containsKey(name)) {
				throw new Fail(409, "name " + name + " is already taken");
			}
			Account a = new Account();
			a.id = "u" + (++serial);
			a.name = name;
			a.gender = "F".equalsIgnoreCase(p.get("gender")) ? "F" : "M";
			a.guest = "true".equals(p.get("guest"));
			addDevice(a, device);
			users.put(name, a);
			return r.put("username", a.name).put("user_id", a.id);
		}
		case "login": {
			Account a;
			if (p.containsKey("account")) {
				a = null;
				for (Account u : users.values()) {
					if (p.get("account").equals(u.email) || p.get("account").equals(u.mobile)) {
						a = u;
					}
				}
				if (a == null) {
					throw new Fail(404, "no account is bound to " + p.get("account"));
				}
				if (a.password == null || !a.password.equals(p.get("password"))) {
					throw new Fail(403, "wrong password");
				}
			} else if (p.containsKey("user_id")) {
				a = byId(p.get("user_id"));
			} else {
				a = user(p.get("username"));
			}
			addDevice(a, device);
			String token = UUID.randomUUID().toString();
			sessions.put(token, a.id);
			return json(a).put("session", token);
		}
		case "accounts": {
			JSONArray list = new JSONArray();
			for (Account a : users.values()) {
				if (device != null && a.devices.contains(device)) {
					list.put(json(a));
				}
			}
			r.put("users", list);
			return list.length() == 0 ? r.put("message", "no account was used on this device") : r;
		}
		case "refresh_session": {
			String uid = p.get("session") == null ? null : sessions.get(p.get("session"));
			String token = UUID.randomUUID().toString();
			sessions.put(token, uid == null ? "" : uid);
			return r.put("session", token);
		}
		case "user_info":
			return json(p.get("user_id") != null ? byId(p.get("user_id")) : me(p));
		case "bind_account": {
			me = me(p);
			String email = p.get("email");
			String mobile = p.get("mobile");
			for (Account u : users.values()) {
				if (u != me && ((email != null && email.equals(u.email)) || (mobile != null && mobile.equals(u.mobile)))) {
					throw new Fail(409, "already bound to another account");
				}
			}
			if (me.password != null && !me.password.equals(p.get("old_password"))) {
				throw new Fail(403, "wrong old password");
			}
			if (email != null) {
				me.email = email;
			}
			if (mobile != null) {
				me.mobile = mobile;
			}
			me.password = p.get("new_password");
			return r;
		}
		case "upload_portrait":
			me = me(p);
			me.avatar = addImage(Base64.getMimeDecoder().decode(required(p, "portrait")));
			return r.put("avatar", me.avatar);
		case "system_portrait": {
			me = me(p);
			// the SDK's own picture of that name, served as an uploaded one
			int id = ResourceHelper.getDrawableId(required(p, "name"));
			me.avatar = addImage(WiGame.getContext().getResources().openRawResource(id).readAllBytes());
			return r.put("avatar", me.avatar);
		}
		case "post_topic":
		case "reply_topic":
		case "post_activity":
		case "post_subject": {
			me = me(p);
			required(p, "content");
			Map<String, String> post = new LinkedHashMap<String, String>(p);
			post.remove("session");
			post.put("kind", endpoint.startsWith("post_") ? endpoint.substring(5) : "reply");
			post.put("user_id", me.id);
			post.put("id", String.valueOf(posts.size() + 1));
			posts.add(post);
			return r.put("id", posts.size());
		}
		case "submit_score":
			return submitScore(me(p), required(p, "leaderboard_id"), p.get("score"));
		case "game_config":
			return new JSONObject(config.toString());
		case "pending_summary":
			me(p);
			return new JSONObject(pendingSummary);
		case "track_event":
			trackedEvents.add(required(p, "name"));
			return r;
		case "anno_clicked":
			trackedEvents.add("anno_clicked:" + required(p, "anno_id"));
			return r;
		case "store_item":
			return new JSONObject(item(p.get("alias")).toString());
		case "buy":
			return buy(me(p), p);
		case "transactions": {
			me = me(p);
			JSONArray list = new JSONArray();
			for (Purchase b : purchases) {
				if (b.userId.equals(me.id) && !b.handedOver) {
					b.handedOver = true;
					list.put(new JSONObject().put("item_alias", b.alias).put("item_count", b.count)
							.put("transaction_id", b.transactionId).put("dlc_id", b.dlcId).put("restore", b.restore));
				}
			}
			return r.put("transactions", list);
		}
		case "payment_info": {
			me(p);
			String alias = item(p.get("item_alias")).getString("alias");
			return r.put("return_url", "http://127.0.0.1:" + getPort() + "/m/charge_return?item_alias=" + alias);
		}
		case "charge_and_buy": {
			me = me(p);
			JSONObject item = item(p.get("item_alias"));
			Order o = new Order();
			o.id = "O" + (++serial);
			o.userId = me.id;
			o.alias = item.getString("alias");
			o.count = Math.max(1, toInt(p.get("item_count")));
			o.paycode = item.getString("paycode");
			orders.put(o.id, o);
			return r.put("order_id", o.id).put("paycode", o.paycode).put("item_alias", o.alias)
					.put("item_count", o.count).put("return_url", p.get("return_url"));
		}
		case "check_payment": {
			me(p);
			Order o = orders.get(p.get("order_id"));
			if (o == null) {
				return r.put("result", 2);
			} else if (!o.paid) {
				return r.put("result", 3);
			} else if (o.checked) {
				return r.put("result", 1).put("transaction_id", o.transactionId);
			}
			o.checked = true;
			return r.put("result", 0).put("transaction_id", o.transactionId);
		}
		case "echo":
			return r.put("endpoint", endpoint).put("params", new JSONObject(p));
		default:
			throw new Fail(404, "unknown endpoint " + endpoint);
		}
	}

	/**
	 * Keeps the user's best (the lowest on a time board). On a unique board the rank among the
	 * users' bests comes back when this score is the user's new best, else rank 0; on the others
	 * every score is an entry and its rank among all entries comes back.
	 */
	private JSONObject submitScore(Account me, String lid, String scoreText) throws JSONException {
		boolean time = false;
		boolean unique = false;
		boolean known = false;
		JSONArray boards = config.getJSONArray("leaderboards");
		for (int i = 0; i < boards.length(); i++) {
			if (lid.equals(boards.getJSONObject(i).getString("id"))) {
				known = true;
				time = boards.getJSONObject(i).optBoolean("is_time");
				unique = boards.getJSONObject(i).optBoolean("is_unique");
			}
		}
		if (!known) {
			throw new Fail(404, "unknown leaderboard " + lid);
		}
		int score = toInt(scoreText);
		Map<String, Integer> board = scores.computeIfAbsent(lid, k -> new HashMap<String, Integer>());
		List<Integer> all = entries.computeIfAbsent(lid, k -> new ArrayList<Integer>());
		Integer best = board.get(me.id);
		boolean better = best == null || (time ? score < best : score > best);
		if (better) {
			board.put(me.id, score);
		}
		if (!unique) {
			all.add(score);
		}
		int rank = 0;
		if (better || !unique) {
			rank = 1;
			for (Integer other : unique ? board.values() : all) {
				if (time ? other < score : other > score) {
					rank++;
				}
			}
		}
		return new JSONObject().put("rank", rank).put("leaderboard_id", lid).put("score", board.get(me.id))
				.putOpt("promo", promo);
	}

	/**
	 * items is "alias:quantity:c". The code must be the one the session's verify-code image showed.
	 * A one-off item (type 1) bought before comes back restored, free.
	 */
	private JSONObject buy(Account me, Map<String, String> p) throws JSONException {
		String session = p.get("session");
		String code = verifyCodes.get(session);
		if (code == null || !code.equals(p.get("verify_code"))) {
			throw new Fail(403, "wrong verify code");
		}
		verifyCodes.remove(session);
		String[] spec = required(p, "items").split(":");
		JSONObject item = item(spec[0]);
		int count = Math.max(1, spec.length > 1 ? toInt(spec[1]) : 1);
		if (item.optInt("type") == 1) {
			for (Purchase b : purchases) {
				if (b.userId.equals(me.id) && b.alias.equals(spec[0])) {
					Purchase again = addPurchase(me.id, b.alias, b.count, true);
					again.handedOver = true;
					return new JSONObject().put("transaction_id", again.transactionId).put("restore", true);
				}
			}
		}
		int price = item.getInt("coins") * count;
		if (me.coins < price) {
			throw new Fail(402, "not enough coins: " + price + " needed, " + me.coins + " held");
		}
		me.coins -= price;
		Purchase b = addPurchase(me.id, spec[0], count, false);
		b.handedOver = true;
		return new JSONObject().put("transaction_id", b.transactionId).put("restore", false)
				.put("coins", me.coins);
	}

	private Purchase addPurchase(String userId, String alias, int count, boolean restore) {
		Purchase b = new Purchase();
		b.userId = userId;
		b.alias = alias;
		b.count = count;
		b.restore = restore;
		b.transactionId = "T" + (++serial);
		JSONObject item = items.optJSONObject(alias);
		b.dlcId = item == null ? null : item.optString("dlc_id", null);
		purchases.add(b);
		return b;
	}

	/** A PNG of four random digits; the code is kept for the session. */
	private byte[] verifyCodeImage(String session) throws IOException {
		if (session == null || !sessions.containsKey(session)) {
			throw new Fail(401, "not logged in");
		}
		String code = String.format("%04d", random.nextInt(10000));
		verifyCodes.put(session, code);
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		g.drawString(code, 12, 22);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// lookups

	private JSONObject json(Account a) throws JSONException {
		return new JSONObject().put("user_id", a.id).put("username", a.name).put("gender", a.gender)
				.put("coins", a.coins).put("point", a.points).put("avatar", a.avatar == null ? "" : a.avatar)
				.put("has_usable_password", a.password != null);
	}

	private Account me(Map<String, String> p) {
		String uid = p.get("session") == null ? null : sessions.get(p.get("session"));
		if (uid == null || uid.length() == 0) {
			throw new Fail(401, "not logged in");
		}
		return byId(uid);
	}

	private Account user(String name) {
		Account a = name == null ? null : users.get(name);
		if (a == null) {
			throw new Fail(404, "no user named " + name);
		}
		return a;
	}

	private Account byId(String id) {
		for (Account a : users.values()) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		throw new Fail(404, "no user " + id);
	}

	private JSONObject item(String alias) {
		JSONObject item = alias == null ? null : items.optJSONObject(alias);
		if (item == null) {
			throw new Fail(404, "no item " + alias);
		}
		return item;
	}

	private static String required(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null || v.length() == 0) {
			throw new Fail(400, name + " is missing");
		}
		return v;
	}

	private static void addDevice(Account a, String device) {
		if (device != null && !a.devices.contains(device)) {
			a.devices.add(device);
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			throw new Fail(400, "not a number: " + s);
		}
	}
}
