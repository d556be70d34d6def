/*
 * Sends a WiGame.ScoreRecord to the SubmitScore screen through the pending_score extra and checks
 * what the GameServer's reply puts on it: the rank or best-score label, the formatted score, the
 * promo block and where each link leads. submit is the entry point of every test. It returns only
 * after the rank label shows the expected text, which is also the sign that the server reply has
 * been handled.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SubmitScoreTest extends LoggedInTest {
	/**
	 * Waits on the label text rather than on time, then requires the leaderboard button to be
	 * enabled, which holds even when the submit fails.
	 */
	private SubmitScore submit(String leaderboardId, int score, final String expectedRank) throws Exception {
		WiGame.ScoreRecord r = new WiGame.ScoreRecord();
		r.leaderboardId = leaderboardId;
		r.score = score;
		final SubmitScore s = start(SubmitScore.class, new Intent().putExtra("pending_score", r));
		await(() -> expectedRank.equals(text(s, "wy_tv_rank")));
		assertTrue(view(s, "wy_b_open_leaderboard").isEnabled());
		return s;
	}

	private static String text(SubmitScore s, String name) {
		return ((TextView) view(s, name)).getText().toString();
	}

	/**
	 * Encodes a 16x16 RGB image as PNG so the server can serve a real icon for the screen to
	 * decode.
	 */
	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void sendsTheScoreAndShowsTodaysRankAndThePromo() throws Exception {
		// The icon field holds the id that addImage returns; org.json accepts the single-quoted
		// values.
		server.setPromo("{'title':'Also try','name':'Space Race','desc':'A racing game','icon':'"
				+ server.addImage(png()) + "','link':'http://games.example/space'}");
		final SubmitScore s = submit("lb_time", 65005, "Your rank today is 1");
		assertEquals(Integer.valueOf(65005), server.getBestScore("lb_time", "bob"));
		// 65005 on lb_time is shown as a time: 65 s and 5 ms, so 1:05.005.
		assertEquals("1:05.005", text(s, "wy_tv_score"));
		assertEquals("bob", text(s, "wy_tv_username"));
		assertEquals("Also try", text(s, "wy_tv_title"));
		assertEquals("Space Race", text(s, "wy_tv_name"));
		assertEquals("A racing game", text(s, "wy_tv_desc"));
		final ImageView icon = (ImageView) view(s, "wy_iv_icon");
		// The icon loads after the texts, so it needs its own wait.
		await(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);

		click(s, "wy_info_area");
		Intent browser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://games.example/space", browser.getDataString());

		click(s, "wy_b_open_leaderboard");
		Intent home = shadowOf(s).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals("leaderboard?leaderboard_id=lb_time", home.getStringExtra("path"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void aWorseScoreShowsTheBestOnAUniqueBoardElseItsRankAndAPromoPathOpensTheWebUi() throws Exception {
		// On lb_unique a lower second score shows the best, 900, instead of a rank. On lb_score
		// the lower 800 is ranked 2 below the earlier 1200, which stays the stored best.
		submit("lb_unique", 900, "Your rank today is 1");
		submit("lb_unique", 500, "Your best score is 900");
		submit("lb_score", 1200, "Your rank today is 1");
		server.setPromo("{'title':'News','name':'Cup','desc':'Join','link':'topic?id=5'}");
		SubmitScore s = submit("lb_score", 800, "Your rank today is 2");
		assertEquals(Integer.valueOf(1200), server.getBestScore("lb_score", "bob"));

		// A promo link without a scheme opens Home with the link as its path instead of opening a
		// browser.
		click(s, "wy_info_area");
		Intent home = shadowOf(s).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals("topic?id=5", home.getStringExtra("path"));
	}

	@Test
	public void aFailedSubmitShowsTheCachedLabelWithoutPromo() throws Exception {
		// lb_gone gets the saved-for-later label, and both the promo area and the progress panel
		// end up hidden.
		SubmitScore s = submit("lb_gone", 10, "Your score is saved and will be submitted later");
		assertEquals(View.GONE, view(s, "wy_info_area").getVisibility());
		assertEquals(View.INVISIBLE, view(s, "wy_ll_progress_panel").getVisibility());
	}
}
