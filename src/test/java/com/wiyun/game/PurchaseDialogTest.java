/*
 * Drives PurchaseDialog the way a game opens it, with an item alias, a quantity and an item_extra,
 * against the GameServer holding bob's account, then checks both the screen and the server's
 * records. Each test grants the coins it needs and waits until the buy button is visible before it
 * reads the price text or types a code. What the dialog reports is read through result, which
 * takes Messages from TestSupport.results in arrival order. A test that opens several dialogs
 * therefore consumes each report before opening the next one, so every expected code is matched to
 * the right Message.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.data.Purchase2;
import com.wiyun.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The coin purchase screen as a game opens it, for a new user logged in on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest extends LoggedInTest {
	/**
	 * Types the code the server issued for the current session token, so the purchase passes the
	 * code check, then presses buy.
	 */
	static void typeVerifyCode(Activity a, GameServer server) {
		type(a, "wy_et_vc", server.getVerifyCode(WiGame.sessionToken));
		click(a, "wy_b_buy");
	}

	private PurchaseDialog open(String alias, int quantity) {
		// item_extra is fixed at x1 so the charge-and-buy test can check that it is forwarded
		// unchanged.
		Intent i = new Intent().putExtra("alias", alias).putExtra("quantity", quantity).putExtra("item_extra", "x1");
		return start(PurchaseDialog.class, i);
	}

	@Test
	public void buysWithGrantedCoinsAndTheVerifyCode() throws Exception {
		server.grantCoins("bob", 100);
		final PurchaseDialog d = open("sword", 2);
		await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		// 60 coins for two swords means 30 each, which is why 30 granted coins buy exactly one
		// sword in the failure test.
		assertEquals("Buy Sword x 2 for 60 coins? Your balance: 100 coins.",
				((TextView) view(d, "wy_tv_hint")).getText().toString());
		assertNotNull(((ImageView) view(d, "wy_iv_code")).getDrawable());

		// Pressing buy while the code field is still empty only shows a toast and sends nothing to
		// the server.
		click(d, "wy_b_buy");
		assertEquals("Please enter the verify code", ShadowToast.getTextOfLatestToast());
		assertTrue(server.getPurchases().isEmpty());

		typeVerifyCode(d, server);
		Purchase2 p = result(1011, WiGame.IAPErrorCode.E_OK);
		// The receipt bytes, read as UTF-8, are the transaction id the server recorded, and the
		// balance drops to 100 - 60 = 40.
		assertEquals(server.getPurchases().get(0).transactionId, new String(p.getReceipt(), "UTF-8"));
		assertTrue(d.isFinishing());
		assertEquals(40, server.getUser("bob").coins);
	}

	@Test
	public void shortOfCoinsLeadsToChargeBuyWithTheOrder() throws Exception {
		// No coins are granted here, so the dialog offers Charge and buy and the server never
		// issues a verify code.
		final PurchaseDialog d = open("level_pack", 1);
		await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		assertEquals("Charge and buy", ((Button) view(d, "wy_b_buy")).getText().toString());
		assertNull(server.getVerifyCode(WiGame.sessionToken));

		click(d, "wy_b_buy");
		// The dialog hands the order to ChargeBuy, adding the item's dlc_id from the server, and
		// finishes without reporting a result.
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
		server.grantCoins("bob", 200);
		// Both rounds buy the same item. The second round is expected to report 10112 instead of
		// 1011, and a balance of 200 ending at 100 shows that only one round charged the account.
		for (int round = 0; round < 2; round++) {
			final PurchaseDialog d = open("level_pack", 1);
			await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
			typeVerifyCode(d, server);
			result(round == 0 ? 1011 : 10112, WiGame.IAPErrorCode.E_OK);
		}
		assertEquals(100, server.getUser("bob").coins);
	}

	@Test
	public void cancelBackWrongCodeAndUnknownItemReportFailures() throws Exception {
		PurchaseDialog d = open("sword", 1);
		click(d, "wy_b_cancel");
		result(10111, WiGame.IAPErrorCode.E_CANCELLED);
		assertTrue(d.isFinishing());

		d = open("sword", 1);
		// Key down alone reports nothing; the cancel arrives only with key up.
		d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(results.isEmpty());
		d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		result(10111, WiGame.IAPErrorCode.E_CANCELLED);

		server.grantCoins("bob", 30);
		final PurchaseDialog w = open("sword", 1);
		await(() -> view(w, "wy_b_buy").getVisibility() == View.VISIBLE);
		// A wrong code fails with E_GENERAL and leaves the 30 coins untouched.
		type(w, "wy_et_vc", "wrong");
		click(w, "wy_b_buy");
		result(10111, WiGame.IAPErrorCode.E_GENERAL);
		assertEquals(30, server.getUser("bob").coins);

		// An unknown alias reports E_NO_PRODUCT and the dialog closes, so there is no buy button
		// to wait for.
		d = open("no_such_item", 1);
		result(10111, WiGame.IAPErrorCode.E_NO_PRODUCT);
		assertTrue(d.isFinishing());
	}
}
