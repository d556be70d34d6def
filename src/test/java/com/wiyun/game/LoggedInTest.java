/*
 * Before each subclass test, starts a server, registers and logs in "bob", and waits until both
 * the current user and the game config are set. Screens opened by the tests need both.
 */
package com.wiyun.game;

import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the screen and purchase tests: the stand-in server, WiGame.init, a new user "bob"
 * logged in, and the screens started, all destroyed afterwards (so their cloud listeners and
 * receivers go).
 */
abstract class LoggedInTest {
	GameServer server;

	@Before
	public void logIn() throws Exception {
		server = TestSupport.startServer();
		CloudApi.register("bob", "M", false);
		CloudApi.login("bob");
		TestSupport.await(() -> WiGame.getCurrentUser() != null && WiGame.gameConfig != null);
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
		// Clearing gameConfig makes the next setup's wait depend on a freshly fetched config.
		WiGame.gameConfig = null;
	}
}
