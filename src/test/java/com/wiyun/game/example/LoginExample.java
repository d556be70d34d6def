/*
 * Opens the Login screen on a freshly started GameServer and types the nickname from the nickname
 * system property, or player1 if it is not set. It then submits and waits until WiGame has a
 * current user and Login is finishing before printing the name. The finally block stops the server
 * and destroys the screen even when the wait fails.
 */
package com.wiyun.game.example;

import android.content.Intent;

import com.wiyun.game.Login;
import com.wiyun.game.TestSupport;
import com.wiyun.game.WiGame;
import com.wiyun.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the host app's part of a first start, run under Robolectric against
 * the server stand-in. Run with: mvn -q test -Dtest=LoginExample -Dnickname=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
	@Test
	public void run() throws Exception {
		GameServer server = TestSupport.startServer();
		try {
			final Login login = TestSupport.start(Login.class, new Intent());
			String nickname = System.getProperty("nickname", "player1");
			System.out.println("Typing nickname: " + nickname);
			TestSupport.type(login, "wy_et_username", nickname);
			TestSupport.click(login, "wy_b_submit");
			TestSupport.await(() -> WiGame.getCurrentUser() != null && login.isFinishing());
			System.out.println("Logged in as: " + WiGame.getCurrentUser().getName());
		} finally {
			TestSupport.stopServer(server);
		}
	}
}
