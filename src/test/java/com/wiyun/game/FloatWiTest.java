/*
 * Tests the float overlay that WiGame adds to the game activity's content view once a login ends.
 * The overlay has a mask, a board panel, the float icon and, when the pending summary has entries,
 * a sliding bar. Each test builds a game Activity, logs in through the Login screen or CloudApi
 * against the GameServer from setUp, resumes the game, then drives the paused main looper with
 * idle so slides and timed hides run on Robolectric's clock. Views are found by child index in
 * android.R.id.content (0 mask, 1 panel, 2 icon, 3 bar), so the assertions depend on that add
 * order. tearDown restores every static WiGame field the tests change, because statics outlive a
 * test.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.image.ImageLoader;
import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The float overlay as WiGame joins it: attached to the game's activity when a login finishes,
 * its bars from the pending summary, the float icon and the board panel.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWiTest {
	private GameServer server;
	/**
	 * Null until a test builds the activity. The reset test destroys it itself and sets it back to
	 * null so tearDown does not destroy it twice.
	 */
	private ActivityController<Activity> game;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		// Destroying the activity is what releases the overlay's views and bitmaps, as the last
		// test checks.
		if (game != null)
			game.pause().stop().destroy();
		// These statics are written by the tests or by a login and would otherwise carry into the
		// next test. The values restored are the defaults the other tests assume.
		WiGame.pendingSummary = null;
		WiGame.gameConfig = null;
		WiGame.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		WiGame.floatIconPosition = WiGame.FloatIconPosition.TOP_LEFT;
		WiGame.floatBarSide = WiGame.FloatBarSide.LEFT;
		stopServer(server);
	}

	/** The game's activity, a login on the Login screen above it, then the game comes back. */
	private ViewGroup loginOverGame() throws Exception {
		// The game is set up and then paused so the Login screen sits above it. Resuming it later
		// is what lets the overlay attach.
		game = Robolectric.buildActivity(Activity.class).setup().pause();
		final Login login = start(Login.class, new Intent());
		type(login, "wy_et_username", "alice");
		click(login, "wy_b_submit");
		// The login answer comes back asynchronously, so wait until the screen is finishing rather
		// than for a fixed time.
		await(() -> login.isFinishing());
		destroyFinished(false);
		game.resume();
		// The content FrameLayout, which is where the overlay's views are added.
		return game.get().findViewById(android.R.id.content);
	}

	/** Re-reads the game config after the stand-in's flags changed, as WiGame.init does. */
	private void reloadConfig() throws Exception {
		// tearDown leaves gameConfig null, so this wait ends only when a config carrying the
		// server's new flags has been fetched.
		WiGame.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		await(() -> WiGame.gameConfig != null);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due in that time.
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static FrameLayout.LayoutParams lp(View v) {
		// The cast holds because the overlay views are children of the FrameLayout content view.
		return (FrameLayout.LayoutParams) v.getLayoutParams();
	}

	private void touch(float x, float y) {
		// A down and an up at the same point and time form a tap. The 400 ms idle afterwards lets
		// the panel's slide finish before anything is asserted.
		long t = SystemClock.uptimeMillis();
		game.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		game.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle(400);
	}

	private void back() {
		// Back is sent as a down and an up through the activity, so whatever view holds focus (the
		// mask when it is open) receives it.
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(400);
	}

	@Test
	public void attachesTheOverlayToTheGameWhenALoginFinishes() throws Exception {
		// BOTTOM_RIGHT is not the default TOP_LEFT, so the gravity assertion shows the setting is
		// read.
		WiGame.floatIconPosition = WiGame.FloatIconPosition.BOTTOM_RIGHT;
		ViewGroup content = loginOverGame();
		idle(0);

		// mask, board panel (portrait: two rows, a panel height above the top), icon
		assertEquals(3, content.getChildCount());
		assertEquals(View.INVISIBLE, content.getChildAt(0).getVisibility());
		View panel = content.getChildAt(1);
		assertEquals(2, ((ViewGroup) panel).getChildCount());
		// The closed panel sits exactly its own height above the top edge: for a height h the top
		// margin is -h. Opening sets the margin to 0.
		assertEquals(-lp(panel).height, lp(panel).topMargin);
		assertTrue(content.getChildAt(2) instanceof FloatIcon);
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, lp(content.getChildAt(2)).gravity);
		assertEquals(View.VISIBLE, content.getChildAt(2).getVisibility());

		// a second login end adds nothing
		WiGame.finishLogin();
		idle(0);
		assertEquals(3, content.getChildCount());
	}

	@Test
	public void aLoginThroughTheBindingPromptAttachesTheOverlayToTheGame() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup();
		// startUI is called while the game is still in front. The assertion at the end checks that
		// its path "me" survives the binding prompt and the AccountRetrieval skip.
		WiGame.startUI("me");
		game.pause();
		final Login login = start(Login.class, new Intent().putExtra("prompt_binding", true));
		type(login, "wy_et_username", "zelda");
		click(login, "wy_b_submit");
		await(() -> login.isFinishing());
		// Robolectric records started activities but does not launch them, so the next screen is
		// started by hand with process_pending.
		AccountRetrieval ar = start(AccountRetrieval.class, new Intent().putExtra("process_pending", true));
		click(ar, "wy_b_skip");
		destroyFinished(false);
		game.resume();
		idle(0);
		assertEquals("me", shadowOf(ar).getNextStartedActivity().getStringExtra("path"));
		assertEquals(3, ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void aLoginOnAnotherActivityTakesTheWholeOverlayAlong() throws Exception {
		ViewGroup first = loginOverGame();
		idle(0);
		// The first activity is stopped but kept alive while a second one takes the foreground.
		ActivityController<Activity> a = game.pause().stop();
		game = Robolectric.buildActivity(Activity.class).setup();
		// exitSession clears the current user, so the wait below can only end with the new login
		// of "bo".
		WiGame.exitSession();
		CloudApi.register("bo", "M", false);
		CloudApi.login("bo");
		await(() -> WiGame.getCurrentUser() != null);
		WiGame.finishLogin();
		idle(0);
		// The whole overlay moved: the first content view is empty and the new one holds all three
		// views.
		assertEquals(0, first.getChildCount());
		assertEquals(3, ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildCount());
		// The first activity is destroyed only after the check, so its content view still exists
		// when it is inspected.
		a.destroy();
	}

	@Test
	public void landscapePanelAndAHiddenIconThatOpenShows() throws Exception {
		// The flag must reach gameConfig before the login, because the overlay is built from the
		// config at attach time.
		server.setConfig("hide_wibox", true);
		reloadConfig();
		WiGame.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		ViewGroup content = loginOverGame();
		idle(0);

		// In landscape the panel has one row instead of the two it has in portrait.
		assertEquals(1, ((ViewGroup) content.getChildAt(1)).getChildCount());
		FloatIcon icon = (FloatIcon) content.getChildAt(2);
		assertEquals(View.INVISIBLE, icon.getVisibility());
		assertFalse(icon.floatWi.isActive());
		// open both shows the hidden icon and makes the overlay active.
		icon.floatWi.open();
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertTrue(icon.floatWi.isActive());
	}

	@Test
	public void withTheIconAndHintsDisabledTheMaskStillWorks() throws Exception {
		server.setConfig("disable_float_icon", true);
		server.setConfig("disable_float_hint", true);
		server.setPendingSummary("{'messages':[{'user_id':'u2','body':'hi','username':'bob'}]}");
		reloadConfig();
		ViewGroup content = loginOverGame();
		// The summary arrives after the login, so wait for it. With hints disabled it still adds
		// no bar, which leaves two children.
		await(() -> WiGame.pendingSummary != null);
		idle(0);

		// mask and board panel only: no icon, no bar
		assertEquals(2, content.getChildCount());
		View mask = content.getChildAt(0);
		// With no icon, the FloatWi is reached through a panel shortcut instead.
		FloatWi floatWi = floatWi(content);
		floatWi.openWithMask();
		assertEquals(View.VISIBLE, mask.getVisibility());
		// Back hides the mask, yet isActive stays true: closing the mask does not deactivate the
		// overlay.
		back();
		assertEquals(View.INVISIBLE, mask.getVisibility());
		assertTrue(floatWi.isActive());
	}

	/** An image already in the disk cache under the key the bars use for the url. */
	private static void cacheImage(String prefix, String url) throws Exception {
		// The bars look images up in ImageLoader's disk cache under GameUtils.buildKey(prefix,
		// url). Writing a PNG there lets an icon be filled from disk rather than from the url.
		File f = ImageLoader.getCacheFile(GameUtils.buildKey(prefix, url));
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		// The content is irrelevant; any decodable image gives the ImageView a non-null drawable.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static View find(View bar, String id) {
		// ResourceHelper.getId turns the id name into the resource id.
		return bar.findViewById(ResourceHelper.getId(id));
	}

	@Test
	public void oneBarSlidesInFromItsSideAndOutFiveSecondsLater() throws Exception {
		// Both a challenge and a message are pending, but only one bar shows, and its text is the
		// challenge's.
		server.setPendingSummary("{'challenges':[{'user_id':'u2','score':42,'from_username':'bob',"
				+ "'avatar':'http://127.0.0.1:1/bob.png'}],'messages':[{'user_id':'u2','body':'hi','username':'bob'}]}");
		cacheImage("p_", "http://127.0.0.1:1/bob.png");
		// With RIGHT, the bar is anchored right with a 0 right margin, so its right edge equals
		// the content width.
		WiGame.floatBarSide = WiGame.FloatBarSide.RIGHT;
		final ViewGroup content = loginOverGame();
		// The bar is added only after the summary is fetched, so wait for the fourth child rather
		// than idling a fixed time.
		await(() -> content.getChildCount() == 4);

		View bar = content.getChildAt(3);
		assertEquals("bob challenges you with a score of 42", ((TextView) find(bar, "wy_tv_text")).getText().toString());
		assertNotNull(((ImageView) find(bar, "wy_iv_icon")).getDrawable());
		assertEquals(Gravity.RIGHT | Gravity.TOP, lp(bar).gravity);
		assertEquals(0, lp(bar).rightMargin);
		assertEquals(content.getWidth(), bar.getRight());

		// a summary arriving while the bar shows adds no second bar
		final Object first = WiGame.pendingSummary;
		CloudApi.getPendingSummary();
		await(() -> WiGame.pendingSummary != first);
		idle(0);
		assertEquals(4, content.getChildCount());

		// At 4.9 s the bar is still attached and by 5.5 s it is gone, so the hide starts at five
		// seconds and the slide-out takes under 600 ms.
		idle(4900);
		assertSame(content, bar.getParent());
		idle(600);
		assertNull(bar.getParent());
		// not tapped: nothing is cleared
		assertEquals(1, WiGame.pendingSummary.getChallenges().size());
	}

	@Test
	public void tappingAnAnnouncementBarOpensItsPageAndClearsIt() throws Exception {
		// One system announcement with a banner and one app announcement. The bar shows the banner
		// image and hides the text container.
		server.setPendingSummary("{'sys_annos':[{'id':'a1','advertise':'news','banner':'http://127.0.0.1:1/a1.png'}],"
				+ "'app_annos':[{'id':'a2','content':'more'}]}");
		final ViewGroup content = loginOverGame();
		await(() -> content.getChildCount() == 4);

		View bar = content.getChildAt(3);
		assertEquals(View.VISIBLE, find(bar, "wy_iv_banner").getVisibility());
		assertEquals(View.INVISIBLE, find(bar, "wy_ll_container").getVisibility());
		// The click removes the bar, starts Home at the anno path and drops only a1 from the
		// pending summary, leaving a2.
		bar.performClick();
		idle(600);

		assertNull(bar.getParent());
		Intent home = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals("anno?anno_id=a1", home.getStringExtra("path"));
		assertEquals(1, WiGame.pendingSummary.getAnnos().size());
		assertEquals("a2", WiGame.pendingSummary.getAnnos().get(0).id);
		// Events reach the server asynchronously, hence the wait. The expected list puts the show
		// before the click.
		await(() -> server.getTrackedEvents().size() == 2);
		assertEquals(Arrays.asList("show_anno", "anno_clicked:a1"), server.getTrackedEvents());
	}

	@Test
	public void theIconTogglesTheBoardAndATouchOnTheMaskClosesIt() throws Exception {
		ViewGroup content = loginOverGame();
		idle(0);
		View mask = content.getChildAt(0);
		View panel = content.getChildAt(1);
		FloatIcon icon = (FloatIcon) content.getChildAt(2);

		// Each click toggles the panel between margin 0 and -height.
		icon.performClick();
		idle(400);
		assertEquals(0, lp(panel).topMargin);
		icon.performClick();
		idle(400);
		assertEquals(-lp(panel).height, lp(panel).topMargin);

		// openWithMask shows the mask and gives it focus, so back keys and touches reach it.
		icon.floatWi.openWithMask();
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertTrue(mask.hasFocus());
		icon.performClick();
		idle(400);
		assertEquals(0, lp(panel).topMargin);
		// A tap dispatched through the activity reaches the mask and closes the panel and the mask
		// together.
		touch(160, 400);
		assertEquals(-lp(panel).height, lp(panel).topMargin);
		assertEquals(View.INVISIBLE, mask.getVisibility());
	}

	@Test
	public void backClosesTheBoardStateRulesAndTheResetFreesTheOverlay() throws Exception {
		// The cached avatar gives the FloatWi one bitmap in its cache, which the reset must
		// recycle.
		server.setPendingSummary("{'messages':[{'user_id':'u2','body':'hi','username':'bob','avatar':'http://127.0.0.1:1/b.png'}]}");
		cacheImage("p_", "http://127.0.0.1:1/b.png");
		final ViewGroup content = loginOverGame();
		await(() -> content.getChildCount() == 4);
		View mask = content.getChildAt(0);
		View panel = content.getChildAt(1);
		FloatIcon icon = (FloatIcon) content.getChildAt(2);
		FloatWi floatWi = icon.floatWi;

		assertFalse(floatWi.isActive());
		floatWi.openWithMask();
		assertTrue(floatWi.isActive());
		icon.performClick();
		idle(400);
		// One back press with the panel open closes both the panel and the mask.
		back();
		assertEquals(-lp(panel).height, lp(panel).topMargin);
		assertEquals(View.INVISIBLE, mask.getVisibility());
		// open and openWithMask act only from CLOSED
		floatWi.openWithMask();
		assertEquals(View.INVISIBLE, mask.getVisibility());

		Bitmap avatar = floatWi.getBitmapCache().values().iterator().next();
		// Destroying the activity resets the overlay: the panel is detached, bitmaps are recycled,
		// the cache is emptied and both flags go false.
		game.pause().stop().destroy();
		game = null;
		assertNull(panel.getParent());
		assertTrue(avatar.isRecycled());
		assertTrue(floatWi.getBitmapCache().isEmpty());
		assertFalse(floatWi.isActive());
		assertFalse(floatWi.isExpanded());
	}

	/** The FloatWi behind the board panel's first shortcut. */
	private static FloatWi floatWi(ViewGroup content) {
		// Content child 1 is the panel, its first child a row, and that row's first child a
		// shortcut.
		View shortcut = ((ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).getChildAt(0);
		// The shortcut's click listener is the BoardPanel, whose floatWi field leads to the
		// overlay.
		return ((BoardPanel) shadowOf(shortcut).getOnClickListener()).floatWi;
	}
}
