/*
 * Builds a record from one JSON object by passing that same object to three parsers: one for the
 * definition, one for the challenge and one for its per-user summary. It returns null as soon as
 * any parser returns null, so a returned record always has all three parts set.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

public class ChallengeRecord2 {
	private ChallengeDefinition definition;
	private Challenge challenge;
	private ChallengeSummary challengeToUser;

	public void setDefinition(ChallengeDefinition challengeDefinition) {
		this.definition = challengeDefinition;
	}

	public void setChallenge(Challenge challenge) {
		this.challenge = challenge;
	}

	public void setChallengeToUser(ChallengeSummary challengeToUser) {
		this.challengeToUser = challengeToUser;
	}

	public static ChallengeRecord2 fromJson(JSONObject dict) {
		ChallengeDefinition definition = ChallengeDefinition
				.parseDefinition(dict);
		if (definition == null)
			return null;

		Challenge challenge = Challenge.parseChallenge(dict);
		if (challenge == null)
			return null;

		ChallengeSummary challengeToUser = ChallengeSummary.parseById(dict);
		if (challengeToUser == null)
			return null;

		ChallengeRecord2 ret = new ChallengeRecord2();
		ret.setDefinition(definition);
		ret.setChallenge(challenge);
		ret.setChallengeToUser(challengeToUser);
		return ret;
	}
}
