/*
 * Pages a ScrollScreen of CellLayouts. Every screen move goes through ScrollScreen's
 * scrollToScreen; when no animation is wanted, the view jumps first. A jump asked for before the
 * view has a width is kept in pendingScreen and carried out on the next layout. release clears
 * that request along with the screens.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScrollScreen whose screens are CellLayouts.
 */
public class Workspace extends ScrollScreen {
	/**
	 * A screen to show at once when the width is known; -1 for none.
	 */
	private int pendingScreen = -1;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds an empty CellLayout as the last screen.
	 */
	public void addScreen() {
		addScreen(new CellLayout(getContext()));
	}

	public int getScreenCount() {
		return getChildCount();
	}

	public CellLayout getScreen(int index) {
		// Throws ClassCastException if a child was added that is not a CellLayout.
		return (CellLayout) getChildAt(index);
	}

	/**
	 * Shows the screen without animation; before the first layout, as soon as the width is known.
	 */
	public void setCurrentScreen(int screen) {
		pendingScreen = screen;
		if (getWidth() > 0) {
			showPendingScreen();
		} else {
			requestLayout();
		}
	}

	/**
	 * False when the first screen is already shown. immediate skips the animation.
	 */
	public boolean scrollToPrevious(boolean immediate) {
		return scrollScreens(-1, immediate);
	}

	/**
	 * False when the last screen is already shown. immediate skips the animation.
	 */
	public boolean scrollToNext(boolean immediate) {
		return scrollScreens(1, immediate);
	}

	private boolean scrollScreens(int step, boolean immediate) {
		// For example, on screen 0 of three, step -1 gives -1, so the method returns false and
		// nothing moves; step 1 gives screen 1.
		int screen = getCurrentScreen() + step;
		if (screen < 0 || screen >= getChildCount()) {
			return false;
		}
		if (immediate) {
			setCurrentScreen(screen);
		} else {
			scrollToScreen(screen);
		}
		return true;
	}

	/**
	 * Drops the screens and what they show; called when the activity goes.
	 */
	public void release() {
		// Cleared first, so a jump asked for earlier is not applied to screens added later.
		pendingScreen = -1;
		removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingScreen >= 0 && getWidth() > 0) {
			showPendingScreen();
		}
	}

	/**
	 * ScrollScreen moves its current screen only through scrollToScreen, which animates over the
	 * distance. So the view jumps to one pixel beside the screen and scrollToScreen settles that
	 * last pixel.
	 */
	private void showPendingScreen() {
		// Clamps to the screens present: pending 5 with three screens shows screen 2, and with no
		// screens it uses 0. With width 480 and screen 2, the view jumps to 961 and settles at
		// 960.
		int screen = Math.max(0, Math.min(pendingScreen, getChildCount() - 1));
		pendingScreen = -1;
		scrollTo(screen * getWidth() + 1, 0);
		scrollToScreen(screen);
	}
}
