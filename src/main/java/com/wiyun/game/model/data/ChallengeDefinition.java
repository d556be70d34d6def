/*
 * Describes a challenge and parses it from several JSON shapes. parseDefinition reads prefixed
 * keys and requires both definition_id and app_id. parseById and parseFull key on id, and
 * parseByAppId keys on app_id only. The two Alias methods delegate unchanged. Every parser returns
 * null when its required key is empty and leaves unread fields null or 0.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 挑战定义，描述一个挑战。
 */
public class ChallengeDefinition {
	private String id;
	private String appId;
	private String name;
	private String icon;
	private String description;
	/**
	 * minPoint and maxPoint are the bid point limits; only parseFull sets them, from min_point and
	 * max_point.
	 */
	private int minPoint;
	private int maxPoint;
	/**
	 * Read from challenge_type, not type, and only in parseFull.
	 */
	private int type;

	/**
	 * 从json解析challenge definition对象。
	 *
	 * @param dict the json java object
	 * @return the java instance
	 */
	public static ChallengeDefinition parseDefinition(JSONObject dict) {
		ChallengeDefinition definition = new ChallengeDefinition();
		String definitionId = dict.optString("definition_id");
		String appId = dict.optString("app_id");
		// Example: definition_id "12" with an empty app_id returns null even though the id is
		// present.
		if (!TextUtils.isEmpty(definitionId) && !TextUtils.isEmpty(appId)) {
			definition.setId(definitionId);
			definition.setAppId(appId);
			definition.setName(dict.optString("definition_name"));
			definition.setIcon(dict.optString("definition_icon"));
		} else {
			definition = null;
		}
		return definition;
	}

	/**
	 * 从json解析challenge definition对象。
	 *
	 * @param dict the json java object
	 * @return the java instance
	 */
	public static ChallengeDefinition parseById(JSONObject dict) {
		// Fills id, name and icon from unprefixed keys; appId stays null.
		ChallengeDefinition definition = new ChallengeDefinition();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			definition = null;
		} else {
			definition.setId(id);
			definition.setName(dict.optString("name"));
			definition.setIcon(dict.optString("icon"));
		}
		return definition;
	}

	/**
	 * 从json解析challenge definition对象。
	 *
	 * @param dict the json java object
	 * @return the java instance
	 */
	public static ChallengeDefinition parseByAppId(JSONObject dict) {
		// Keys on app_id and leaves id null, so getId returns null for definitions built here,
		// including those that ChallengeEntry uses.
		ChallengeDefinition definition = new ChallengeDefinition();
		String id = dict.optString("app_id");
		if (TextUtils.isEmpty(id)) {
			definition = null;
		} else {
			definition.setAppId(id);
			definition.setName(dict.optString("name"));
			definition.setIcon(dict.optString("icon"));
		}
		return definition;
	}

	/**
	 * 从json解析challenge definition对象。
	 *
	 * @param dict the json java object
	 * @return the java instance
	 */
	public static ChallengeDefinition parseByAppIdAlias(JSONObject dict) {
		return parseByAppId(dict);
	}

	/**
	 * 从json解析challenge definition对象。
	 *
	 * @param dict the json java object
	 * @return the java instance
	 */
	public static ChallengeDefinition parseDefinitionAlias(JSONObject dict) {
		return parseDefinition(dict);
	}

	/**
	 * 从json解析challenge definition对象。
	 *
	 * @param dict the json java object
	 * @return the java instance
	 */
	public static ChallengeDefinition parseFull(JSONObject dict) {
		// The fullest form adds description, the bid range and type, but does not read appId.
		ChallengeDefinition definition = new ChallengeDefinition();
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			definition = null;
		} else {
			definition.setId(id);
			definition.setName(dict.optString("name"));
			definition.setIcon(dict.optString("icon"));
			definition.setDescription(dict.optString("description"));
			// A missing bound reads as 0.
			definition.setMinPoint(dict.optInt("min_point"));
			definition.setMaxPoint(dict.optInt("max_point"));
			definition.setType(dict.optInt("challenge_type"));
		}
		return definition;
	}

	/**
	 * 获取挑战定义ID
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置挑战定义类型
	 *
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 设置definition ID
	 *
	 * @param definitionId
	 */
	public void setId(String definitionId) {
		this.id = definitionId;
	}

	/**
	 * 获取definition名。
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置竞猜积分最小值
	 *
	 * @param p
	 */
	public void setMinPoint(int p) {
		this.minPoint = p;
	}

	/**
	 * 设置definition名字
	 *
	 * @param n
	 */
	public void setName(String n) {
		this.name = n;
	}

	/**
	 * 获取竞猜积分最小值
	 *
	 * @return the min point in bidding
	 */
	public int getMinPoint() {
		return minPoint;
	}

	/**
	 * 设置竞猜积分最大值
	 *
	 * @param p
	 */
	public void setMaxPoint(int p) {
		this.maxPoint = p;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * 获取竞猜积分最大值
	 *
	 * @return the max point in bidding
	 */
	public int getMaxPoint() {
		return maxPoint;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
