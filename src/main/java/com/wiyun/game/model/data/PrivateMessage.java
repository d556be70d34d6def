/*
 * Parses a private message from JSON, keeping its id, the sender's user id, the body text and the
 * send time.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class PrivateMessage {
	private String id;
	private String content;
	private long sentTime;
	private String userId;


	public static PrivateMessage parse(JSONObject j) {
		PrivateMessage result = new PrivateMessage();

		String id = j.optString("id");
		String userId = j.optString("user_id"); 
		// Both "id" and "user_id" must be non-empty or the parse returns null. The body may be
		// empty, and a missing sent time becomes 0.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			return null;
		}
		result.setId(id);
		result.setUserId(userId);
		result.setContent(j.optString("body"));
		result.setSentTime(j.optLong("sent_time"));
		return result;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
