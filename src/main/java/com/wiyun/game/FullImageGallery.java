/*
 * Full-screen activity that pages through the big screenshot images passed in the intent's
 * screenshots extra, one Workspace screen per image, starting at the start extra. Footer timing
 * runs through the handler: each touch-down reschedules message 1 for three seconds later, and
 * first sends message 2 when the footer is hidden. The end of the fadeIn animation marks the
 * footer as shown. A receiver for the IMAGE_DOWNLOADED action lives from initData until onDestroy,
 * and images load through bitmapCache in onPostCreate.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.wiyun.game.model.data.ImageSet;
import com.wiyun.game.widget.CellLayout;
import com.wiyun.game.widget.Workspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FullImageGallery extends Activity implements OnClickListener, OnLongClickListener,
		AnimationListener {
	private Workspace workspace;
	private List<ImageSet> screenshots;
	private int startIndex;
	/**
	 * Keyed by GameUtils.buildKey with the bscr_ prefix and the big-image URL; screenshots with
	 * the same URL share a key, so only the last such panel is kept.
	 */
	Map<String, View> panelsByKey;
	Map<String, Bitmap> bitmapCache;
	Animation fadeOut;
	Animation fadeIn;
	View footer;
	boolean footerShown;
	private Handler handler = new GalleryHandler(this);
	private BroadcastReceiver downloadReceiver = new ImageDownloadedReceiver(this);

	/**
	 * Must run before setupViews, which reads screenshots and startIndex; a missing start extra
	 * gives 0.
	 */
	private void initData() {
		Intent i = getIntent();
		this.screenshots = (List<ImageSet>) i.getSerializableExtra("screenshots");
		this.startIndex = i.getIntExtra("start", 0);
		this.panelsByKey = new HashMap<String, View>();
		bitmapCache = new HashMap<String, Bitmap>();
		
		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(300);
		fadeOut.setFillAfter(true);
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(300);
		fadeIn.setFillAfter(true);
		fadeIn.setAnimationListener(this);
		
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(downloadReceiver, filter);
	}
	
	private void setupViews() {
		this.workspace = findViewById(ResourceHelper.getId("wy_workspace"));
		
		footer = findViewById(ResourceHelper.getId("wy_ll_footer"));
		footerShown = true;
		handler.removeMessages(1);
		// The footer starts shown; message 1 is queued three seconds out, replacing any earlier
		// one.
		handler.sendEmptyMessageDelayed(1, 3000);
		
		// Adds size − 1 screens, so 4 screenshots add 3. The next loop pairs screen i with
		// screenshot i, so the screen count must not exceed the list size.
		for (int i = screenshots.size() - 1; i > 0; --i) { // 少一个
			workspace.addScreen();
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		CellLayout cl;
		int n = workspace.getScreenCount();
		for (int i = 0; i < n; ++i) {
			View v = inflater.inflate(ResourceHelper.getLayout("wy_view_full_image_panel"), null);
			cl = workspace.getScreen(i);
			cl.setOnLongClickListener(this);
			cl.addView(v);
			ImageSet is = screenshots.get(i);
			v.setTag(is);
			panelsByKey.put(GameUtils.buildKey("bscr_", is.getBigUrl()), v);
		}
		
		workspace.setCurrentScreen(startIndex);
		findViewById(ResourceHelper.getId("wy_b_back")).setOnClickListener(this);
		Button prevButton = findViewById(ResourceHelper.getId("wy_b_prev"));
		prevButton.setOnClickListener(this);
		Button nextButton = findViewById(ResourceHelper.getId("wy_b_next"));
		nextButton.setOnClickListener(this);
		
		// With one screenshot or none, the prev and next buttons are hidden.
		if (screenshots.size() <= 1) {
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void recycleBitmaps() {
		for (Bitmap b : this.bitmapCache.values()) {
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		
		this.bitmapCache.clear();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN changes footer timing; every event then continues through normal
		// dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (!footerShown) {
				footer.clearAnimation();
				handler.removeMessages(2);
				handler.removeMessages(1);
				handler.sendEmptyMessage(2);
				handler.sendEmptyMessageDelayed(1, 3000);
			} else {
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 3000);
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		footerShown = true;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == ResourceHelper.getId("wy_b_back")) {
			finish();
		} else if (id == ResourceHelper.getId("wy_b_prev")) {
			// scrollToPrevious and scrollToNext return false at the ends, which brings up the
			// already-first or already-last toast.
			if (!workspace.scrollToPrevious(false)) {
				Toast.makeText(this, ResourceHelper.getStringId("wy_toast_already_first"), Toast.LENGTH_SHORT).show();
			}
		} else if (id == ResourceHelper.getId("wy_b_next")) {
			if (!workspace.scrollToNext(false)) {
				Toast.makeText(this, ResourceHelper.getStringId("wy_toast_already_last"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getLayout("wy_activity_full_image_gallery"));
		initData();
		setupViews();
	}

	@Override
	protected void onDestroy() {
		// The workspace is released and the receiver unregistered before the bitmaps are recycled.
		workspace.release();
		fadeIn = null;
		fadeOut = null;
		unregisterReceiver(downloadReceiver);
		WiGame.onActivityDestroyed();
		recycleBitmaps();
		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns false so long presses are not consumed.
		return false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Runs after setupViews has tagged each panel. The wy_panel view is shown only when
		// loadBitmap returns null for that URL.
		for (Entry<String, View> entry : panelsByKey.entrySet()) {
			View v = entry.getValue();
			final ImageSet is = (ImageSet) v.getTag();
			ImageView iv = v.findViewById(ResourceHelper.getId("wy_image"));
			Bitmap b = GameUtils.loadBitmap(bitmapCache, false, "bscr_", is.getBigUrl(), 
					is.getBigUrl());
			iv.setImageBitmap(b);
			View panel = v.findViewById(ResourceHelper.getId("wy_panel"));
			panel.setVisibility(b == null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
