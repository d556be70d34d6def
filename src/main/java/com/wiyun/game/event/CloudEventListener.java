/*
 * Receives each event once every interceptor has passed it on.
 */
package com.wiyun.game.event;

public interface CloudEventListener {
	void onCloudEvent(CloudEvent event);
}
