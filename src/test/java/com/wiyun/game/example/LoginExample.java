package com.wiyun.game.example;

import android.content.Intent;
import android.widget.EditText;

import com.wiyun.game.Login;
import com.wiyun.game.ResourceHelper;
import com.wiyun.game.TestSupport;
import com.wiyun.game.WiGame;
import com.wiyun.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
			ActivityController<Login> controller = Robolectric.buildActivity(Login.class, new Intent()).setup();
			final Login login = controller.get();
			String nickname = System.getProperty("nickname", "player1");
			System.out.println("Typing nickname: " + nickname);
			((EditText) login.findViewById(ResourceHelper.getId("wy_et_username"))).setText(nickname);
			login.findViewById(ResourceHelper.getId("wy_b_submit")).performClick();
			TestSupport.await(() -> WiGame.getCurrentUser() != null && login.isFinishing());
			System.out.println("Logged in as: " + WiGame.getCurrentUser().getName());
			controller.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}
}
