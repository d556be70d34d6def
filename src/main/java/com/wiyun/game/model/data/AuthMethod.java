/*
 * Builds an AuthMethod from a JSON object by copying its "type", "name" and "auth_method" strings.
 * Missing keys become empty strings rather than null, and the parse never rejects input.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

/**
 * Authorization method definition
 * 
 */
public class AuthMethod {
	private String type;
	private String name;
	private String authMethod;

	public static AuthMethod parse(JSONObject dict) {
		AuthMethod authMethod = new AuthMethod();
		authMethod.setType(dict.optString("type"));
		authMethod.setName(dict.optString("name"));
		authMethod.setAuthMethod(dict.optString("auth_method"));
		return authMethod;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}
}
