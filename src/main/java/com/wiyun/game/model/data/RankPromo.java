/*
 * Parses a rank and an optional nested "promo" object describing a promotion, with a display delay
 * that defaults to 5000 milliseconds.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

/**
 * Rank promotion definition container.
 * 
 */
public class RankPromo {
	private String title;
	private String name;
	private String desc;
	private String icon;
	private String link;
	private long delayMillis;
	private int rank;
	private String scoreHint;

	public int getRank() {
		return rank;
	}

	public void setScoreHint(String scoreHint) {
		this.scoreHint = scoreHint;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getLink() {
		return link;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Never returns null, and a missing rank becomes 0. Without a "promo" object the text fields
	 * stay null rather than empty, and only the delay is set.
	 */
	public static RankPromo parse(JSONObject j) {
		RankPromo result = new RankPromo();
		
		result.rank = j.optInt("rank");
		
		JSONObject promo = j.optJSONObject("promo");
		if (promo != null) {
			result.title = promo.optString("title");
			result.name = promo.optString("name");
			result.desc = promo.optString("desc");
			result.icon = promo.optString("icon");
			result.link = promo.optString("link");
			// The delay stays 5000 when "delay" is absent inside promo, so both branches agree on
			// the default.
			result.delayMillis = promo.optLong("delay", 5000L);
		} else {
			result.delayMillis = 5000L;
		}
		
		return result;
	}

	public long getDelayMillis() {
		return delayMillis;
	}

	public String getScoreHint() {
		return scoreHint;
	}
}
