/*
 * Drives the Login screen end to end. Submitting a typed username registers a new account on the
 * GameServer, makes it the current user and finishes the screen.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		stopServer(server);
	}

	@Test
	public void registersANewAccountAndLogsItIn() throws Exception {
		final Login login = start(Login.class, new Intent());
		type(login, "wy_et_username", "alice");
		click(login, "wy_b_submit");

		// The register and login run asynchronously, so wait for both the user and the finish.
		await(() -> WiGame.getCurrentUser() != null && login.isFinishing());
		assertEquals("alice", WiGame.getCurrentUser().getName());
		// The server holding the user shows the account was created there and not only locally.
		assertNotNull(server.getUser("alice"));
	}
}
