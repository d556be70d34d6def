/*
 * Implemented by WiGame and UseAnotherAccount. Clearing the event's propagate here keeps the event
 * from the listeners.
 */
package com.wiyun.game.event;

/**
 * Sees every event before the listeners do.
 */
public interface CloudInterceptor {
	void onInterceptCloudEvent(CloudEvent event);
}
