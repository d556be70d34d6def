/*
 * Turns one JSON message object into a Message2, or returns null when id, app_id or user_id is
 * missing or empty. The other fields are optional: absent string keys become empty strings and an
 * absent sent_time becomes 0.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class Message2 {
	private String id;
	private String appId;
	private String appName;
	private String appIcon;
	private String userId;
	private String username;
	private String avatar;
	private String messageText;
	private long sentTime;
	private boolean female;

	public void setId(String id) {
		this.id = id;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}

	public static Message2 fromJson(JSONObject dict) {
		Message2 msg = new Message2();

		final String id = dict.optString("id");
		final String appId = dict.optString("app_id");
		final String userId = dict.optString("user_id");
		// These three keys are required; {"id":"1","app_id":"2"} returns null because user_id
		// reads as an empty string.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(appId)
				|| TextUtils.isEmpty(userId)) {
			msg = null;
		} else {
			msg.setId(id);
			msg.setAppId(appId);
			msg.setUserId(userId);
			msg.setAppName(dict.optString("app_name"));
			msg.setAppIcon(dict.optString("app_icon"));
			msg.setUsername(dict.optString("username"));
			msg.setAvatar(dict.optString("avatar"));
			msg.setMessageText(dict.optString("message"));
			msg.setSentTime(dict.optLong("sent_time"));
			// Only a gender of "F" or "f" marks the sender female; "M", any other text or a
			// missing key gives false.
			msg.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		}

		return msg;
	}
}
