/*
 * Parses a serializable pair of small and big image URLs, plus an optional name, from JSON.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ImageSet implements Serializable {
	private String smallUrl;
	private String bigUrl;
	private String name;

	public static final ImageSet parse(JSONObject dict) {
		ImageSet result = new ImageSet();
		String smallUrl = dict.optString("small");
		String bigUrl = dict.optString("big");
		// Both URLs must be non-empty: an object with only "small" set yields null, while a
		// missing name just becomes an empty string.
		if (TextUtils.isEmpty(smallUrl) || TextUtils.isEmpty(bigUrl)) {
			return null;
		}
		result.setSmallUrl(smallUrl);
		result.setBigUrl(bigUrl);
		result.setName(dict.optString("name"));
		return result;
	}

	public String getBigUrl() {
		return bigUrl;
	}

	public void setSmallUrl(String smallImageUrl) {
		this.smallUrl = smallImageUrl;
	}

	public void setBigUrl(String bigImageUrl) {
		this.bigUrl = bigImageUrl;
	}

	public void setName(String name) {
		this.name = name;
	}
}
