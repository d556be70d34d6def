/*
 * Drives the overlay's board panel. The constructor walks the view tree once and turns every
 * String-tagged view into a click target. show and hide slide the panel by moving its top margin
 * at once, then animating from the old place to the new one. onClick asks FloatWi to toggle and
 * redraw the overlay, then opens the tagged page with WiGame.startUI. pause stops a running slide,
 * and release also detaches the view from its parent.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout.LayoutParams;

/**
 * The board panel of the float overlay: FloatWi adds its view a full panel height above the top
 * edge; show slides it down, hide slides it back up. Every view in it whose tag is a String is a
 * shortcut to that page of the web UI.
 */
class BoardPanel implements View.OnClickListener {
	final View view;
	final FloatWi floatWi;
	private boolean shown;

	BoardPanel(View view, FloatWi floatWi) {
		this.view = view;
		this.floatWi = floatWi;
		bindShortcuts(view);
	}

	/**
	 * Recurses through every ViewGroup, so shortcuts nested at any depth are bound too.
	 */
	private void bindShortcuts(View v) {
		if (v.getTag() instanceof String) {
			v.setOnClickListener(this);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				bindShortcuts(vg.getChildAt(i));
			}
		}
	}

	void show() {
		slide(true);
	}

	void hide() {
		slide(false);
	}

	/**
	 * The margin moves at once and the animation runs from the old place to it, so stopping the
	 * animation leaves the panel where it belongs.
	 */
	private void slide(boolean show) {
		// A repeated show or hide is a no-op, so an open panel never replays its slide.
		if (shown == show)
			return;
		shown = show;
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		int from = lp.topMargin;
		lp.topMargin = show ? 0 : -lp.height;
		view.setLayoutParams(lp);
		// Example: hiding a 200 px panel moves topMargin from 0 to -200. The animation then starts
		// at delta 0 - (-200) = 200, which draws the panel where it was, and ends at 0, its new
		// place.
		TranslateAnimation anim = new TranslateAnimation(0, 0, from - lp.topMargin, 0);
		anim.setDuration(300);
		view.startAnimation(anim);
	}

	void pause() {
		view.clearAnimation();
	}

	void release() {
		view.clearAnimation();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public void onClick(View v) {
		floatWi.toggleExpanded();
		floatWi.refreshViews();
		WiGame.startUI((String) v.getTag());
	}
}
