/*
 * Tests MMPurchaseDialog with WiGame.mmOnly on; the Before and After methods set and reset it
 * because it is static. Without enough coins, buying charges through MM, which creates an order
 * that stays unpaid. With enough coins, buying goes through the verify code. Cancel, back and a
 * verify code that fails to load each finish the screen, and result then takes the code that was
 * reported.
 */
package com.wiyun.game;

import static com.wiyun.game.PurchaseDialogTest.typeVerifyCode;
import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudInterceptor;
import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The MM purchase screen: coins as in PurchaseDialog, else a charge through MM in-app payment.
 */
@RunWith(RobolectricTestRunner.class)
public class MMPurchaseDialogTest extends LoggedInTest {
	private MMPurchaseDialog open(String alias) {
		return start(MMPurchaseDialog.class, new Intent().putExtra("alias", alias));
	}

	@Before
	public void mmOnly() {
		WiGame.mmOnly = true;
	}

	@After
	public void notMMOnly() {
		WiGame.mmOnly = false;
	}

	@Test
	public void shortOfCoinsChargesThroughMMWhichAnswersUnpaid() throws Exception {
		final MMPurchaseDialog d = open("shield");
		// The buy button appears only once the screen has loaded. With no coins granted, its label
		// offers to charge.
		await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		assertEquals("Charge and buy", ((Button) view(d, "wy_b_buy")).getText().toString());

		click(d, "wy_b_buy");
		await(() -> d.isFinishing());
		destroyFinished(false);
		result(10111, WiGame.IAPErrorCode.E_CANCELLED);
		// The charge created a server order for the alias, but MM left it unpaid, so no purchase
		// exists.
		GameServer.Order o = server.getOrders().get(0);
		assertEquals("shield", o.alias);
		assertFalse(o.paid);
		assertTrue(server.getPurchases().isEmpty());
	}

	@Test
	public void cancelAndBackReportOneCancelEach() throws Exception {
		// Round 0 uses the cancel button and round 1 the back key. Each round must report a single
		// cancel.
		for (int round = 0; round < 2; round++) {
			MMPurchaseDialog d = open("sword");
			if (round == 0) {
				click(d, "wy_b_cancel");
			} else {
				back(d);
			}
			destroyFinished(false);
			result(10111, WiGame.IAPErrorCode.E_CANCELLED);
			shadowOf(Looper.getMainLooper()).idle();
			// results must be empty after result takes one report, so a duplicate report would
			// fail here.
			assertTrue(results.isEmpty());
		}
	}

	@Test
	public void aVerifyCodeThatCannotBeLoadedReportsOneFailure() throws Exception {
		server.grantCoins("bob", 50);
		// When an event of type 109 passes, the session token is replaced with "expired", which is
		// what makes the verify code fail to load.
		CloudInterceptor expire = e -> {
			if (e.type == 109)
				WiGame.sessionToken = "expired";
		};
		CloudEventDispatcher.getInstance().addInterceptor(expire);
		try {
			final MMPurchaseDialog d = open("shield");
			await(() -> d.isFinishing());
		} finally {
			// Removed in finally, so the interceptor cannot reach later tests even if the wait
			// fails.
			CloudEventDispatcher.getInstance().removeInterceptor(expire);
		}
		destroyFinished(false);
		result(10111, WiGame.IAPErrorCode.E_GENERAL);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
	}

	@Test
	public void enoughCoinsBuyWithTheVerifyCode() throws Exception {
		server.grantCoins("bob", 50);
		final MMPurchaseDialog d = open("shield");
		await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		typeVerifyCode(d, server);
		await(() -> d.isFinishing());
		destroyFinished(false);
		result(1011, WiGame.IAPErrorCode.E_OK);
		assertTrue(results.isEmpty());
		// 50 coins granted and 0 left means the shield cost exactly 50.
		assertEquals(0, server.getUser("bob").coins);
	}
}
