/*
 * Manages an in-game overlay of four parts: a full-screen touch mask, a board panel that drops
 * from the top edge, a float icon, and one notification bar at a time that slides in from a side.
 * attachViews must run first to add these views to the current activity. open or openWithMask then
 * move state from CLOSED to OPENED, and refreshViews shows or hides the icon and panel by the
 * expanded flag. Bars are built from the first pending challenge, message, invite, announcement or
 * sharing in WiGame.pendingSummary, shown by showBar and removed by slideOut, which opens the
 * matching UI page when the bar was tapped. Bar bitmaps live in bitmapCache until reset recycles
 * them.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wiyun.game.WiGame.FloatBarSide;
import com.wiyun.game.model.data.PendingSummary;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class FloatWi implements OnClickListener, OnKeyListener, OnTouchListener {
	/**
	 * CLOSED is 1 and OPENED is 0; toggleState can also leave state at 15, which isActive counts
	 * as active.
	 */
	static final int CLOSED = 1;
	static final int OPENED = 0;

	public enum BarType {
		CHALLENGE, MESSAGE, FRIEND, ANNOUNCEMENT, SHARING
	}
	
	private BoardPanel boardPanel;
	private FloatIcon floatIcon;
	private View touchMask;
	/**
	 * Read by refreshViews to show or hide the icon and panel; the back key or a touch-up on the
	 * mask clears it.
	 */
	private boolean expanded;
	private int state = CLOSED;
	/**
	 * Allows one bar at a time: set by showBar once the bar is added, cleared at the end of
	 * slideOut's animation or by reset. While true, buildBarItem and createBarView return null, so
	 * showBar does nothing.
	 */
	boolean barShowing;
	
	/**
	 * Filled by GameUtils.loadBitmap for bar images and exposed through getBitmapCache; reset
	 * recycles and empties it.
	 */
	Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	/**
	 * Recycles each non-null bitmap not already recycled, then empties the map so later loads
	 * start fresh.
	 */
	private void recycleBitmaps() {
		for (Entry<String, Bitmap> entry : this.bitmapCache.entrySet()) {
			Bitmap b = entry.getValue();
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		
		this.bitmapCache.clear();
	}
	
	/**
	 * One bar's data: path is the UI page opened on tap, banner picks the image-only layout over
	 * icon plus text, annoId is set only for announcements, and clicked is set by onClick so
	 * slideOut knows to act.
	 */
	class BarItem {
		BarType type;
		String path;
		String imageId;
		String text;
		String imagePrefix;
		boolean banner;
		String annoId;
		boolean clicked;
	}
	
	@SuppressWarnings("deprecation")
	View createBarView(BarItem item) {
		if (barShowing)
			return null;
		if (item == null)
			return null;
		
		View v = LayoutInflater.from(WiGame.getContext()).inflate(
				ResourceHelper.getLayout("wy_view_wiboard_anno"), null);
		v.setTag(item);
		ImageView banner = v.findViewById(ResourceHelper.getId("wy_iv_banner"));
		LinearLayout ll = v.findViewById(ResourceHelper.getId("wy_ll_container"));
		ImageView avatar = v.findViewById(ResourceHelper.getId("wy_iv_icon"));
		TextView text = v.findViewById(ResourceHelper.getId("wy_tv_text"));
		// The hidden part is INVISIBLE rather than GONE, so it still takes layout space.
		banner.setVisibility(item.banner ? View.VISIBLE : View.INVISIBLE);
		ll.setVisibility(item.banner ? View.INVISIBLE : View.VISIBLE);
		text.setText(item.text);
		
		// Both branches load the same image id with the item's prefix through the shared cache;
		// only the target view differs.
		if (item.banner)
			banner.setImageBitmap(GameUtils.loadBitmap(bitmapCache, false, item.imagePrefix, item.imageId, item.imageId));
		else
			avatar.setImageBitmap(GameUtils.loadBitmap(bitmapCache, false, item.imagePrefix, item.imageId, item.imageId));
		
		return v;
	}
	
	public Map<String, Bitmap> getBitmapCache() {
		return bitmapCache;
	}
	
	/**
	 * 弹出指定的{@link BarType}。
	 */
	void showBar(BarType type) {
		// Does nothing without a current activity, or when no bar can be built (no pending entry
		// of this type, or a bar already showing).
		Activity a = WiGame.getCurrentActivity();
		if (a == null)
			return;
		
		BarItem item = buildBarItem(type);
		final View v = createBarView(item);
		if (v == null)
			return;
		
		barShowing = true;
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// UNSPECIFIED specs let getMeasuredWidth and getMeasuredHeight report the bar's natural
		// size before layout, which the placement below needs.
		v.measure(MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.UNSPECIFIED));
		DisplayMetrics metrics = a.getResources().getDisplayMetrics();
		// Keeps the bar fully on screen: with bar top 900, screen height 800 and bar height 100,
		// min(900, 700) gives 700; a negative result becomes 0.
		lp.topMargin = Math.max(0, Math.min(WiGame.getBarTop(), metrics.heightPixels - v.getMeasuredHeight()));
		if (WiGame.floatBarSide == FloatBarSide.LEFT) {
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// A negative margin equal to the bar width starts the bar just outside the chosen
			// edge.
			lp.leftMargin = -v.getMeasuredWidth();
		} else {
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.rightMargin = -v.getMeasuredWidth();
		}
		
		a.addContentView(v, lp);
		v.setClickable(true);
		v.setOnClickListener(this);
		
		// Slides by the full width, rightward for a left bar and leftward for a right bar, so the
		// bar ends flush with its edge.
		final int to = WiGame.floatBarSide == FloatBarSide.LEFT ? v.getMeasuredWidth() : -v.getMeasuredWidth();
		final TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, to,
                TranslateAnimation.ABSOLUTE, 0, 
                TranslateAnimation.ABSOLUTE, 0);
		
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener() {
			// The translation is only visual, so the margin is zeroed to move the real position to
			// where the animation ended, and the animation is cleared so the offset is not applied
			// twice.
			public void onAnimationEnd(Animation animation) {
				LayoutParams lp = (LayoutParams) v.getLayoutParams();
				if (WiGame.floatBarSide == FloatBarSide.LEFT)
					lp.leftMargin = 0;
				else
					lp.rightMargin = 0;
				v.setLayoutParams(lp);
				v.requestLayout();
				v.clearAnimation();
				// The bar stays in place for 5000 ms before WiGame's handler receives it as
				// message 19.
				Message m = WiGame.getHandler().obtainMessage(19, v);
				WiGame.getHandler().sendMessageDelayed(m, 5000);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		
		v.startAnimation(anim);
	}
	
	/**
	 * Animates the bar back past its edge over 500 ms, then removes it from its parent. The
	 * distance is the current width: a 300 px left bar moves to -300.
	 */
	void slideOut(final View bar) {
		final int from = 0;
		final int to = WiGame.floatBarSide == FloatBarSide.LEFT ? -bar.getWidth() : bar.getWidth();
		final TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, from,
                TranslateAnimation.ABSOLUTE, to,
                TranslateAnimation.ABSOLUTE, 0, 
                TranslateAnimation.ABSOLUTE, 0);
		
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (bar.getParent() != null) {
					((ViewGroup) bar.getParent()).removeView(bar);
				}
				
				BarItem item = (BarItem) bar.getTag();
				
				// For a tapped bar: opens its page, clears the pending entries of that type (for
				// announcements only the one with this id), reports announcement clicks, and
				// pauses the icon and panel.
				if (item.clicked) {
					WiGame.startUI(item.path);
					if (WiGame.pendingSummary != null) {
						switch (item.type) {
						case CHALLENGE:
							WiGame.pendingSummary.clearChallenges();
							break;
						case MESSAGE:
							WiGame.pendingSummary.clearMessages();
							break;
						case FRIEND:
							WiGame.pendingSummary.clearFriendInvites();
							break;
						case ANNOUNCEMENT:
							WiGame.pendingSummary.removeAnnoById(item.annoId);
							break;
						case SHARING:
							WiGame.pendingSummary.clearSharings();
							break;
						}
					}
					
					if (item.type == BarType.ANNOUNCEMENT) {
						CloudApi.reportAnnoClicked(item.annoId);
					}
					
					pauseViews();
				}
				
				// Cleared whether or not the bar was tapped, which lets the next showBar go ahead.
				barShowing = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		
		bar.startAnimation(anim);
	}
	
	/**
	 * Uses only the first entry of the matching pending list. Returns null when a bar is showing,
	 * there is no pending summary, or that list is empty. Each type sets its own UI path, image
	 * URL and text.
	 */
	BarItem buildBarItem(BarType type) {
		BarItem item = null;
		if (barShowing)
			return null;
		if (WiGame.pendingSummary == null)
			return null;
		
		switch (type) {
		case CHALLENGE:
			if (!WiGame.pendingSummary.getChallenges().isEmpty()) {
				PendingSummary.ChallengeItem ci = WiGame.pendingSummary.getChallenges().get(0);
				item = new BarItem();
				item.type = BarType.CHALLENGE;
				item.imageId = ci.avatarUrl;
				item.path = "challenge";
				item.text = String.format(ResourceHelper.getString("wy_label_challenge_from_user"), 
						ci.fromUsername, ci.score);
				item.imagePrefix = "p_";
			}
			break;
		case MESSAGE:
			if (!WiGame.pendingSummary.getMessages().isEmpty()) {
				PendingSummary.PendingMessage pm = WiGame.pendingSummary.getMessages().get(0);
				item = new BarItem();
				item.type = BarType.MESSAGE;
				item.path = String.format("messages?user_id=%s", pm.userId);
				item.imageId = pm.avatarUrl;
				item.text = String.format("%s: %s", pm.username, pm.body);
				item.imagePrefix = "p_";
			}
			break;
		case FRIEND:
			if (!WiGame.pendingSummary.getFriendInvites().isEmpty()) {
				PendingSummary.FriendInvite fi = WiGame.pendingSummary.getFriendInvites().get(0);
				item = new BarItem();
				item.type = BarType.FRIEND;
				item.path = "friendsreq";
				item.imageId = fi.avatarUrl;
				item.text = String.format(ResourceHelper.getString("wy_label_other_add_you"), 
						fi.username);
				item.imagePrefix = "p_";
			}
			break;
		case ANNOUNCEMENT:
			if (!WiGame.pendingSummary.getAnnos().isEmpty()) {
				PendingSummary.Announcement anno = WiGame.pendingSummary.getAnnos().get(0);
				item = new BarItem();
				item.type = BarType.ANNOUNCEMENT;
				// An announcement with a non-empty banner URL shows only the banner, with no text
				// and prefix ab_; otherwise it shows its icon and content with prefix ai_.
				item.banner = !TextUtils.isEmpty(anno.bannerUrl);
				item.imageId = item.banner ? anno.bannerUrl : anno.iconUrl;
				if (!item.banner)
					item.text = anno.content;
				item.annoId = anno.id;
				item.path = String.format("anno?anno_id=%s", anno.id);
				item.imagePrefix = item.banner ? "ab_" : "ai_";
			}
			break;
		case SHARING:
			if (!WiGame.pendingSummary.getSharings().isEmpty()) {
				PendingSummary.SharingItem si = WiGame.pendingSummary.getSharings().get(0);
				item = new BarItem();
				item.type = BarType.SHARING;
				item.path = "mygames";
				item.imageId = si.avatarUrl;
				item.text = String.format(ResourceHelper.getString("wy_label_other_shared_app"), 
						si.senderUsername, si.appName);
				item.imagePrefix = "p_";
			}
			break;
		}
		
		return item;
	}

	/**
	 * Creates each view only while its field is null, so repeated calls add nothing twice. Views
	 * added later draw above earlier ones, so the mask stays beneath the panel and icon.
	 */
	public void attachViews() {
		Activity a = WiGame.getCurrentActivity();
		if (a == null)
			return;
		
		if (touchMask == null) {
			touchMask = new View(a);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			a.addContentView(touchMask, lp);
			touchMask.setOnTouchListener(this);
			touchMask.setOnKeyListener(this);
			// Focusable in touch mode so showMask's requestFocus routes the back key to onKey; it
			// stays invisible until showMask.
			touchMask.setFocusable(true);
			touchMask.setClickable(true);
			touchMask.setFocusableInTouchMode(true);
			touchMask.setVisibility(View.INVISIBLE);
		}
		
		if (boardPanel == null) {
			LayoutInflater inflater = LayoutInflater.from(WiGame.getContext());
			View v;
			// The layout follows WiGame.orientation. The panel spans the width at its measured
			// height and starts hidden above the top edge through a negative top margin of that
			// height.
			if (WiGame.orientation == Configuration.ORIENTATION_PORTRAIT) {
				v = inflater.inflate(ResourceHelper.getLayout("wy_view_floatwi_port"), null);
			} else {
				v = inflater.inflate(ResourceHelper.getLayout("wy_view_floatwi_land"), null);
			}
			v.measure(MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.UNSPECIFIED));
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, v.getMeasuredHeight());
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			lp.topMargin = -v.getMeasuredHeight();
			a.addContentView(v, lp);
			boardPanel = new BoardPanel(v, this);
		}
		
		if (floatIcon == null) {
			floatIcon = new FloatIcon(a, this);
			// When setup returns true the icon is not attached and floatIcon stays null; the other
			// methods check for null.
			if (floatIcon.setup()) {
				// attach abort
				floatIcon = null;
			} else {
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				switch (WiGame.floatIconPosition) {
				case TOP_LEFT:
					lp.gravity = Gravity.LEFT | Gravity.TOP;
					break;
				case TOP_CENTER:
					lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					break;
				case TOP_RIGHT:
					lp.gravity = Gravity.RIGHT | Gravity.TOP;
					break;
				case MIDDLE_LEFT:
					lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					break;
				case MIDDLE_RIGHT:
					lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					break;
				case BOTTOM_LEFT:
					lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
					break;
				case BOTTOM_CENTER:
					lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					break;
				case BOTTOM_RIGHT:
					lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
					break;
				}
				
				a.addContentView(floatIcon, lp);
				if (WiGame.shouldHideFloatIcon())
					floatIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Removes the icon and mask from their parents, releases the board panel, returns every flag
	 * to the closed state and recycles the bar bitmaps. attachViews must run again before the
	 * overlay is used.
	 */
	public void reset() {
		for (View v : new View[] { floatIcon, touchMask }) {
			if (v != null && v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
		floatIcon = null;
		boardPanel.release();
		boardPanel = null;
		touchMask = null;
		state = CLOSED;
		barShowing = false;
		expanded = false;
		
		recycleBitmaps();
	}
	
	boolean isExpanded() {
		return expanded;
	}
	
	public void hideMask() {
		if (touchMask != null) {
			touchMask.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showMask() {
		if (touchMask != null) {
			// Focus is needed so the mask, not the activity, receives the back key.
			touchMask.setVisibility(View.VISIBLE);
			touchMask.requestFocus();
		}
	}
	
	/**
	 * Acts only from CLOSED. floatIcon is null when the game config disables it.
	 */
	public void open() {
		if (state == CLOSED) {
			state = OPENED;
			if (floatIcon != null)
				floatIcon.setVisibility(View.VISIBLE);
			refreshViews();
		}
	}
	
	/**
	 * 显示遮罩层并打开
	 */
	public void openWithMask() {
		// Like open, but shows the mask instead of the icon.
		if (state == CLOSED) {
			state = OPENED;
			showMask();
			refreshViews();
		}
	}
	
	public boolean isActive() {
		return state != CLOSED;
	}
	
	/**
	 * Called after a tapped bar opens its UI; pauses the icon and panel when they exist.
	 */
	void pauseViews() {
		if (floatIcon != null) {
			floatIcon.pause();
		}
		if (boardPanel != null) {
			boardPanel.pause();
		}
	}
	
	/**
	 * boardPanel must be non-null; floatIcon is null when the game config disables it.
	 */
	void refreshViews() {
		if (expanded) {
			if (floatIcon != null)
				floatIcon.show();
			boardPanel.show();
		} else {
			if (floatIcon != null)
				floatIcon.hide();
			boardPanel.hide();
		}
	}
	
	/**
	 * Has no effect when CLOSED. From OPENED (0), XOR with 0xf gives 15, which is kept; from 15 it
	 * gives 0, which is then replaced by CLOSED. Two calls from OPENED therefore end at CLOSED.
	 */
	void toggleState() {
		if (state == CLOSED)
			return;
		
		state ^= 0xf;
		if (state == OPENED) {
			state = CLOSED;
		}
	}
	
	void toggleExpanded() {
		expanded = !expanded;
	}

	@Override
	public void onClick(View v) {
		// Only bar views carry a BarItem tag. Setting clicked here is what makes slideOut open the
		// page after its animation; one analytics event is sent per bar type.
		Object o = v.getTag();
		if (o instanceof BarItem) {
			BarItem item = (BarItem) o;
			item.clicked = true;
			slideOut(v);
			
			switch (item.type) {
			case CHALLENGE:
				CloudApi.trackEvent("show_challenge");
				break;
			case MESSAGE:
				CloudApi.trackEvent("show_message");
				break;
			case FRIEND:
				CloudApi.trackEvent("show_invite");
				break;
			case ANNOUNCEMENT:
				CloudApi.trackEvent("show_anno");
				break;
			case SHARING:
				CloudApi.trackEvent("show_share");
				break;
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			// Back is consumed on both down and up so it never reaches the activity while the mask
			// has focus. Up closes the board panel and hides the mask.
			case KeyEvent.ACTION_DOWN:
				return true;
			case KeyEvent.ACTION_UP:
				expanded = false;
				refreshViews();
				hideMask();
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns true, so the visible mask consumes every touch; only a touch-up while
		// expanded collapses the panel and hides the mask.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (expanded) {
				expanded = false;
				refreshViews();
				hideMask();
			}
			break;
		}
		
		return true;
	}

}
