/*
 * The overlay's float icon. setup prepares it unless the game config disables it. A tap asks
 * FloatWi to toggle and redraw, and show and hide only swap the selected and unselected images to
 * match the panel.
 */
package com.wiyun.game;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/**
 * The float icon of the overlay: a tap opens or closes the board panel.
 */
class FloatIcon extends ImageView implements View.OnClickListener {
	final FloatWi floatWi;

	FloatIcon(Activity activity, FloatWi floatWi) {
		super(activity);
		this.floatWi = floatWi;
	}

	/**
	 * @return true to abort the attach: the game config disables the float icon
	 */
	boolean setup() {
		// A null gameConfig counts as enabled.
		if (WiGame.gameConfig != null && WiGame.gameConfig.getDisableFloatIcon())
			return true;
		setImageResource(ResourceHelper.getDrawableId("wy_unselected"));
		setOnClickListener(this);
		return false;
	}

	/**
	 * The panel is open.
	 */
	void show() {
		setImageResource(ResourceHelper.getDrawableId("wy_selected"));
	}

	/**
	 * The panel is closed.
	 */
	void hide() {
		setImageResource(ResourceHelper.getDrawableId("wy_unselected"));
	}

	void pause() {
		clearAnimation();
	}

	public void onClick(View v) {
		floatWi.toggleExpanded();
		floatWi.refreshViews();
	}
}
