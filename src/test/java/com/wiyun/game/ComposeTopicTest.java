/*
 * Runs the compose screen in each of its seven post modes against the stub server and checks what
 * gets posted, toasted and broadcast. intent supplies the extras every test shares: the app,
 * topic, an "@ann " prefill, and a subject id and name. The tests also cover a rejected post,
 * empty-field checks, pictures from the camera, the gallery or a file URI (including across a
 * recreate), smiley tokens, the location button and the im_limits cap. lastPost reads back what
 * the server stored, so each check rests on the request the screen really sent.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ComposeTopicTest extends LoggedInTest {
	private ComposeTopic open(int mode) {
		return start(ComposeTopic.class, intent(mode));
	}

	private static Intent intent(int mode) {
		return new Intent().putExtra("post_mode", mode).putExtra("app_id", "app1").putExtra("topic_id", "t9")
				.putExtra("prefill", "@ann ").putExtra("subject_id", "s1").putExtra("subject_name", "Screenshots");
	}

	/**
	 * Returns the most recently stored post, or null when the server has none.
	 */
	private Map<String, String> lastPost() {
		List<Map<String, String>> posts = server.getPosts();
		return posts.isEmpty() ? null : posts.get(posts.size() - 1);
	}

	@Test
	public void everyModePostsItsTextAndCloses() throws Exception {
		// Indexed by mode - 1: mode 1 posts a topic, modes 2 and 4 a reply, mode 3 an activity,
		// and modes 5 to 7 a subject post.
		String[] kinds = { "topic", "reply", "activity", "reply", "subject", "subject", "subject" };
		// Only modes 1 to 3 have a toast checked.
		String[] toasts = { "Topic posted", "Reply posted", "Activity post sent" };
		for (int mode = 1; mode <= 7; mode++) {
			final ComposeTopic a = open(mode);
			type(a, "wy_et_title", "Hello");
			type(a, "wy_et_content", "first post");
			click(a, "wy_b_post");
			// Posting is asynchronous, so the test waits until the screen finishes itself.
			await(() -> a.isFinishing());

			Map<String, String> post = lastPost();
			assertEquals("mode " + mode, kinds[mode - 1], post.get("kind"));
			// The "@ann " prefill is prepended only in modes 2 and 4.
			assertEquals(mode == 2 || mode == 4 ? "@ann first post" : "first post", post.get("content"));
			// A title is typed every time, but only mode 1 sends it.
			assertEquals(mode == 1 ? "Hello" : null, post.get("title"));
			if (mode <= 3)
				assertEquals(toasts[mode - 1], ShadowToast.getTextOfLatestToast());
			// Each successful post ends with a RELOAD broadcast as the latest one sent.
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			assertEquals("com.wiyun.game.RELOAD", sent.get(sent.size() - 1).getAction());
		}
		assertEquals(7, server.getPosts().size());
	}

	@Test
	public void aFailedPostShowsTheServersMessageAndReenablesTheForm() throws Exception {
		final ComposeTopic a = open(3);
		type(a, "wy_et_content", "lost");
		// The stub server rejects this token, so the post fails with its "not logged in" message.
		WiGame.sessionToken = "expired";
		click(a, "wy_b_post");
		// The button is disabled as soon as the request goes out, before any answer arrives.
		assertFalse(view(a, "wy_b_post").isEnabled());
		await(() -> "not logged in".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the form is usable again and the progress panel is hidden.
		assertTrue(view(a, "wy_b_post").isEnabled());
		assertEquals(View.INVISIBLE, view(a, "wy_ll_progress_panel").getVisibility());
		assertFalse(a.isFinishing());
		assertNull(lastPost());
	}

	@Test
	public void emptyContentOrTitleSendNothing() throws Exception {
		ComposeTopic a = open(1);
		type(a, "wy_et_title", "Hello");
		// Whitespace-only content counts as empty even though a title is present.
		type(a, "wy_et_content", "   ");
		click(a, "wy_b_post");
		assertEquals("Content cannot be empty", ShadowToast.getTextOfLatestToast());
		// With content filled but the title cleared, mode 1 refuses for the title.
		type(a, "wy_et_title", "");
		type(a, "wy_et_content", "text");
		click(a, "wy_b_post");
		assertEquals("Title cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(view(a, "wy_b_post").isEnabled());
		assertFalse(a.isFinishing());
		// Neither refusal reached the server.
		assertEquals(0, server.getPosts().size());
	}

	@Test
	public void aPictureFromCameraOrGalleryIsShownAndSentWithModeFivesDefaultText() throws Exception {
		// Mode 5 with nothing typed, so the default text must be sent.
		final ComposeTopic a = open(5);
		ImageView thumb = (ImageView) view(a, "wy_iv_picture");
		assertEquals(View.GONE, thumb.getVisibility());

		click(a, "wy_ib_camera");
		Intent camera = shadowOf(a).getNextStartedActivity();
		// The camera intent names its output file, and the test writes a PNG there as a camera
		// would.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writePng(shot, 640, 480);
		// The result carries no data, so the screen must read the picture from that output file.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		assertNotNull(thumb.getDrawable());
		// Once loaded, the temporary shot file is deleted.
		assertFalse(shot.exists());

		final File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		writePng(picked, 300, 200);
		Uri uri = Uri.parse("content://gallery.example/images/7");
		// This cursor answers every column with index 0 and every string with picked's path, so
		// resolving the gallery URI yields that file.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
			public int getColumnIndex(String column) {
				return 0;
			}

			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return picked.getPath();
			}
		});
		click(a, "wy_ib_images");
		Intent gallery = shadowOf(a).getNextStartedActivity();
		// The gallery is offered through a chooser.
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(View.VISIBLE, thumb.getVisibility());

		click(a, "wy_b_post");
		await(() -> a.isFinishing());
		Map<String, String> post = lastPost();
		assertEquals("subject", post.get("kind"));
		assertEquals("s1", post.get("subject_id"));
		// Mode 5 with empty content sends "Shared a picture", and the attached image arrives as a
		// non-trivial payload.
		assertEquals("Shared a picture", post.get("content"));
		assertTrue(post.get("image").length() > 100);
	}

	@Test
	public void aShotAfterARecreateOrAFileUriIsShownAndAnUnreadableFileIsNot() throws Exception {
		// Built through a controller so the screen can be recreated mid-flow; finally tears it
		// down.
		ActivityController<ComposeTopic> c = Robolectric.buildActivity(ComposeTopic.class, intent(3)).setup();
		try {
			click(c.get(), "wy_ib_camera");
			Intent camera = shadowOf(c.get()).getNextStartedActivity();
			File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			writePng(shot, 640, 480);
			// the screen is recreated while the camera is open
			c.recreate();
			ComposeTopic a = c.get();
			// Delivered to the new instance with the request code the camera flow uses, so the
			// shot's path must survive the recreate.
			shadowOf(a).callOnActivityResult(2, Activity.RESULT_OK, null);
			ImageView thumb = (ImageView) view(a, "wy_iv_picture");
			assertEquals(View.VISIBLE, thumb.getVisibility());
			assertFalse(shot.exists());

			// Makes BitmapFactory reject undecodable data, so the text file fails to load and the
			// thumbnail hides.
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
			Files.write(notes.toPath(), "not a picture".getBytes("UTF-8"));
			shadowOf(a).callOnActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
			assertEquals(View.GONE, thumb.getVisibility());

			File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "file.png");
			writePng(picked, 300, 200);
			// A file: URI is read directly, with no content resolver cursor involved.
			shadowOf(a).callOnActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			assertEquals(View.VISIBLE, thumb.getVisibility());
		} finally {
			c.pause().stop().destroy();
		}
	}

	/**
	 * Writes a blank RGB PNG of the given size, creating the parent folders first.
	 */
	private static void writePng(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	@Test
	public void smileysToggleInsertAndDeleteAsOneToken() {
		ComposeTopic a = open(3);
		View panel = view(a, "wy_tl_smily_panel");
		EditText content = (EditText) view(a, "wy_et_content");
		assertEquals(View.GONE, panel.getVisibility());
		click(a, "wy_ib_smily");
		assertEquals(View.VISIBLE, panel.getVisibility());

		content.setText("hi");
		content.setSelection(2);
		// The smiley button with id 10001 inserts the "[laugh]" token at the cursor.
		a.findViewById(10001).performClick();
		assertEquals("hi[laugh]", content.getText().toString());
		// The first delete removes the whole token; the second removes only the single character
		// "i".
		click(a, "wb_delete");
		assertEquals("hi", content.getText().toString());
		click(a, "wb_delete");
		assertEquals("h", content.getText().toString());

		// The keyboard button hides the smiley panel again.
		click(a, "wb_keyboard");
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void myLocationIsAppendedWhenKnownElseToasts() {
		ComposeTopic a = open(3);
		EditText content = (EditText) view(a, "wy_et_content");
		click(a, "wy_ib_my_location");
		// With no known location, the button only toasts and leaves the text unchanged.
		assertEquals("Your location is unknown", ShadowToast.getTextOfLatestToast());
		assertEquals("", content.getText().toString());

		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(31.5);
		l.setLongitude(121.25);
		// Enables GPS and gives it a last known fix, so the button can read a location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		content.setText("here");
		click(a, "wy_ib_my_location");
		// The location is appended after a blank line as "[location=lat,lon]".
		assertEquals("here\n\nMy location: [location=31.5,121.25]", content.getText().toString());
	}

	@Test
	public void imLimitsCapsTheTypedTextAndLeavesTheTitle() {
		// im_limits "12" caps the content at 12 characters.
		ComposeTopic a = start(ComposeTopic.class, intent(1).putExtra("im_limits", "12"));
		EditText content = (EditText) view(a, "wy_et_content");
		// Inserts 15 letters one at a time at the cursor, so each edit passes through the cap;
		// only "a" to "l" remain.
		for (int i = 0; i < 15; i++)
			content.getText().insert(content.getSelectionEnd(), String.valueOf((char) ('a' + i)));
		assertEquals("abcdefghijkl", content.getText().toString());
		EditText title = (EditText) view(a, "wy_et_title");
		for (char c : "Weekly tournament".toCharArray())
			title.getText().insert(title.getSelectionEnd(), String.valueOf(c));
		// The 17-character title is not capped, and typing it leaves the content untouched.
		assertEquals("Weekly tournament", title.getText().toString());
		assertEquals("abcdefghijkl", content.getText().toString());
	}
}
