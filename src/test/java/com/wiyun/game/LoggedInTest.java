package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;

import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screen tests of the community, score, gallery and web UI jobs: the stand-in server,
 * WiGame.init, a new user "bob" logged in, and the screens started, all destroyed afterwards (so
 * their cloud listeners and receivers go).
 */
abstract class LoggedInTest {
	GameServer server;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void logIn() throws Exception {
		server = TestSupport.startServer();
		CloudApi.register("bob", "M", false);
		CloudApi.login("bob");
		TestSupport.await(() -> WiGame.getCurrentUser() != null && WiGame.gameConfig != null);
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens)
			c.destroy();
		WiGame.exitSession();
		WiGame.gameConfig = null;
		server.stop();
	}
}
