/*
 * A FrameLayout with only the two standard constructors; Workspace builds its screens from it and
 * casts its children back to it.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One screen of a Workspace.
 */
public class CellLayout extends FrameLayout {
	public CellLayout(Context context) {
		super(context);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
