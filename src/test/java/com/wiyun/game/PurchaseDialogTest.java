package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.data.Purchase2;
import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The coin purchase screen as a game opens it, for a new user logged in on the server stand-in.
 * The static helpers serve the other purchase tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {
	private GameServer server;
	/** What reaches the Handler the game gave WiGame.init. */
	private final List<Message> results = new ArrayList<Message>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Starts the stand-in, inits WiGame with a recording game handler and logs a new user in. */
	static GameServer loginNewUser(final List<Message> results) throws Exception {
		GameServer server = TestSupport.startServer();
		WiGame.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(Message.obtain(msg));
			}
		});
		CloudApi.register("alice", "F", false);
		CloudApi.login("alice");
		TestSupport.await(() -> WiGame.getCurrentUser() != null);
		return server;
	}

	/** Waits for the one result the screen reports and checks its code and error code. */
	static Purchase2 result(final List<Message> results, int what, WiGame.IAPErrorCode code) throws Exception {
		TestSupport.await(() -> !results.isEmpty());
		Message m = results.remove(0);
		assertEquals(what, m.what);
		Purchase2 p = (Purchase2) m.obj;
		assertEquals(code, p.getErrorCode());
		return p;
	}

	static <T extends Activity> T openScreen(List<ActivityController<?>> screens, Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		screens.add(c);
		return c.get();
	}

	/** Destroys the finished screens, as the system does (their listeners are static state). */
	static void destroyFinished(List<ActivityController<?>> screens, boolean all) {
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(screens)) {
			if (all || c.get().isFinishing()) {
				c.pause().stop().destroy();
				screens.remove(c);
			}
		}
	}

	static View view(Activity a, String id) {
		return a.findViewById(ResourceHelper.getId(id));
	}

	static void typeVerifyCode(Activity a, GameServer server) {
		((EditText) view(a, "wy_et_vc")).setText(server.getVerifyCode(WiGame.sessionToken));
		view(a, "wy_b_buy").performClick();
	}

	private PurchaseDialog open(String alias, int quantity) {
		destroyFinished(screens, false);
		Intent i = new Intent().putExtra("alias", alias).putExtra("quantity", quantity).putExtra("item_extra", "x1");
		return openScreen(screens, PurchaseDialog.class, i);
	}

	@Before
	public void setUp() throws Exception {
		server = loginNewUser(results);
	}

	@After
	public void tearDown() {
		destroyFinished(screens, true);
		WiGame.exitSession();
		server.stop();
	}

	@Test
	public void buysWithGrantedCoinsAndTheVerifyCode() throws Exception {
		server.grantCoins("alice", 100);
		final PurchaseDialog d = open("sword", 2);
		TestSupport.await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		assertEquals("Buy Sword x 2 for 60 coins? Your balance: 100 coins.",
				((TextView) view(d, "wy_tv_hint")).getText().toString());
		assertNotNull(((ImageView) view(d, "wy_iv_code")).getDrawable());

		view(d, "wy_b_buy").performClick();
		assertEquals("Please enter the verify code", ShadowToast.getTextOfLatestToast());
		assertTrue(server.getPurchases().isEmpty());

		typeVerifyCode(d, server);
		Purchase2 p = result(results, 1011, WiGame.IAPErrorCode.E_OK);
		assertEquals(server.getPurchases().get(0).transactionId, new String(p.getReceipt(), "UTF-8"));
		assertTrue(d.isFinishing());
		assertEquals(40, server.getUser("alice").coins);
	}

	@Test
	public void shortOfCoinsLeadsToChargeBuyWithTheOrder() throws Exception {
		final PurchaseDialog d = open("level_pack", 1);
		TestSupport.await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		assertEquals("Charge and buy", ((Button) view(d, "wy_b_buy")).getText().toString());
		assertNull(server.getVerifyCode(WiGame.sessionToken));

		view(d, "wy_b_buy").performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(ChargeBuy.class.getName(), next.getComponent().getClassName());
		assertEquals("level_pack", next.getStringExtra("alias"));
		assertEquals(1, next.getIntExtra("quantity", 0));
		assertEquals("dlc_levels", next.getStringExtra("dlc_id"));
		assertEquals("x1", next.getStringExtra("item_extra"));
		assertTrue(d.isFinishing());
		assertTrue(results.isEmpty());
	}

	@Test
	public void aOneOffItemBoughtBeforeIsRestored() throws Exception {
		server.grantCoins("alice", 200);
		for (int round = 0; round < 2; round++) {
			final PurchaseDialog d = open("level_pack", 1);
			TestSupport.await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
			typeVerifyCode(d, server);
			result(results, round == 0 ? 1011 : 10112, WiGame.IAPErrorCode.E_OK);
		}
		assertEquals(100, server.getUser("alice").coins);
	}

	@Test
	public void cancelBackWrongCodeAndUnknownItemReportFailures() throws Exception {
		PurchaseDialog d = open("sword", 1);
		view(d, "wy_b_cancel").performClick();
		result(results, 10111, WiGame.IAPErrorCode.E_CANCELLED);
		assertTrue(d.isFinishing());

		d = open("sword", 1);
		d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(results.isEmpty());
		d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		result(results, 10111, WiGame.IAPErrorCode.E_CANCELLED);

		server.grantCoins("alice", 30);
		final PurchaseDialog w = open("sword", 1);
		TestSupport.await(() -> view(w, "wy_b_buy").getVisibility() == View.VISIBLE);
		((EditText) view(w, "wy_et_vc")).setText("wrong");
		view(w, "wy_b_buy").performClick();
		result(results, 10111, WiGame.IAPErrorCode.E_GENERAL);
		assertEquals(30, server.getUser("alice").coins);

		d = open("no_such_item", 1);
		result(results, 10111, WiGame.IAPErrorCode.E_NO_PRODUCT);
		assertTrue(d.isFinishing());
	}
}
