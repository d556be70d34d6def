/*
 * Parses per-definition challenge statistics from JSON: a challenge definition looked up by id,
 * plus win, loss, tie and reject counts and the points won and lost.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

/**
 * Challenge stats.
 */
public class ChallengeStats {
	private ChallengeDefinition definition;
	private int winCount;
	private int lossCount;
	private int tieCount;
	private int rejectCount;
	private int winPoints;
	private int lossPoints;

	/**
	 * Returns null when no definition can be parsed from the object. Otherwise every missing count
	 * or point key becomes 0, so an all-zero stats object can also mean the data was absent.
	 */
	public static ChallengeStats fromJson(JSONObject dict) {
		ChallengeStats result = null;
		ChallengeDefinition definition = ChallengeDefinition.parseById(dict);
		if (definition != null) {
			result = new ChallengeStats();
			result.setDefinition(definition);
			
			result.setWinCount(dict.optInt("win_count"));
			result.setLossCount(dict.optInt("loss_count"));
			result.setTieCount(dict.optInt("tie_count"));
			result.setRejectCount(dict.optInt("reject_count"));
			
			// The keys are singular ("win_point", "loss_point") while the setters use plural
			// names.
			result.setWinPoints(dict.optInt("win_point"));
			result.setLossPoints(dict.optInt("loss_point"));
		}
		
		return result;
	}

	public void setWinCount(int winCount) {
		this.winCount = winCount;
	}

	public void setDefinition(ChallengeDefinition definition) {
		this.definition = definition;
	}

	public void setLossCount(int lossCount) {
		this.lossCount = lossCount;
	}

	public void setTieCount(int tieCount) {
		this.tieCount = tieCount;
	}

	public void setRejectCount(int rejectCount) {
		this.rejectCount = rejectCount;
	}

	public void setWinPoints(int winPoints) {
		this.winPoints = winPoints;
	}

	public void setLossPoints(int lossPoints) {
		this.lossPoints = lossPoints;
	}
}
