/*
 * Clips its own background and its children to a rounded rectangle inside the padding, then
 * strokes a two-line border along that edge, outer color first and inner color second. The clip
 * path is built lazily from the current size and cached until onSizeChanged clears it. Both draw
 * and dispatchDraw clip and stroke, and since super.draw runs dispatchDraw, the border is stroked
 * twice per frame.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.wiyun.game.ResourceHelper;

public class RoundRectFrameLayout extends FrameLayout {

	private float radius;
	private RectF bounds;
	private Path clipPath;
	private int innerBorderColor;
	private int outerBorderColor;
	private Paint paint;
	private boolean borderEnabled;

	public RoundRectFrameLayout(Context context) {
		this(context, null);
	}

	public RoundRectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		bounds = new RectF();
		
		radius = ResourceHelper.getDimension("wy_roundrect_radius");
		innerBorderColor = ResourceHelper.getColor("wy_roundrect_container_inner_border");
		outerBorderColor = ResourceHelper.getColor("wy_roundrect_container_outter_border");
		borderEnabled = true;
		paint = new Paint();
		paint.setStrokeWidth(1.0f);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		bounds.left += getPaddingLeft();
		bounds.top += getPaddingTop();
		bounds.right -= getPaddingRight();
		bounds.bottom -= getPaddingBottom();

		if (clipPath == null) {
			// The path reaches one pixel past the stroke bounds on the right and bottom: for a 100
			// by 50 view with no padding, the clip spans 0..101 by 0..51 while the border is drawn
			// on 0..100 by 0..50.
			bounds.right += 1;
			bounds.bottom += 1;
			clipPath = new Path();
			clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CCW);
			bounds.right -= 1;
			bounds.bottom -= 1;
		}

		// save and restore bracket the clip so it does not affect drawing done after this method
		// returns.
		canvas.save();
		canvas.clipPath(clipPath);

		super.dispatchDraw(canvas);

		if (borderEnabled) {
			paint.setColor(outerBorderColor);
			canvas.drawRoundRect(bounds, radius, radius, paint);
			// The inner line sits one pixel inside the outer one, with a radius smaller by one so
			// its corners follow the outer curve.
			bounds.inset(1, 1);
			paint.setColor(innerBorderColor);
			canvas.drawRoundRect(bounds, radius - 1, radius - 1, paint);
			// undone, as draw() strokes its borders on these bounds after this returns
			bounds.inset(-1, -1);
		}

		canvas.restore();
	}

	@Override
	public void draw(Canvas canvas) {
		// bounds is recomputed on every call because the inset at the end of this method leaves it
		// one pixel smaller.
		bounds.set(0, 0, getWidth(), getHeight());
		bounds.left += getPaddingLeft();
		bounds.top += getPaddingTop();
		bounds.right -= getPaddingRight();
		bounds.bottom -= getPaddingBottom();

		if (clipPath == null) {
			bounds.right += 1;
			bounds.bottom += 1;
			clipPath = new Path();
			clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CCW);
			bounds.right -= 1;
			bounds.bottom -= 1;
		}

		canvas.save();
		canvas.clipPath(clipPath);

		super.draw(canvas);

		if (borderEnabled) {
			paint.setColor(outerBorderColor);
			canvas.drawRoundRect(bounds, radius, radius, paint);
			bounds.inset(1, 1);
			paint.setColor(innerBorderColor);
			canvas.drawRoundRect(bounds, radius - 1, radius - 1, paint);
		}

		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		clipPath = null; // need to be recreated
	}
}
