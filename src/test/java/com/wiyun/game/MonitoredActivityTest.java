/*
 * Tests MonitoredActivity's listeners. Adding the same listener twice still gives one call per
 * lifecycle step, and a listener removed between start and stop hears only the steps before its
 * removal. Recorder logs each callback's name in order.
 */
package com.wiyun.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitoredActivityTest {
	static class Recorder implements MonitoredActivity.Listener {
		final List<String> heard = new ArrayList<String>();

		public void onCreated(MonitoredActivity a) {
			heard.add("created");
		}

		public void onStarted(MonitoredActivity a) {
			heard.add("started");
		}

		public void onStopped(MonitoredActivity a) {
			heard.add("stopped");
		}

		public void onDestroyed(MonitoredActivity a) {
			heard.add("destroyed");
		}
	}

	@Test
	public void listenersHearEachStepOnceAndNothingAfterRemoval() {
		ActivityController<MonitoredActivity> controller = Robolectric.buildActivity(MonitoredActivity.class);
		Recorder stays = new Recorder();
		Recorder leaves = new Recorder();
		controller.get().addListener(stays);
		// The duplicate add must not cause a duplicate call, as the single entries in stays show.
		controller.get().addListener(stays);
		controller.get().addListener(leaves);

		controller.create().start();
		// Removal between start and stop leaves "leaves" with only created and started.
		controller.get().removeListener(leaves);
		controller.stop().destroy();

		assertEquals("[created, started, stopped, destroyed]", stays.heard.toString());
		assertEquals("[created, started]", leaves.heard.toString());
	}
}
