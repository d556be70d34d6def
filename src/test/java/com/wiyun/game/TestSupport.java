/*
 * Holds the state every Robolectric test shares: the GameServer, the Messages WiGame reports to
 * the game's Handler, and the screens a test opened. startServer must run before any screen is
 * opened and stopServer after the last one. In between, start opens screens and view, type and
 * click act on them by resource name. result and await run the main looper until replies from
 * background threads have been delivered.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.wiyun.game.model.data.Purchase2;
import com.wiyun.stubs.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the Robolectric tests: the server stand-in, WiGame.init as the game calls it,
 * the screens a test opens, and waiting for replies that arrive on CloudApi's worker thread.
 */
public class TestSupport {
	/** What reaches the Handler the game gave WiGame.init. */
	public static final List<Message> results = new ArrayList<Message>();
	/**
	 * Controllers of the screens opened through start, kept so they can later be taken through
	 * pause, stop and destroy.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	public static GameServer startServer() throws Exception {
		GameServer server = new GameServer();
		server.start();
		server.use();
		// Cleared before init so that only Messages from this test's screens are counted.
		results.clear();
		// Reset so that the wait below sees the config fetched by this init, not one left over
		// from before.
		WiGame.gameConfig = null;
		WiGame.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the Looper recycles the original Message once handleMessage
				// returns.
				results.add(Message.obtain(msg));
			}
		});
		// init's config request is answered after every reply still on its way to an earlier
		// test, which may have set a user again
		await(() -> WiGame.gameConfig != null);
		WiGame.exitSession();
		return server;
	}

	/** Destroys the screens the test opened, ends the session and stops the stand-in. */
	public static void stopServer(GameServer server) {
		destroyFinished(true);
		WiGame.exitSession();
		server.stop();
	}

	/** Opens a screen; finished screens are destroyed first, as Android does. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		destroyFinished(false);
		// setup() runs create, start and resume, so the returned Activity is already showing its
		// layout.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** Destroys the finished screens (all when told), as the system does: their listeners are static state. */
	public static void destroyFinished(boolean all) {
		// Iterates over a copy because screens is modified inside the loop.
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(screens)) {
			if (all || c.get().isFinishing()) {
				c.pause().stop().destroy();
				screens.remove(c);
			}
		}
	}

	/** Waits for the one result a screen reports and checks its code and error code. */
	public static Purchase2 result(int what, WiGame.IAPErrorCode code) throws Exception {
		// Results are taken oldest first, so each call consumes exactly one report.
		await(() -> !results.isEmpty());
		Message m = results.remove(0);
		assertEquals(what, m.what);
		// Each reported Message is expected to carry a Purchase2 in obj.
		Purchase2 p = (Purchase2) m.obj;
		assertEquals(code, p.getErrorCode());
		return p;
	}

	public static View view(Activity a, String id) {
		// findViewById returns null when the current layout has no view with that id.
		return a.findViewById(ResourceHelper.getId(id));
	}

	public static void type(Activity a, String id, String text) {
		((EditText) view(a, id)).setText(text);
	}

	public static void click(Activity a, String id) {
		view(a, id).performClick();
	}

	public static void back(Activity a) {
		// Sends down and then up, since PurchaseDialog only reacts on the up event.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds, then runs what the
	 * replies posted to the main thread.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// With 20 ms sleeps, the loop checks the condition at most about 500 times within the ten
		// seconds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Running the main looper delivers what the worker threads posted; the sleep below
			// gives them time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached in time");
	}
}
