/*
 * One shared instance. Handlers register through the add methods and are called in the order they
 * were added, interceptors first.
 */
package com.wiyun.game.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each event to the interceptors, then to the listeners, until one of them clears
 * propagate. Each round works on a copy of the lists, so a callee may add or remove itself.
 */
public class CloudEventDispatcher {
	private static final CloudEventDispatcher instance = new CloudEventDispatcher();

	private final List<CloudInterceptor> interceptors = new ArrayList<CloudInterceptor>();
	private final List<CloudEventListener> listeners = new ArrayList<CloudEventListener>();

	private CloudEventDispatcher() {
	}

	public static CloudEventDispatcher getInstance() {
		return instance;
	}

	public synchronized void addListener(CloudEventListener l) {
		// Null and an already registered handler are ignored, so registering twice never delivers
		// twice.
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public synchronized void removeListener(CloudEventListener l) {
		listeners.remove(l);
	}

	public synchronized void addInterceptor(CloudInterceptor i) {
		if (i != null && !interceptors.contains(i)) {
			interceptors.add(i);
		}
	}

	public synchronized void removeInterceptor(CloudInterceptor i) {
		interceptors.remove(i);
	}

	public void dispatch(CloudEvent event) {
		List<CloudInterceptor> is;
		List<CloudEventListener> ls;
		// Callbacks run outside the lock on the dispatching thread, so a slow handler does not
		// block registration.
		synchronized (this) {
			is = new ArrayList<CloudInterceptor>(interceptors);
			ls = new ArrayList<CloudEventListener>(listeners);
		}
		for (CloudInterceptor i : is) {
			i.onInterceptCloudEvent(event);
			// An interceptor that clears propagate hides the event from every listener.
			if (!event.propagate) {
				return;
			}
		}
		// A handler added during this dispatch first sees the next event; one removed during it
		// still gets this one.
		for (CloudEventListener l : ls) {
			l.onCloudEvent(event);
			if (!event.propagate) {
				return;
			}
		}
	}
}
