/*
 * Drives the bid picker screen for a logged-in user whose honor is set to 50, and checks that
 * typed bids are turned away with a toast when they are below the minimum, above the maximum or
 * above the user's points. It also checks that an accepted bid, the zero button and the cancel
 * button each finish the screen with the matching result. Every screen is started through open,
 * which must finish updating the user before the screen reads the prompt and the honor limit.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BidPickerTest extends LoggedInTest {
	/**
	 * Gives the server user 50 points, refreshes, and starts the screen only once the refreshed
	 * honor is visible. Without the wait, the prompt and the points check could read the honor
	 * from before the refresh.
	 */
	private BidPicker open(int min, int max) throws Exception {
		server.getUser("bob").points = 50;
		CloudApi.refreshUserInfo();
		await(() -> WiGame.getCurrentUser().getHonor() == 50);
		return start(BidPicker.class, new Intent().putExtra("min", min).putExtra("max", max));
	}

	/**
	 * Types the bid into the edit box and presses the main button, which validates the bid and
	 * either toasts or finishes.
	 */
	private void bid(BidPicker b, String value) {
		type(b, "wy_edit", value);
		click(b, "wy_button");
	}

	@Test
	public void checksTheBidAgainstMinMaxAndHonorAndReturnsIt() throws Exception {
		BidPicker b = open(10, 80);
		assertEquals("Bet from 10 to 80 points. You have 50 points.",
				((TextView) view(b, "wy_text")).getText().toString());
		// The edit box starts with the minimum already filled in.
		assertEquals("10", ((EditText) view(b, "wy_edit")).getText().toString());
		bid(b, "5");
		assertEquals("The bet is below the minimum", ShadowToast.getTextOfLatestToast());
		bid(b, "90");
		assertEquals("The bet is above the maximum", ShadowToast.getTextOfLatestToast());
		// 60 lies inside 10..80 but exceeds the 50 points, so the honor check stands apart from
		// the range check.
		bid(b, "60");
		assertEquals("The bet is more than your points", ShadowToast.getTextOfLatestToast());
		// None of the rejected bids has finished the screen yet.
		assertFalse(b.isFinishing());
		bid(b, "40");
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(40, shadowOf(b).getResultIntent().getIntExtra("value", -1));
	}

	@Test
	public void unlimitedMaxStillCapsAtHonorAndTheOtherButtonsReturnZeroOrCancel() throws Exception {
		// A max of 0 is shown as "unlimited", yet 1000 is still refused against the 50 points.
		BidPicker b = open(10, 0);
		assertEquals("Bet from 10 to unlimited points. You have 50 points.",
				((TextView) view(b, "wy_text")).getText().toString());
		bid(b, "1000");
		assertEquals("The bet is more than your points", ShadowToast.getTextOfLatestToast());
		// The second button finishes with RESULT_OK and a value of 0, whatever was typed.
		click(b, "wy_button2");
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(0, shadowOf(b).getResultIntent().getIntExtra("value", -1));

		// Started directly with no max extra. The third button finishes with RESULT_CANCELED.
		BidPicker c = start(BidPicker.class, new Intent().putExtra("min", 10));
		click(c, "wy_button3");
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
	}
}
