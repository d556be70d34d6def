/*
 * Holds the game's settings, five boolean flags plus achievement and leaderboard lists, built
 * either from hard-coded defaults or from a JSON object. The flag values in createDefault match
 * the fallbacks fromJson uses for missing keys, so an empty object yields the same flags.
 * createDefault leaves both lists null, while fromJson always sets them, empty when the key is
 * absent.
 */
package com.wiyun.game.model.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameConfig {
	private boolean hintRegister;

	private boolean registerCancelable;

	private boolean disableFloatIcon;

	private boolean disableFloatHint;

	private boolean hideWiBox;

	private List<AchievementInfo> achievements;

	private List<Leaderboard> leaderboards;

	public static GameConfig createDefault() {
		GameConfig config = new GameConfig();
		config.hintRegister = true;
		config.registerCancelable = false;
		config.disableFloatHint = false;
		config.disableFloatIcon = false;
		config.hideWiBox = false;
		return config;
	}

	public static GameConfig fromJson(JSONObject dict) {
		GameConfig ret = new GameConfig();

		// Each flag falls back to its default when the key is missing or its value cannot be read
		// as a boolean; only hint_register defaults to true.
		ret.setHintRegister(dict.optBoolean("hint_register", true));
		ret.setRegisterCancelable(dict.optBoolean("register_cancelable", false));
		ret.setDisableFloatHint(dict.optBoolean("disable_float_hint", false));
		ret.setDisableFloatIcon(dict.optBoolean("disable_float_icon", false));
		ret.setHideWiBox(dict.optBoolean("hide_wibox", false));

		// Array elements that are not JSON objects are skipped, so for [{...}, 5, {...}] the
		// parser runs twice; the list keeps the array's order.
		List<AchievementInfo> acInfos = new ArrayList<AchievementInfo>();
		JSONArray acArr = dict.optJSONArray("achievements");
		if (acArr != null) {
			for (int i = 0, len = acArr.length(); i < len; ++i) {
				JSONObject d = acArr.optJSONObject(i);
				if (d != null) {
					AchievementInfo ai = AchievementInfo.parseAchievement(d);
					acInfos.add(ai);
				}
			}
		}
		ret.setAchievements(acInfos);

		// Leaderboards follow the same rules as achievements: an absent key gives an empty list
		// and non-object elements are skipped.
		List<Leaderboard> lbInfos = new ArrayList<Leaderboard>();
		JSONArray lbArray = dict.optJSONArray("leaderboards");
		if (lbArray != null) {
			for (int i = 0, len = lbArray.length(); i < len; ++i) {
				JSONObject d = lbArray.optJSONObject(i);
				if (d != null) {
					Leaderboard lbInfo = Leaderboard.parse(d);
					lbInfos.add(lbInfo);
				}
			}
		}
		ret.setLeaderboards(lbInfos);

		return ret;
	}

	public void setAchievements(List<AchievementInfo> achievements) {
		this.achievements = achievements;
	}

	public void setHintRegister(boolean hintRegister) {
		this.hintRegister = hintRegister;
	}

	public void setLeaderboards(List<Leaderboard> leaderboards) {
		this.leaderboards = leaderboards;
	}

	public void setRegisterCancelable(boolean registerCancelable) {
		this.registerCancelable = registerCancelable;
	}

	public boolean getHintRegister() {
		return hintRegister;
	}

	public void setDisableFloatIcon(boolean disableFloatIcon) {
		this.disableFloatIcon = disableFloatIcon;
	}

	public boolean getRegisterCancelable() {
		return registerCancelable;
	}

	public List<AchievementInfo> getAchievements() {
		return achievements;
	}

	public void setDisableFloatHint(boolean disableFloatHint) {
		this.disableFloatHint = disableFloatHint;
	}

	public List<Leaderboard> getLeaderboards() {
		return leaderboards;
	}

	public void setHideWiBox(boolean hideWiBox) {
		this.hideWiBox = hideWiBox;
	}

	public boolean getDisableFloatIcon() {
		return disableFloatIcon;
	}

	public boolean getDisableFloatHint() {
		return disableFloatHint;
	}

	public boolean getHideWiBox() {
		return hideWiBox;
	}
}
