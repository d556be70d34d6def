/*
 * Checks the custom widgets inside a plain Activity started after TestSupport.startServer. The
 * test object is ScrollScreen's indicator, change listener and click listener at once, and records
 * each callback as a string in heard. Tests compare the whole callback sequence and clear heard
 * before each new phase. Scrolls finish only after settle advances the main looper's clock, and
 * touch input is fed straight to onTouchEvent with made-up event times.
 */
package com.wiyun.game.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wiyun.game.ResourceHelper;
import com.wiyun.game.TestSupport;
import com.wiyun.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest implements ScrollScreen.ScreenIndicator, ScrollScreen.OnScreenChangeListener,
		ScrollScreen.OnScreenClickListener {
	private Activity activity;
	private final List<String> heard = new ArrayList<String>();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	public void onScreenAdded() {
		heard.add("added");
	}

	public void onAllScreensRemoved() {
		heard.add("removed");
	}

	public void onScreenSelected(int index) {
		heard.add("selected " + index);
	}

	public void onScreenChanged(int screen) {
		heard.add("changed " + screen);
	}

	public void onScreenClicked(int screen) {
		heard.add("clicked " + screen);
	}

	private ScrollScreen threeScreens() {
		// Three children in a 480 x 320 frame. measure and layout must run before scrolling, since
		// each screen is placed one width to the right of the previous one.
		ScrollScreen s = new ScrollScreen(activity, null);
		s.setIndicator(this);
		s.setOnScreenChangeListener(this);
		s.setOnScreenClickListener(this);
		for (int i = 0; i < 3; i++) {
			s.addScreen(new View(activity));
		}
		s.measure(exactly(480), exactly(320));
		s.layout(0, 0, 480, 320);
		return s;
	}

	private static int exactly(int px) {
		return MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY);
	}

	/** Lets the running scroll animation finish. */
	private static void settle(ScrollScreen s) {
		// Two seconds of looper time outlasts the scroll animation; computeScroll then applies the
		// final offset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		s.computeScroll();
	}

	/** Down at from, two moves, up at to, 10 ms apart. */
	private static void swipe(ScrollScreen s, float from, float to) {
		for (int i = 0; i <= 3; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// For 400 to 100 the x values are 400, 300, 200 and 100, at 0 to 30 ms.
			s.onTouchEvent(MotionEvent.obtain(0, i * 10, action, from + i * (to - from) / 3, 100, 0));
		}
	}

	@Test
	public void scrollScreenFillsAndClampsAndTellsOnlyRealMoves() {
		ScrollScreen s = threeScreens();
		// Screen 1 starts at 1 * 480, and every screen takes the full width.
		assertEquals(480, s.getChildAt(1).getLeft());
		assertEquals(480, s.getChildAt(2).getWidth());
		// Each addScreen notifies the indicator, and then screen 0 is selected.
		assertEquals("[added, added, added, selected 0]", heard.toString());

		heard.clear();
		// 7 is clamped to the last index, 2, giving scrollX 2 * 480 = 960; -4 is clamped to 0.
		s.scrollToScreen(7);
		settle(s);
		assertEquals(2, s.getCurrentScreen());
		assertEquals(960, s.getScrollX());
		// Scrolling to the screen already shown adds no callbacks, as the expected list shows.
		s.scrollToScreen(2);
		s.scrollToScreen(-4);
		settle(s);
		assertEquals(0, s.getScrollX());
		assertEquals("[selected 2, changed 2, selected 0, changed 0]", heard.toString());

		s.removeAllViews();
		// removeAllViews reports removed; with no screens left, scrolling to 3 stays on screen 0.
		assertEquals("removed", heard.get(4));
		s.scrollToScreen(3);
		assertEquals(0, s.getCurrentScreen());
	}

	@Test
	public void scrollScreenClicksAndFlingsOnRelease() {
		ScrollScreen s = threeScreens();
		heard.clear();
		// A touch that never moves counts as a click on the current screen.
		swipe(s, 200, 200);
		assertEquals("[clicked 0]", heard.toString());
		// A fast leftward swipe of 300 px moves to screen 1, and the rightward one moves back to
		// 0.
		swipe(s, 400, 100);
		settle(s);
		swipe(s, 100, 400);
		assertEquals("[clicked 0, selected 1, changed 1, selected 0, changed 0]", heard.toString());

		// a slow drag, still before its release, snaps back: no click, no change
		settle(s);
		heard.clear();
		// The events are 1000 ms apart and cover 300 to 100 in two moves, then the release comes
		// at the same x.
		float[] xs = { 300, 200, 100, 100 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			s.onTouchEvent(MotionEvent.obtain(0, i * 1000, action, xs[i], 100, 0));
		}
		settle(s);
		assertEquals(0, s.getScrollX());
		assertEquals("[]", heard.toString());
	}

	@Test
	public void portraitItemSwapsItsIconAndHidesItsName() {
		PortraitItemLayout item = new PortraitItemLayout(activity);
		ImageView icon = item.findViewById(ResourceHelper.getId("wy_selectPortrait"));
		// setSelected only swaps the icon drawable; the layout's own selected state stays false.
		item.setSelected(true);
		assertEquals(ResourceHelper.getDrawableId("wy_selected"),
				shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(item.isSelected());
		item.setSelected(false);
		assertEquals(ResourceHelper.getDrawableId("wy_unselected"),
				shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Hiding the name also sets the icon's margins to 5 on top and 0 elsewhere.
		item.hidePortraitName();
		assertEquals(View.GONE, item.findViewById(ResourceHelper.getId("wy_portraitName")).getVisibility());
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
		assertEquals(5, lp.topMargin);
		assertEquals(0, lp.leftMargin + lp.rightMargin + lp.bottomMargin);
	}

	@Test
	public void roundRectFrameDrawsClippedWithBothBorders() {
		final List<String> drawn = new ArrayList<String>();
		// A Canvas that records only clip and round-rect calls, with the rect, the radius and the
		// colour in hex.
		Canvas canvas = new Canvas() {
			@Override
			public boolean clipPath(Path path) {
				drawn.add("clip");
				return true;
			}

			@Override
			public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
				drawn.add(r.toShortString() + " " + rx + " " + Integer.toHexString(p.getColor()));
			}
		};
		RoundRectFrameLayout frame = new RoundRectFrameLayout(activity);
		frame.setBackgroundColor(Color.BLUE);
		frame.measure(exactly(100), exactly(50));
		frame.layout(0, 0, 100, 50);
		frame.draw(canvas);

		// The outer border fills the full 100 x 50 with the configured radius. The inner one is
		// inset 1 px on each side, [1,1][99,49], with the radius minus 1.
		float radius = ResourceHelper.getDimension("wy_roundrect_radius");
		String outer = "[0.0,0.0][100.0,50.0] " + radius + " "
				+ Integer.toHexString(ResourceHelper.getColor("wy_roundrect_container_outter_border"));
		String inner = "[1.0,1.0][99.0,49.0] " + (radius - 1) + " "
				+ Integer.toHexString(ResourceHelper.getColor("wy_roundrect_container_inner_border"));
		// draw() clips and borders the whole view, its dispatchDraw the children again
		assertEquals("[clip, clip, " + outer + ", " + inner + ", " + outer + ", " + inner + "]",
				drawn.toString());
	}
}
