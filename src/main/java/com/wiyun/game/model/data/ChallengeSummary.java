/*
 * Holds a summary of one challenge, built from JSON through three factories of different
 * strictness: by id, by result only, or detailed with the target user. Each factory starts from a
 * fresh instance.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChallengeSummary {
	private String id;
	
	private String toUserId;
	private String toUsername;
	private boolean female;
	private int score;
	
	/**
	 * The default of -2 survives only if no parse sets it. Every factory here overwrites it, and a
	 * missing "result" key yields 0, not -2.
	 */
	private int result = -2;
	private String avatarUrl;
	
	private int status;

	public String getId() {
		return id;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Returns null for an empty or missing "id". Only the id and the result are copied.
	 */
	public static ChallengeSummary parseById(JSONObject jo) {
		ChallengeSummary summary = new ChallengeSummary();
		
		String cid = jo.optString("id");
		if (TextUtils.isEmpty(cid)) {
			return null;
		}
		summary.setId(cid);
		summary.setResult(jo.optInt("result"));
		return summary;
	}

	/**
	 * Never returns null and checks no id, so the summary carries only the result.
	 */
	public static ChallengeSummary parseResult(JSONObject jo) {
		ChallengeSummary summary = new ChallengeSummary();
		summary.setResult(jo.optInt("result"));
		return summary;
	}
	
	/**
	 * Needs both "id" and "user_id" to be non-empty, else it returns null. Only a gender of "F" in
	 * any case marks the user as female.
	 */
	public static ChallengeSummary parseDetailed(JSONObject m) {
		ChallengeSummary summary = new ChallengeSummary();
		
		String challengeId = m.optString("id");
		String toUserId = m.optString("user_id");
		if (TextUtils.isEmpty(challengeId) || TextUtils.isEmpty(toUserId)) {
			return null;
		}
		summary.setId(challengeId);
		summary.setToUserId(toUserId);
		summary.setToUsername(m.optString("username"));
		summary.setAvatarUrl(m.optString("avatar"));
		summary.setResult(m.optInt("result"));
		summary.setScore(m.optInt("score"));
		summary.setStatus(m.optInt("status"));
		summary.setFemale("F".equalsIgnoreCase(m.optString("gender")));
		
		return summary;
	}
	
	public void setFemale(boolean female) {
		this.female = female;
	}

	public void setResult(int result) {
		this.result = result;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public void setScore(int score) {
		this.score = score;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

}
