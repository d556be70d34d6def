/*
 * Tests FullImageGallery, which shows one Workspace screen per ImageSet in the "screenshots"
 * extra, begins at the "start" index and has prev/next buttons and a footer that fades on its own.
 * open draws PNGs on the JVM, registers them on the server as big urls and starts the screen. Each
 * image is a different width, so a screen's bitmap shows which download filled it.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.wiyun.game.model.data.ImageSet;
import com.wiyun.game.widget.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FullImageGalleryTest extends LoggedInTest {
	private FullImageGallery open(int images, int start) throws Exception {
		ArrayList<ImageSet> shots = new ArrayList<ImageSet>();
		for (int i = 0; i < images; i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Width is 40 + i, so for example the third image is 42 pixels wide.
			ImageIO.write(new BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "png", png);
			ImageSet is = new ImageSet();
			is.setSmallUrl("unused");
			is.setBigUrl(server.addImage(png.toByteArray()));
			shots.add(is);
		}
		FullImageGallery g = start(FullImageGallery.class, new Intent().putExtra("screenshots", shots).putExtra("start", start));
		// Runs the tasks the screen posted while it was created.
		shadowOf(Looper.getMainLooper()).idle();
		return g;
	}

	private static View panel(Workspace w, int screen, String name) {
		return w.getScreen(screen).findViewById(ResourceHelper.getId(name));
	}

	@Test
	public void showsAScreenPerImageFromStartAndFillsEachWhenDownloaded() throws Exception {
		// Three images starting at index 2 means the current screen is already the last. Next then
		// shows the last-image toast and stays; two prevs reach 0, and a third shows the
		// first-image toast.
		FullImageGallery g = open(3, 2);
		final Workspace w = (Workspace) view(g, "wy_workspace");
		assertEquals(3, w.getScreenCount());
		assertEquals(2, w.getCurrentScreen());

		click(g, "wy_b_next");
		assertEquals("This is the last image", ShadowToast.getTextOfLatestToast());
		assertEquals(2, w.getCurrentScreen());
		click(g, "wy_b_prev");
		click(g, "wy_b_prev");
		assertEquals(0, w.getCurrentScreen());
		click(g, "wy_b_prev");
		assertEquals("This is the first image", ShadowToast.getTextOfLatestToast());

		// Downloads finish in the background, and a panel going GONE marks its screen as filled,
		// so wait for all three.
		await(() -> panel(w, 0, "wy_panel").getVisibility() == View.GONE
				&& panel(w, 1, "wy_panel").getVisibility() == View.GONE && panel(w, 2, "wy_panel").getVisibility() == View.GONE);
		for (int i = 0; i < 3; i++) {
			ImageView image = (ImageView) panel(w, i, "wy_image");
			assertEquals(40 + i, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		}
	}

	@Test
	public void theFooterFadesAfterThreeSecondsAndComesBackOnATouch() throws Exception {
		FullImageGallery g = open(1, 0);
		// With a single image there is nowhere to move, so both buttons are hidden.
		assertEquals(View.INVISIBLE, view(g, "wy_b_prev").getVisibility());
		assertEquals(View.INVISIBLE, view(g, "wy_b_next").getVisibility());
		View footer = view(g, "wy_ll_footer");
		// At 2.9 s the footer still shows with no animation; 200 ms later fadeOut is running. The
		// hide therefore fires between 2.9 and 3.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(g.footerShown);
		assertNull(footer.getAnimation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(g.footerShown);
		assertSame(g.fadeOut, footer.getAnimation());

		long now = SystemClock.uptimeMillis();
		// A down touch brings the footer back with fadeIn and restarts the timer, so it hides
		// again three seconds later.
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertSame(g.fadeIn, footer.getAnimation());
		assertTrue(g.footerShown);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertFalse(g.footerShown);
	}
}
