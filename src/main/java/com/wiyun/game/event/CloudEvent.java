/*
 * Carries one server reply through the dispatcher. type picks the handling, requestId ties the
 * reply to the id CloudApi returned for the request, data holds a payload whose class depends on
 * type, and propagate lets a handler stop delivery.
 */
package com.wiyun.game.event;

import java.util.Map;

/**
 * One reply of the game server, dispatched by CloudEventDispatcher on CloudApi's worker thread.
 */
public class CloudEvent {
	public int type;
	public boolean failed;
	/**
	 * Handlers cast it by type: for example, a UserProfile for 6 and 19, a GameConfig for 200, and
	 * the message String for a failed login.
	 */
	public Object data;
	public Object extra;
	public Object tag;
	public int statusCode;
	public int resultCode;
	public long requestId;
	/**
	 * A listener or interceptor sets this to false to stop the dispatch.
	 */
	public boolean propagate = true;

	/**
	 * The parameters the request was sent with.
	 */
	public Map<String, String> params;

	public CloudEvent(int type, long requestId, Map<String, String> params) {
		this.type = type;
		this.requestId = requestId;
		this.params = params;
	}

	/**
	 * The value of the named request parameter, or null.
	 */
	public String getParam(String name) {
		return params == null ? null : params.get(name);
	}
}
