package com.wiyun.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.wiyun.stubs.GameServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Shared set-up of the Robolectric tests: the server stand-in, WiGame.init as the game calls it,
 * and waiting for replies that arrive on CloudApi's worker thread.
 */
public class TestSupport {
	public static GameServer startServer() throws Exception {
		GameServer server = new GameServer();
		server.start();
		server.use();
		WiGame.gameConfig = null;
		WiGame.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		// init's config request is answered after every reply still on its way to an earlier
		// test, which may have set a user again
		await(() -> WiGame.gameConfig != null);
		WiGame.exitSession();
		return server;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached in time");
	}
}
