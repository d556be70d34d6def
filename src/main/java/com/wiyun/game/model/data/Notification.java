/*
 * Parses one notification from JSON into a flat object. The common fields (id, type, body, time)
 * come from the top level, and the remaining fields come from the nested "params" object, chosen
 * by the type string. Only the fields mapped for the matched type are filled; the rest stay null,
 * false or 0. A missing id, a missing params object or an unknown type each make parse return
 * null.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class Notification {
	private String id;
	private String type; 
	private String body;
	/**
	 * Holds the raw "time" long as sent, or 0 when absent; no unit conversion is done here.
	 */
	private long time;
	/**
	 * Read from the outer object's "gender" key, not from params, and only for types that carry a
	 * user.
	 */
	private boolean female;

	// the following values are read from the "params" object
	private String userId;
	private String username;
	private String avatarUrl;
	private String appId;
	private String appName;
	private String appIconUrl;
	private String email;
	private String topicId;
	private String topicTitle;
	private String message;
	private String challengeId;
	private String achievementName;
	private int achievementPoint;

	/**
	 * The checks run in a fixed order: id first, then params, then the type dispatch. So an object
	 * with an id but no params returns null, even though the common fields were already set on the
	 * discarded instance.
	 */
	public static Notification parse(JSONObject j) {
		Notification result = new Notification();

		String id = j.optString("id");
		String type = j.optString("type");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		result.setId(id);
		result.setType(type);
		result.setBody(j.optString("body"));
		result.setTime(j.optLong("time"));

		JSONObject params = j.optJSONObject("params");
		// params must be a JSON object; a string or an array under that key also counts as
		// missing.
		if (params == null) {
			return null;
		}

		// Each branch calls equals on the constant, so a missing type (an empty string) falls
		// through to the final else and yields null.
		if ("app_share".equals(type)) {
			result.setUserId(params.optString("user_id"));
			result.setUsername(params.optString("username"));
			result.setAvatarUrl(params.optString("avatar"));
			result.setAppId(params.optString("app_id"));
			result.setAppName(params.optString("app_name"));
			result.setAppIconUrl(params.optString("app_icon"));
			result.setMessage(params.optString("message"));
			result.setFemale("F".equalsIgnoreCase(j.optString("gender")));
		} else if ("friends_accept".equals(type)) {
			result.setUserId(params.optString("user_id"));
			result.setUsername(params.optString("username"));
			result.setAvatarUrl(params.optString("avatar"));
			result.setFemale("F".equalsIgnoreCase(j.optString("gender")));
		} else if ("friends_invite".equals(type)) {
			result.setUserId(params.optString("user_id"));
			result.setUsername(params.optString("username"));
			result.setAvatarUrl(params.optString("avatar"));
			result.setMessage(params.optString("message"));
			result.setFemale("F".equalsIgnoreCase(j.optString("gender")));
		} else if ("join_accept".equals(type)) {
			result.setUserId(params.optString("user_id"));
			result.setUsername(params.optString("username"));
			result.setAvatarUrl(params.optString("avatar"));
			result.setEmail(params.optString("email"));
			result.setFemale("F".equalsIgnoreCase(j.optString("gender")));
		} else if ("messages_received".equals(type)) {
			result.setUserId(params.optString("user_id"));
			result.setUsername(params.optString("username"));
			result.setAvatarUrl(params.optString("avatar"));
			result.setFemale("F".equalsIgnoreCase(j.optString("gender")));
		} else if ("comment_new_reply".equals(type)) {
			result.setAppId(params.optString("app_id"));
			result.setTopicId(params.optString("topic_id"));
			result.setTopicTitle(params.optString("topic_title"));
		} else if ("challenge_completed".equals(type) || "challenge_to_user".equals(type)) {
			result.setUserId(params.optString("user_id"));
			result.setUsername(params.optString("username"));
			result.setAvatarUrl(params.optString("avatar"));
			result.setChallengeId(params.optString("challenge_id"));
			result.setAppId(params.optString("app_id"));
			result.setFemale("F".equalsIgnoreCase(j.optString("gender")));
		} else if ("unlock_sys_achievement".equals(type)) {
			result.setAchievementName(params.optString("achievement_name"));
			// A missing point defaults to 0 explicitly. This type sets no user fields.
			result.setAchievementPoint(params.optInt("achievement_point", 0));
		} else {
			return null;
		}

		return result;
	}

	public void setAchievementPoint(int achievementPoint) {
		this.achievementPoint = achievementPoint;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public void setAchievementName(String achievementName) {
		this.achievementName = achievementName;
	}

}
