/*
 * Activity base class that tells registered listeners when it is created, started, stopped or
 * destroyed. Each listener receives the activity itself, and EmptyListener lets a caller override
 * only the callbacks it needs.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends Activity {

	private final ArrayList<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Only listeners added before super.onCreate runs here, for example by a subclass, will
	 * receive onCreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		for (Listener listener : listeners) {
			listener.onCreated(this);
		}
	}

	@Override
	protected void onDestroy() {
		// The superclass runs first, so listeners are told after the activity has already stopped
		// or been destroyed.
		super.onDestroy();
		for (Listener listener : listeners) {
			listener.onDestroyed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Listener listener : listeners) {
			listener.onStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (Listener listener : listeners) {
			listener.onStopped(this);
		}
	}

	public void addListener(Listener listener) {
		// Adding the same listener twice is ignored, so each listener gets each callback once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public static interface Listener {
		public void onStarted(MonitoredActivity activity);

		public void onStopped(MonitoredActivity activity);

		public void onCreated(MonitoredActivity activity);

		public void onDestroyed(MonitoredActivity activity);
	}

	/**
	 * No-op implementation to extend when only some lifecycle callbacks are needed.
	 */
	public static class EmptyListener implements Listener {
		@Override
		public void onStarted(MonitoredActivity activity) {
		}

		@Override
		public void onStopped(MonitoredActivity activity) {
		}

		@Override
		public void onCreated(MonitoredActivity activity) {
		}

		@Override
		public void onDestroyed(MonitoredActivity activity) {
		}
	}
}
