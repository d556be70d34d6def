/*
 * Combines a definition, a challenge and the challenged user's summary, all parsed from the same
 * JSON object.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

/**
 * 挑战，挑战定义，被挑战的用户。
 */
public class ChallengeEntry {
	private ChallengeDefinition definition;
	private Challenge challenge;
	/**
	 * Filled from ChallengeSummary.parseResult on the same JSON object.
	 */
	private ChallengeSummary toUser;

	/**
	 * 从json解析challenge entry对象。
	 *
	 * @param dict the json java object
	 * @return the java instance
	 */
	public static ChallengeEntry parseEntry(JSONObject dict) {
		// Each parser must succeed in turn: app_id for the definition, id for the challenge, then
		// ChallengeSummary.parseResult. The first null makes the entry null and skips the
		// remaining parsers.
		ChallengeDefinition definition = ChallengeDefinition.parseByAppId(dict);
		if (definition != null) {
			Challenge challenge = Challenge.parseWithBlob(dict);
			if (challenge != null) {
				ChallengeSummary toUser = ChallengeSummary.parseResult(dict);
				if (toUser != null) {
					ChallengeEntry entry = new ChallengeEntry();
					entry.setDefinition(definition);
					entry.setChallenge(challenge);
					entry.setToUser(toUser);
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * 设置对应的挑战定义
	 *
	 * @param definition
	 */
	public void setDefinition(ChallengeDefinition definition) {
		this.definition = definition;
	}

	/**
	 * 设置挑战
	 *
	 * @param challenge
	 */
	public void setChallenge(Challenge challenge) {
		this.challenge = challenge;
	}

	/**
	 * 设置被挑战的用户
	 *
	 * @param toUser
	 */
	public void setToUser(ChallengeSummary toUser) {
		this.toUser = toUser;
	}
}
