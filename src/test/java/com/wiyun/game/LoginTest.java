package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private GameServer server;
	private ActivityController<Login> controller;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		WiGame.exitSession();
		server.stop();
	}

	@Test
	public void registersANewAccountAndLogsItIn() throws Exception {
		controller = Robolectric.buildActivity(Login.class, new Intent()).setup();
		final Login login = controller.get();
		((EditText) login.findViewById(ResourceHelper.getId("wy_et_username"))).setText("alice");
		login.findViewById(ResourceHelper.getId("wy_b_submit")).performClick();

		TestSupport.await(() -> WiGame.getCurrentUser() != null && login.isFinishing());
		assertEquals("alice", WiGame.getCurrentUser().getName());
		assertNotNull(server.getUser("alice"));
	}
}
