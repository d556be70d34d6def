/*
 * Parses one download link from JSON, requiring a non-empty "url" and copying the icon, name,
 * market name, note and platform strings.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Download url definition object
 * 
 */
public class DownloadLink {
	private String url;
	private String iconUrl;
	private String name;
	private String marketName;
	private String note;
	private String platform;


	public static final DownloadLink parse(JSONObject dict) {
		DownloadLink result = new DownloadLink();
		String url = dict.optString("url");
		// An empty or missing url yields null instead of a partly filled link.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		result.setUrl(url);
		result.setIconUrl(dict.optString("icon"));
		result.setName(dict.optString("name"));
		result.setMarketName(dict.optString("market_name"));
		result.setNote(dict.optString("note"));
		// Platform falls back to "android" only when the key is absent. The other fields fall back
		// to empty strings.
		result.setPlatform(dict.optString("platform", "android"));
		return result;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
