/*
 * Tests that WiGame.startUI and openLeaderboard start Home with a path, and that Home's web view
 * loads that path under /m/ on the server. It also checks that posts made in ComposeTopic make an
 * open Home reload or jump to a topic.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends LoggedInTest {
	private String page(String path) {
		return "http://127.0.0.1:" + server.getPort() + "/m/" + path;
	}

	private Home openedHome(Activity game) {
		// Robolectric only records the started intent, so Home is started from it by hand.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Home.class.getName(), intent.getComponent().getClassName());
		return start(Home.class, intent);
	}

	private static String url(Home home) {
		return shadowOf(home.webView).getLastLoadedUrl();
	}

	@Test
	public void startUiAndOpenLeaderboardOpenTheStandInsPages() {
		Activity game = start(Activity.class, new Intent());
		WiGame.startUI("forum?tab=new");
		assertEquals(page("forum?tab=new"), url(openedHome(game)));
		WiGame.openLeaderboard("lb_score");
		// The leaderboard id is passed as the leaderboard_id query.
		assertEquals(page("leaderboard?leaderboard_id=lb_score"), url(openedHome(game)));
	}

	@Test
	public void postsReloadTheWebUiAndAReplyOpensTheTopicsLastPage() throws Exception {
		Activity game = start(Activity.class, new Intent());
		WiGame.startUI("forum");
		Home home = openedHome(game);

		// Mode 1 reloads the current page. Mode 2 instead loads the last page of topic t9.
		post(1);
		assertEquals(1, shadowOf(home.webView).getReloadInvocations());
		assertEquals(page("forum"), url(home));
		post(2);
		assertEquals(page("topic?id=t9&start=-1&last=true"), url(home));
	}

	private void post(int mode) throws Exception {
		// topic_id is what a mode-2 post uses to build the topic url.
		final ComposeTopic c = start(ComposeTopic.class, new Intent().putExtra("post_mode", mode).putExtra("topic_id", "t9"));
		type(c, "wy_et_title", "Hi");
		type(c, "wy_et_content", "hello");
		click(c, "wy_b_post");
		await(() -> c.isFinishing());
	}
}
