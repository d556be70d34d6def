/*
 * Robolectric tests that drive the account screens and WiGame's static session calls against a
 * GameServer started before every test. Each test starts a screen and types and clicks through it.
 * It then polls with await until asynchronous replies show up in the server's stored users, in
 * WiGame's state or in the application's queue of started activities. WiGame keeps its session in
 * static fields that outlive a test. So tearDown first drains replies still in flight, then clears
 * the login wait and the account list before the server stops.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.wiyun.game.codec.Encoder;
import com.wiyun.game.model.data.UserProfile;
import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The account screens and the session rules, run the way the game starts them, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private GameServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// destroyed screens leave the dispatcher
		destroyFinished(true);
		// replies still on their way (and the requests they lead to) must not reach the next test
		for (int i = 0; i < 3; i++) {
			// Each round uses its own marker, so an earlier round's event cannot end this wait.
			final String marker = "drained " + i;
			CloudApi.trackEvent(marker);
			await(() -> server.getTrackedEvents().contains(marker));
		}
		// WiGame's login wait and account list are static and would otherwise carry over into the
		// next test.
		WiGame.cancelLogin();
		WiGame.accountList = null;
		stopServer(server);
	}

	/** Opens the screen of the intent the code started last. */
	private <T extends Activity> T openStarted(Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so later calls see the next
		// one; it gives null when none is queued.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Starting from the captured intent keeps the extras the code put on it.
		return start(cls, i);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// try-with-resources closes the stream even when reading fails.
			return in.readAllBytes();
		}
	}

	/** A user of this device, logged in without a screen. */
	private void loginAs(final String name) throws Exception {
		// Registration is awaited on the server before login, because the replies to both calls
		// arrive later.
		CloudApi.register(name, "M", false);
		await(() -> server.getUser(name) != null);
		CloudApi.login(name);
		// Waiting for this name, not just any current user, keeps a user from an earlier login
		// from ending the wait.
		await(() -> WiGame.getCurrentUser() != null && name.equals(WiGame.getMyName()));
	}

	@Test
	public void registerSendsGenderAndSystemPortraitThenPromptsBinding() throws Exception {
		Intent intent = new Intent(app, Login.class).putExtra("prompt_binding", true);
		final Login login = start(Login.class, intent);
		// The test picks female and portrait 3, and those two choices decide the resource compared
		// below.
		type(login, "wy_et_username", "bea");
		click(login, "wy_b_female");
		click(login, "wy_ib_portrait_3");
		click(login, "wy_b_submit");

		// The avatar arrives after the user record, so the wait covers both.
		await(() -> login.isFinishing() && server.getUser("bea") != null && server.getUser("bea").avatar != null);
		assertEquals("F", server.getUser("bea").gender);
		// Both sides go through bitmapToBytes, so the bytes match only when the upload is exactly
		// the chosen system portrait.
		byte[] expected = GameUtils.bitmapToBytes(GameUtils.decodeResource(app, ResourceHelper.getDrawableId("wy_portrait_female_3")));
		assertArrayEquals(expected, fetch(server.getUser("bea").avatar));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountRetrieval.class.getName(), next.getComponent().getClassName());
		// prompt_binding leads to AccountRetrieval with process_pending set, so the pages waiting
		// on login run after binding.
		assertTrue(next.getBooleanExtra("process_pending", false));
	}

	@Test
	public void registerUploadsThePickedPicture() throws Exception {
		final Login login = start(Login.class, new Intent(app, Login.class));
		click(login, "wy_ib_portrait_5");
		// Portrait 5 does not select a portrait here; it opens a content picker whose result
		// supplies the picture.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// A solid colour gives bytes that cannot match any system portrait.
		picture.eraseColor(0xff336699);
		byte[] expected = GameUtils.bitmapToBytes(picture);
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		type(login, "wy_et_username", "cy");
		click(login, "wy_b_submit");

		await(() -> login.isFinishing() && server.getUser("cy") != null && server.getUser("cy").avatar != null);
		assertArrayEquals(expected, fetch(server.getUser("cy").avatar));
	}

	@Test
	public void aPickWithoutAPictureRegistersWithTheFirstPortrait() throws Exception {
		final Login login = start(Login.class, new Intent(app, Login.class));
		click(login, "wy_ib_portrait_5");
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		// A picker result without a "data" bitmap falls back to the first male portrait, since no
		// gender was picked.
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent());
		type(login, "wy_et_username", "dee");
		click(login, "wy_b_submit");

		await(() -> login.isFinishing() && server.getUser("dee") != null && server.getUser("dee").avatar != null);
		byte[] expected = GameUtils.bitmapToBytes(GameUtils.decodeResource(app, ResourceHelper.getDrawableId("wy_portrait_male_1")));
		assertArrayEquals(expected, fetch(server.getUser("dee").avatar));
	}

	@Test
	public void emptyNicknameSendsNothing() throws Exception {
		Login login = start(Login.class, new Intent(app, Login.class));
		// Blank text counts as empty: the toast shows, the progress panel stays hidden and the
		// screen stays open.
		type(login, "wy_et_username", "  ");
		click(login, "wy_b_submit");
		assertEquals("Nickname cannot be empty", toast());
		assertEquals(View.INVISIBLE, view(login, "wy_ll_progress_panel").getVisibility());
		assertFalse(login.isFinishing());
	}

	@Test
	public void guestButtonLogsANewGuestIn() throws Exception {
		Login login = start(Login.class, new Intent(app, Login.class));
		click(login, "wy_b_guest");
		// The screen finishes at once, before the guest login completes, hence the wait below.
		assertTrue(login.isFinishing());
		await(() -> WiGame.getCurrentUser() != null);
		assertTrue(server.getUser(WiGame.getMyName()).guest);
	}

	@Test
	public void loginBackFollowsTheFlags() throws Exception {
		Login login = start(Login.class, new Intent(app, Login.class).putExtra("no_guest", true));
		// no_guest hides the guest button, and back then just closes the screen.
		assertEquals(View.GONE, view(login, "wy_b_guest").getVisibility());
		back(login);
		assertTrue(login.isFinishing());

		WiGame.startUI("forced");
		// Discards the Login that startUI opened, leaving the queue to later starts.
		shadowOf(app).getNextStartedActivity();
		Login forced = start(Login.class, new Intent(app, Login.class).putExtra("force", true));
		back(forced);
		assertTrue(forced.isFinishing());

		Login guest = start(Login.class, new Intent(app, Login.class));
		back(guest);
		assertTrue(guest.isFinishing());
		// Back on a plain Login, with guests allowed, logs a new guest in.
		await(() -> WiGame.getCurrentUser() != null);
		// the guest's login, and the finishLogin it posts, are done once a later request arrives
		CloudApi.trackEvent("after guest login");
		await(() -> server.getTrackedEvents().contains("after guest login"));
		assertTrue(server.getUser(WiGame.getMyName()).guest);
		// the forced login's cancel dropped the waiting page
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void startUIWaitsForTheLoginAndExitSessionForgetsTheUser() throws Exception {
		WiGame.startUI("friends");
		WiGame.startUI("news");
		final Login login = openStarted(Login.class);
		// A second startUI while a login is pending opens no second Login.
		assertNull(shadowOf(app).getNextStartedActivity());
		type(login, "wy_et_username", "dan");
		click(login, "wy_b_submit");
		await(() -> login.isFinishing());
		Intent home = shadowOf(app).getNextStartedActivity();
		// Both waiting paths start once the login ends, as Home intents carrying the path extra.
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		// the latest first
		assertEquals("news", home.getStringExtra("path"));
		assertEquals("friends", shadowOf(app).getNextStartedActivity().getStringExtra("path"));

		// the user info asked for before exitSession arrives after it and does not bring the user back
		CloudApi.refreshUserInfo();
		WiGame.exitSession();
		// exitSession clears the session token synchronously.
		assertNull(WiGame.sessionToken);
		// with this device's accounts known, the accounts screen opens instead
		CloudApi.requestAccounts();
		await(() -> WiGame.accountList != null);
		assertNull(WiGame.getCurrentUser());
		WiGame.startUI("again");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SwitchAccount.class.getName(), next.getComponent().getClassName());
		assertEquals("dan", next.getParcelableArrayListExtra("bound_users", UserProfile.class).get(0).getName());
		// Cancelling drops the waiting "again" page, so the login and finishLogin that follow must
		// start nothing.
		WiGame.cancelLogin();
		loginAs("eve");
		WiGame.finishLogin();
		// Runs what finishLogin posted to the main looper before the queue is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A user bound to the email with the password, logged out again. */
	private void boundUser(final String name, String email, String password) throws Exception {
		loginAs(name);
		// The password goes as the encoded digest, the same form the binding test later expects
		// the server to store.
		CloudApi.bindAccount(email, null, null, Encoder.encode(GameUtils.digest(password)));
		// A stored password shows the binding is done before the session ends.
		await(() -> server.getUser(name).password != null);
		WiGame.exitSession();
	}

	@Test
	public void useAnotherAccountLogsInWithTheBoundEmail() throws Exception {
		boundUser("fay", "fay@example.com", "secret");
		Login login = start(Login.class, new Intent(app, Login.class).putExtra("no_guest", true).putExtra("prompt_binding", true));
		click(login, "wy_b_use_bound_account");
		final UseAnotherAccount use = openStarted(UseAnotherAccount.class);
		assertTrue(login.isFinishing());

		type(use, "wy_et_account", "fay@example.com");
		type(use, "wy_et_password", "wrong");
		click(use, "wy_b_submit");
		await(() -> "wrong password".equals(toast()));
		// After a wrong password, the submit button is enabled again and no one is logged in.
		assertTrue(view(use, "wy_b_submit").isEnabled());
		assertNull(WiGame.getCurrentUser());

		type(use, "wy_et_password", "secret");
		click(use, "wy_b_submit");
		await(() -> use.isFinishing());
		assertEquals("fay", WiGame.getMyName());
		// the account has a password: no binding prompt
		assertNull(shadowOf(app).getNextStartedActivity());

		UseAnotherAccount again = start(UseAnotherAccount.class, new Intent(app, UseAnotherAccount.class)
				.putExtra("from_login", true).putExtra("force", true).putExtra("no_guest", true));
		// Back from a screen opened by Login restarts Login with force and no_guest carried over,
		// and closes this screen.
		back(again);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("force", false));
		assertTrue(next.getBooleanExtra("no_guest", false));
		assertTrue(again.isFinishing());
	}

	@Test
	public void switchAccountListsTheGivenAccountsAndLogsOneIn() throws Exception {
		loginAs("gus");
		ArrayList<UserProfile> bound = new ArrayList<UserProfile>();
		bound.add(WiGame.getCurrentUser());
		// Set on the very object handed to the screen, so the row's honor and hint text come from
		// these values.
		WiGame.getCurrentUser().setHonor(42);
		WiGame.getCurrentUser().setLastAppName("Snake");
		WiGame.exitSession();
		final SwitchAccount sw = start(SwitchAccount.class, new Intent(app, SwitchAccount.class)
				.putParcelableArrayListExtra("bound_users", bound));
		View row = sw.getListAdapter().getView(0, null, sw.getListView());
		assertEquals("gus", ((TextView) row.findViewById(ResourceHelper.getId("wy_tv_name"))).getText().toString());
		assertEquals("42", ((TextView) row.findViewById(ResourceHelper.getId("wy_tv_honor"))).getText().toString());
		assertEquals("Last played: Snake", ((TextView) row.findViewById(ResourceHelper.getId("wy_tv_hint"))).getText().toString());
		// Waits for the token the screen requests before the row click logs the user in.
		await(() -> WiGame.sessionToken != null);

		sw.getListView().performItemClick(row, 0, 0);
		await(() -> sw.isFinishing());
		assertEquals("gus", WiGame.getMyName());
	}

	@Test
	public void switchAccountLoadsThisDevicesAccounts() throws Exception {
		loginAs("hal");
		WiGame.exitSession();
		WiGame.startUI("me");
		shadowOf(app).getNextStartedActivity();
		final SwitchAccount sw = start(SwitchAccount.class, new Intent(app, SwitchAccount.class)
				.putExtra("no_guest", true).putExtra("prompt_binding", true));
		// Given no bound_users, the screen loads this device's accounts; here that is only the one
		// logged in above.
		await(() -> sw.getListAdapter().getCount() == 1);
		click(sw, "wy_b_new_account");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// The new-account button passes both flags on to Login.
		assertTrue(next.getBooleanExtra("no_guest", false) && next.getBooleanExtra("prompt_binding", false));

		SwitchAccount cancel = start(SwitchAccount.class, new Intent(app, SwitchAccount.class));
		click(cancel, "wy_b_cancel");
		assertTrue(cancel.isFinishing());
		loginAs("hal");
		// Cancel also dropped the pending "me" page, so this later login starts nothing.
		WiGame.finishLogin();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void switchAccountWithoutAccountsOpensLoginOrExits() throws Exception {
		final SwitchAccount sw = start(SwitchAccount.class, new Intent(app, SwitchAccount.class).putExtra("enable_force", true));
		await(() -> sw.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// With no accounts and enable_force set, the screen closes itself and opens Login with
		// force set.
		assertTrue(next.getBooleanExtra("force", false));

		// no session token: the screen asked for one
		await(() -> WiGame.sessionToken != null);
		WiGame.setCurrentUser(new UserProfile());
		SwitchAccount forced = start(SwitchAccount.class, new Intent(app, SwitchAccount.class).putExtra("enable_force", true));
		back(forced);
		assertTrue(forced.isFinishing());
		// Back on a forced screen, with a user set, ends the session: the token and the current
		// user are both cleared.
		assertNull(WiGame.sessionToken);
		assertNull(WiGame.getCurrentUser());
	}

	@Test
	public void accountRetrievalBindsAndRunsThePendingPage() throws Exception {
		WiGame.startUI("me");
		shadowOf(app).getNextStartedActivity();
		final Login login = start(Login.class, new Intent(app, Login.class).putExtra("prompt_binding", true));
		type(login, "wy_et_username", "ian");
		click(login, "wy_b_submit");
		await(() -> login.isFinishing());
		final AccountRetrieval ar = openStarted(AccountRetrieval.class);
		// Reached through prompt_binding rather than force, so there is no old-password field and
		// the skip button shows.
		assertEquals(View.GONE, view(ar, "wy_et_old_password").getVisibility());
		assertEquals(View.VISIBLE, view(ar, "wy_b_skip").getVisibility());

		String[][] bad = { { "", "a", "a", "Please enter a mobile number or email" },
				{ "ian@", "a", "a", "The email is invalid" }, { "ian@example.com", "", "a", "New password cannot be empty" },
				{ "ian@example.com", "a", "", "Please confirm the password" },
				{ "ian@example.com", "a", "b", "The two passwords do not match" } };
		// Each row holds account, new password, confirm and the expected toast, and each fails one
		// check. For example, the second row passes the presence check but fails the email check.
		for (String[] b : bad) {
			type(ar, "wy_et_username", b[0]);
			type(ar, "wy_et_new_password", b[1]);
			type(ar, "wy_et_confirm_password", b[2]);
			click(ar, "wy_b_submit");
			assertEquals(b[3], toast());
		}
		assertTrue(view(ar, "wy_b_submit").isEnabled());
		// None of the invalid rows reached the server.
		assertNull(server.getUser("ian").password);

		// The last row left the account and new password filled, so fixing the confirm field makes
		// a valid request.
		type(ar, "wy_et_confirm_password", "a");
		click(ar, "wy_b_submit");
		await(() -> ar.isFinishing());
		assertEquals("ian@example.com", server.getUser("ian").email);
		assertEquals(Encoder.encode(GameUtils.digest("a")), server.getUser("ian").password);
		assertTrue(WiGame.getCurrentUser().isHasUsablePassword());
		// The waiting "me" page starts only after the binding completes, so it is awaited.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("me", shadowOf(app).getNextStartedActivity().getStringExtra("path"));

		AccountRetrieval forced = start(AccountRetrieval.class, new Intent(app, AccountRetrieval.class).putExtra("force", true));
		// Forced mode shows the old-password field and hides skip.
		assertEquals(View.VISIBLE, view(forced, "wy_et_old_password").getVisibility());
		assertEquals(View.GONE, view(forced, "wy_b_skip").getVisibility());
		type(forced, "wy_et_username", "13800000000");
		click(forced, "wy_b_submit");
		// This account passes the account check, so the empty old password is what stops the
		// request.
		assertEquals("Old password cannot be empty", toast());
		back(forced);
		// Back does not close a forced screen.
		assertFalse(forced.isFinishing());
	}

	@Test
	public void changeMyPortraitUploadsASystemPortraitOrAPhoto() throws Exception {
		loginAs("joy");
		final ChangeMyPortrait cp = start(ChangeMyPortrait.class, new Intent(app, ChangeMyPortrait.class));
		click(cp, "wy_b_upload");
		assertEquals("Please select a portrait", toast());
		// An upload with nothing selected only shows a toast; after this click, the upload goes
		// through.
		cp.findViewById(10002).performClick();
		click(cp, "wy_b_upload");
		await(() -> cp.isFinishing());
		assertEquals("Portrait updated", toast());
		// The latest broadcast after the upload is a reload.
		assertEquals("com.wiyun.game.RELOAD", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		showsPortrait(centre(GameUtils.decodeResource(app, ResourceHelper.getDrawableId("wy_portrait_male_3"))));

		final ChangeMyPortrait camera = start(ChangeMyPortrait.class, new Intent(app, ChangeMyPortrait.class));
		click(camera, "wy_ib_camera");
		// The default storage state counts as no SD card; mounting it lets the camera start.
		assertEquals("No SD card found", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(camera, "wy_ib_camera");
		Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
		// The crop step gets the same output Uri the camera wrote to.
		assertEquals(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class), crop.getData());
		Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xffcc3300);
		File file = new File(app.getCacheDir(), "crop.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Computed before the result is delivered, since the screen deletes the cropped file, as
		// the next assert checks.
		byte[] expected = GameUtils.bitmapToBytes(BitmapFactory.decodeFile(file.getPath()));
		shadowOf(camera).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("filePath", file.getPath()));
		assertFalse(file.exists());
		click(camera, "wy_b_upload");
		await(() -> camera.isFinishing());
		assertArrayEquals(expected, fetch(server.getUser("joy").avatar));
		showsPortrait(0xffcc3300);
	}

	/** Refreshes the user info, then ChangeMyPortrait shows the portrait of that colour. */
	private void showsPortrait(final int colour) throws Exception {
		// Refreshes first and waits until the local user's avatar URL equals the server's, so the
		// screen opens on the new portrait.
		CloudApi.refreshUserInfo();
		await(() -> server.getUser("joy").avatar.equals(WiGame.getCurrentUser().getAvatarUrl()));
		final ChangeMyPortrait cp = start(ChangeMyPortrait.class, new Intent(app, ChangeMyPortrait.class));
		// The portrait appears asynchronously. Its centre pixel is compared: the photo's colour,
		// or the centre of the system portrait.
		await(() -> centre(((BitmapDrawable) cp.portraitImage.getDrawable()).getBitmap()) == colour);
		cp.finish();
	}

	private static int centre(Bitmap b) {
		// For example, a 32x32 bitmap is sampled at (16, 16).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}
}
