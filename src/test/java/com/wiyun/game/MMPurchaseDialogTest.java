package com.wiyun.game;

import static com.wiyun.game.PurchaseDialogTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The MM purchase screen: coins as in PurchaseDialog, else a charge through MM in-app payment.
 */
@RunWith(RobolectricTestRunner.class)
public class MMPurchaseDialogTest {
	private GameServer server;
	private final List<Message> results = new ArrayList<Message>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private MMPurchaseDialog open(String alias) {
		destroyFinished(screens, false);
		return openScreen(screens, MMPurchaseDialog.class, new Intent().putExtra("alias", alias));
	}

	@Before
	public void setUp() throws Exception {
		server = loginNewUser(results);
		WiGame.mmOnly = true;
	}

	@After
	public void tearDown() {
		WiGame.mmOnly = false;
		destroyFinished(screens, true);
		WiGame.exitSession();
		server.stop();
	}

	@Test
	public void shortOfCoinsChargesThroughMMWhichAnswersUnpaid() throws Exception {
		final MMPurchaseDialog d = open("shield");
		TestSupport.await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		assertEquals("Charge and buy", ((Button) view(d, "wy_b_buy")).getText().toString());

		view(d, "wy_b_buy").performClick();
		TestSupport.await(() -> d.isFinishing());
		destroyFinished(screens, false);
		result(results, 10111, WiGame.IAPErrorCode.E_CANCELLED);
		GameServer.Order o = server.getOrders().get(0);
		assertEquals("shield", o.alias);
		assertFalse(o.paid);
		assertTrue(server.getPurchases().isEmpty());
	}

	@Test
	public void enoughCoinsBuyWithTheVerifyCode() throws Exception {
		server.grantCoins("alice", 50);
		final MMPurchaseDialog d = open("shield");
		TestSupport.await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		typeVerifyCode(d, server);
		TestSupport.await(() -> d.isFinishing());
		destroyFinished(screens, false);
		result(results, 1011, WiGame.IAPErrorCode.E_OK);
		assertTrue(results.isEmpty());
		assertEquals(0, server.getUser("alice").coins);
	}
}
