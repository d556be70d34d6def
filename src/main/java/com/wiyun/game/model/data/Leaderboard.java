/*
 * Builds leaderboard entries from config JSON; parse is the only place the fields are set, and
 * after that they are read-only.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A leaderboard of the game, as listed in the game config.
 */
public class Leaderboard {
	private String id;
	private boolean time;
	private boolean unique;

	/**
	 * Returns null on an empty "id". "is_time" marks boards whose scores are milliseconds,
	 * "is_unique" boards that keep one best score per user.
	 */
	public static Leaderboard parse(JSONObject dict) {
		// optString gives an empty string for a missing key, so a missing id and an empty id both
		// make parse return null. optBoolean gives false for a missing flag.
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		Leaderboard lb = new Leaderboard();
		lb.id = id;
		lb.time = dict.optBoolean("is_time");
		lb.unique = dict.optBoolean("is_unique");
		return lb;
	}

	public String getId() {
		return id;
	}

	public boolean isTime() {
		return time;
	}

	public boolean isUnique() {
		return unique;
	}
}
