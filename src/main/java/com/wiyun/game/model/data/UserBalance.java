/*
 * Parses a user's wicoins and honor balances from JSON, kept as strings, with empty strings when a
 * key is absent.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

public class UserBalance {
	public String wicoins;
	public String honor;

	public static UserBalance parse(JSONObject j) {
		UserBalance result = new UserBalance();

		result.wicoins = j.optString("wicoins");
		result.honor = j.optString("honor");

		return result;
	}

}
