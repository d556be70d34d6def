/*
 * Turns one JSON object into a ChallengeRecord that pairs a challenge definition with a challenge
 * summary, plus the receiver count, target username, result code and avatar link.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

public class ChallengeRecord {
	private ChallengeDefinition definition;
	private Challenge challenge;
	private int receiverCount;
	private String toUsername;
	private String avatarUrl;
	private int result;

	public ChallengeRecord() {
	}

	/**
	 * Returns null when either the definition or the challenge cannot be parsed. Otherwise a
	 * missing numeric key becomes 0 and a missing string becomes empty.
	 */
	public static ChallengeRecord fromJson(JSONObject dict) {
		ChallengeRecord result = null;
		// The definition and the challenge are both parsed from this same object, so all keys live
		// at one level.
		ChallengeDefinition definition = ChallengeDefinition.parseByAppIdAlias(dict);
		if (definition != null) {
			Challenge challenge = Challenge.parseSummary(dict);
			if (challenge == null) {
				return null;
			}
			result = new ChallengeRecord();
			result.setDefinition(definition);
			result.setChallenge(challenge);
			result.setReceiverCount(dict.optInt("user_count"));
			result.setToUsername(dict.optString("username"));
			result.setResult(dict.optInt("result"));
			result.setAvatarUrl(dict.optString("avatar"));
		}
		return result;
	}

	public void setReceiverCount(int receiverCount) {
		this.receiverCount = receiverCount;
	}

	public void setDefinition(ChallengeDefinition definition) {
		this.definition = definition;
	}

	public void setChallenge(Challenge challenge) {
		this.challenge = challenge;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}
	
	public void setResult(int result) {
		this.result = result;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
