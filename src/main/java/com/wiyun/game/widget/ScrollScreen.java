/*
 * A horizontal pager in which each child is one screen, laid out side by side; screen n is shown
 * when scrollX equals n times the view width. While the finger is down the content follows it. On
 * release, the horizontal velocity picks the previous, next or same screen, and a Scroller
 * animates there, advanced by computeScroll on each frame. Moves are reported to an optional
 * indicator and change listener, and a short, slow tap is reported as a click on the current
 * screen.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ScrollScreen extends ViewGroup {

	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING = 1;

	private boolean firstLayout = true;

	private Scroller scroller;

	private VelocityTracker velocityTracker;

	private int scrollState = TOUCH_STATE_REST;

	private ScreenIndicator indicator;

	/**
	 * Milliseconds of animation per pixel scrolled.
	 */
	private int scrollSpeed = 1;

	private int initialScreen;

	private int currentScreen;

	private float lastX;

	private float lastY;

	private float downX;

	/**
	 * Pixels a finger must move horizontally before a drag starts; read from ViewConfiguration so
	 * it scales with screen density.
	 */
	private int touchSlop;

	private int maxFlingVelocity;

	private OnScreenClickListener screenClickListener;

	private OnScreenChangeListener screenChangeListener;

	public ScrollScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		Context ctx = getContext();
		scroller = new Scroller(ctx);
		final ViewConfiguration config = ViewConfiguration.get(getContext());
		touchSlop = config.getScaledTouchSlop();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		currentScreen = initialScreen;
	}

	public interface OnScreenChangeListener {
		/**
		 * The screen has been changed.
		 * 
		 * @param screen
		 *            The new screen number.
		 */
		public void onScreenChanged(int screen);
	}

	public interface OnScreenClickListener {
		/**
		 * The screen has been clicked.
		 * 
		 * @param screen
		 *            The clicked screen, which is also the current screen.
		 */
		public void onScreenClicked(int screen);
	}

	public interface ScreenContentFactory {
	}

	public interface ScreenIndicator {
		/**
		 * A new screen has been added.
		 */
		public void onScreenAdded();

		/**
		 * All screens have been removed.
		 */
		public void onAllScreensRemoved();

		/**
		 * The specified index screen has been selected.
		 * 
		 * @param index
		 *            The index of the selected screen.
		 */
		public void onScreenSelected(int index);
	}

	private void notifyScreenChanged() {
		if (screenChangeListener != null) {
			screenChangeListener.onScreenChanged(getCurrentScreen());
		}
	}

	private void notifyScreenClicked() {
		if (screenClickListener != null) {
			screenClickListener.onScreenClicked(getCurrentScreen());
		}
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Clamped to 0..childCount-1; with no children it becomes 0. Nothing fires when scrollX
	 * already equals the target or the view snaps back to the current screen, so the indicator and
	 * listener hear only real moves. With width 480 and scrollX 500, screen 2 gives delta 460 over
	 * 460 ms.
	 */
	public void scrollToScreen(int whichScreen) {
		whichScreen = Math
				.max(0, Math.min(whichScreen, getChildCount() - 1));
		if (getScrollX() != (whichScreen * getWidth())) {
			final boolean changed = whichScreen != currentScreen;
			final int delta = whichScreen * getWidth() - getScrollX();
			scroller.startScroll(getScrollX(), 0, delta, 0,
					scrollSpeed * Math.abs(delta));
			currentScreen = whichScreen;
			invalidate();

			if (changed && indicator != null) {
				indicator.onScreenSelected(currentScreen);
			}

			if (changed) {
				notifyScreenChanged();
			}
		}
	}

	public void addScreen(View screen) {
		addView(screen, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		if (indicator != null) {
			indicator.onScreenAdded();
		}
	}

	public void setIndicator(ScreenIndicator indicator) {
		this.indicator = indicator;
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		this.screenChangeListener = listener;
	}

	public void setOnScreenClickListener(OnScreenClickListener listener) {
		this.screenClickListener = listener;
	}

	@Override
	public void computeScroll() {
		// While the Scroller is running, moves the view to its current offset and asks for another
		// frame, so the animation started in scrollToScreen continues until it finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Once a drag is under way, moves are taken at once, so the rest of the gesture goes to
		// onTouchEvent instead of the children.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (scrollState != TOUCH_STATE_REST)) {
			return true;
		}

		// The tracker is created lazily here and in onTouchEvent and recycled on up or cancel, so
		// it lives for one gesture only.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			final float x = event.getX();
			lastX = downX = x;
			lastY = event.getY();
			// a still running scroll means the user caught it mid-flight
			scrollState = scroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			final float newX = event.getX();
			// xDiff is measured from lastX, which advances only once the slop is crossed; with a
			// slop of 16, moving from x=100 to 110 stays at rest, while moving to 120 starts
			// scrolling.
			final int xDiff = (int) Math.abs(newX - lastX);

			if (xDiff > touchSlop) {
				scrollState = TOUCH_STATE_SCROLLING;
				lastX = newX;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollState = TOUCH_STATE_REST;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		default:
			break;
		}

		return scrollState != TOUCH_STATE_REST;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Children are placed left to right at their measured widths, all at top 0, and GONE
		// children are skipped.
		int childLeft = 0;
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth,
						child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child is measured with this view's own specs, so with an exact width every
			// screen is as wide as this view.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// On the first measure only, jumps straight to the current screen without animation and
		// tells the indicator which screen is selected.
		if (firstLayout) {
			setHorizontalScrollBarEnabled(false);
			scrollTo(currentScreen * width, 0);
			setHorizontalScrollBarEnabled(true);
			firstLayout = false;
			if (indicator != null) {
				indicator.onScreenSelected(currentScreen);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A touch during an animation stops it where it is, leaving the content between
			// screens until release picks one.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			lastX = downX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging right gives a negative delta and scrolls toward earlier screens; scrollX is
			// not clamped here, so the content can be pulled past either end until release.
			int deltaX = (int) (lastX - x);
			lastX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			final VelocityTracker velocityTracker = this.velocityTracker;
			// Velocity is in pixels per second, capped at the system's maximum fling speed; a
			// positive value means the finger moved right.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

			int initialXVelocity = (int) velocityTracker.getXVelocity();

			// downX and lastY hold the down position, so the diffs cover the whole gesture. A
			// cancel is no click.
			float xdiff = Math.abs(downX - x);
			float ydiff = Math.abs(lastY - y);

			// The branches are tried in order: a slow tap clicks and snaps back, a rightward fling
			// faster than 600 goes back one screen, and a leftward one goes forward one, never
			// past the first or last screen; for example, 800 on screen 0 falls through to the
			// final branch and snaps back to 0.
			if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
					&& (xdiff + ydiff) < 3.0f && initialXVelocity > -600
					&& initialXVelocity < 600) { // screen click
				notifyScreenClicked();

				// snap back
				scrollToScreen(currentScreen);
			} else if ((initialXVelocity > 600) && currentScreen > 0) {
				scrollToScreen(currentScreen - 1);
			} else if ((initialXVelocity < -600)
					&& currentScreen < getChildCount() - 1) {
				scrollToScreen(currentScreen + 1);
			} else {
				scrollToScreen(currentScreen);
			}

			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}

			scrollState = TOUCH_STATE_REST;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void removeAllViews() {
		// The indicator is told before the children are removed.
		if (indicator != null) {
			indicator.onAllScreensRemoved();
		}
		super.removeAllViews();
	}
}
