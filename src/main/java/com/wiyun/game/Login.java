/*
 * Lets the player pick a nickname, gender and portrait, then signs them up and logs them in
 * through a chain of cloud events. Submit calls CloudApi.register. A successful type 1 event calls
 * CloudApi.login with the returned nickname. A successful type 6 event uploads the chosen portrait
 * and sets portraitUploaded. A type 19 event seen by the interceptor after that upload either
 * opens AccountRetrieval or calls WiGame.finishLogin, and then closes the screen. The "force" and
 * "no_guest" extras decide whether a guest path exists and what the back key does.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.event.CloudInterceptor;

import java.io.File;

/**
 * Registers itself as both a listener and an interceptor with the shared CloudEventDispatcher for
 * its whole life, from initFromIntent to onDestroy.
 */
public class Login extends Activity implements View.OnClickListener,
	CloudInterceptor, CloudEventListener {

	/**
	 * Bitmap returned by the crop activity for portrait slot 5; it is recycled whenever it is
	 * replaced, uploaded or the activity is destroyed.
	 */
	private Bitmap customPortrait;
	private EditText nicknameEdit;
	private Button maleButton;
	private Button femaleButton;	
	private View indicator;
	private ImageButton portraitButton1;
	private ImageButton portraitButton2;
	private ImageButton portraitButton3;
	private ImageButton portraitButton4;
	private ImageButton portraitButton5;
	private View progressPanel;
	private ViewGroup mainPanel;
	/**
	 * Check-mark view that is slid horizontally under the selected portrait button by
	 * selectPortrait.
	 */
	private View hookView;

	private String nickname;
	private boolean forceLogin;
	private boolean noGuest;
	/**
	 * Selected portrait slot, 1 to 5; slots 1 to 4 are bundled drawables that follow the gender,
	 * and 5 means customPortrait.
	 */
	private int portraitIndex;
	/**
	 * Set by a first back key-down so that onKeyUp acts only on a press that started in this
	 * activity.
	 */
	private boolean backPressed;
	/**
	 * Gate for onInterceptCloudEvent: a type 19 event is acted on only after a type 6 success has
	 * started the portrait upload.
	 */
	private boolean portraitUploaded;
	private boolean promptBinding;

	private void initFromIntent() {
		Intent intent = getIntent();
		// These flags must be read before bindViews, which uses forceLogin and noGuest to hide the
		// guest button.
		forceLogin = intent.getBooleanExtra("force", false);
		noGuest = intent.getBooleanExtra("no_guest", false);
		promptBinding = intent.getBooleanExtra("prompt_binding", false);
		// Slot 1 is the default, matching the male button that bindViews preselects.
		portraitIndex = 1;

		CloudEventDispatcher.getInstance().addListener(this);
		CloudEventDispatcher.getInstance().addInterceptor(this);
	}

	/**
	 * Moves the hook to the chosen slot and, for slot 5, asks an external activity for a cropped
	 * picture whose result arrives in onActivityResult under request code 1.
	 */
	private void selectPortrait(int index) {
		portraitIndex = index;
		((FrameLayout.LayoutParams) hookView.getLayoutParams()).leftMargin = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 + 50
						* (portraitIndex - 1), getResources()
						.getDisplayMetrics());
		hookView.requestLayout();

		// Slot 5 has no bundled image, so selecting it always launches the picker, even when a
		// custom picture already exists.
		if (portraitIndex == 5) {
			try {
				startActivityForResult(GameUtils.createCropIntent(256, 256, 1, 1, null), 1);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this,
						ResourceHelper.getStringId("wy_toast_no_image_gallery"),
						Toast.LENGTH_SHORT).show();
				// With no earlier custom picture, slot 5 would have nothing to upload, so
				// selection falls back to slot 1. The recursion stops there because slot 1 never
				// reaches this branch.
				if (customPortrait == null) {
					selectPortrait(1);
				}
			}
		}
	}

	private void bindViews() {
		// bindViews depends on flags set in initFromIntent, so onCreate must call initFromIntent
		// first.
		maleButton = findViewById(ResourceHelper.getId("wy_b_male"));
		femaleButton = findViewById(ResourceHelper.getId("wy_b_female"));
		progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
		mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
		nicknameEdit = findViewById(ResourceHelper
				.getId("wy_et_username"));
		indicator = findViewById(ResourceHelper.getId("wy_iv_indicator"));
		hookView = findViewById(ResourceHelper.getId("wy_iv_hook"));

		portraitButton1 = findViewById(ResourceHelper
				.getId("wy_ib_portrait_1"));
		portraitButton2 = findViewById(ResourceHelper
				.getId("wy_ib_portrait_2"));
		portraitButton3 = findViewById(ResourceHelper
				.getId("wy_ib_portrait_3"));
		portraitButton4 = findViewById(ResourceHelper
				.getId("wy_ib_portrait_4"));
		portraitButton5 = findViewById(ResourceHelper
				.getId("wy_ib_portrait_5"));

		portraitButton1.setOnClickListener(this);
		portraitButton2.setOnClickListener(this);
		portraitButton3.setOnClickListener(this);
		portraitButton4.setOnClickListener(this);
		portraitButton5.setOnClickListener(this);

		// Male is selected by default, which matches the male portraits and the "M" gender used on
		// submit.
		maleButton.setSelected(true);
		maleButton.setOnClickListener(this);
		femaleButton.setOnClickListener(this);

		Button guestButton = findViewById(ResourceHelper.getId("wy_b_guest"));
		guestButton.setOnClickListener(this);
		// The guest button is shown only when neither force nor no_guest was passed, the same
		// cases in which back registers a guest.
		guestButton.setVisibility(forceLogin || noGuest ? View.GONE
				: View.VISIBLE);
		Button submitButton = findViewById(ResourceHelper.getId("wy_b_submit"));
		submitButton.setOnClickListener(this);
		Button useBoundButton = findViewById(ResourceHelper.getId("wy_b_use_bound_account"));
		useBoundButton.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Bitmap bitmap;

		switch (requestCode) {
		// Request code 1 is the crop request started by selectPortrait for slot 5.
		case 1: {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data == null ? null : data.getExtras();

				if (extras != null) {
					// The old custom bitmap is released before it is replaced, so only one custom
					// bitmap is held at a time.
					if (customPortrait != null) {
						customPortrait.recycle();
						customPortrait = null;
					}

					// The thumbnail for the slot 5 button is a 36 dp square; the full
					// customPortrait is kept for the upload.
					int sz = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 36f, getResources()
									.getDisplayMetrics());
					// The picture is taken from the "data" extra first. If that is absent, it is
					// decoded from the "filePath" extra, and that file is deleted in the finally
					// block even when decoding runs out of memory.
					customPortrait = extras.getParcelable("data");
					if (null == customPortrait) {
						String path = extras.getString("filePath");
						if (!TextUtils.isEmpty(path)) {
							try {
								customPortrait = BitmapFactory.decodeFile(path);
							} catch (OutOfMemoryError e) {
								// ignored
							} finally {
								File f = new File(path);
								if (f != null) {
									f.delete();
								}
							}
						}
					}

					if (customPortrait != null) {
						bitmap = GameUtils.scaleBitmap(customPortrait, sz, sz);
						portraitButton5.setImageBitmap(bitmap);
					}
				}
			}
			// Runs for cancelled or empty results as well. Slot 5 is never left selected without a
			// bitmap, which the type 6 upload path relies on.
			if (customPortrait == null) {
				selectPortrait(1); // no picture: back to first portrait
			}
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		int id = view.getId();
		// Each gender button moves the indicator to -20 dp for male or 70 dp for female and swaps
		// the four bundled portraits. The selected gender also decides which drawable name is
		// uploaded later.
		if (id == ResourceHelper.getId("wy_b_male")) {
			maleButton.setSelected(true);
			femaleButton.setSelected(false);
			((FrameLayout.LayoutParams) indicator.getLayoutParams()).leftMargin = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -20,
							getResources().getDisplayMetrics());
			indicator.requestLayout();
			portraitButton1
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_1"));
			portraitButton2
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_2"));
			portraitButton3
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_3"));
			portraitButton4
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_4"));
		} else if (id == ResourceHelper.getId("wy_b_female")) {
			maleButton.setSelected(false);
			femaleButton.setSelected(true);
			((FrameLayout.LayoutParams) indicator.getLayoutParams()).leftMargin = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
							.getDisplayMetrics());
			indicator.requestLayout();
			portraitButton1
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_1"));
			portraitButton2
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_2"));
			portraitButton3
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_3"));
			portraitButton4
					.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_4"));
		} else if (id == ResourceHelper.getId("wy_b_guest")) {
			// The guest path registers an empty nickname as "M" with the third argument true and
			// closes at once, without waiting for any event.
			CloudApi.register("", "M", true);
			finish();
		} else if (id == ResourceHelper.getId("wy_b_submit")) {
			String s = nicknameEdit.getText().toString().trim();
			if (TextUtils.isEmpty(s)) {
				Toast.makeText(this,
						ResourceHelper.getStringId("wy_toast_nickname_cannot_be_empty"),
						Toast.LENGTH_SHORT).show();
			} else {
				// The progress panel and the disabled main panel stay this way until a failed type
				// 1 or type 6 event restores them.
				progressPanel.setVisibility(View.VISIBLE);
				GameUtils.disableViews(mainPanel);
				// The gender sent is taken from the male button's selected state, giving "M" or
				// "F".
				CloudApi.register(s, maleButton.isSelected() ? "M" : "F", false);
			}
		} else if (id == ResourceHelper.getId("wy_b_use_bound_account")) {
			// The current flags are passed on so the other account screen applies the same force,
			// guest and binding rules; this screen then closes.
			intent = new Intent(this, UseAnotherAccount.class);
			intent.putExtra("from_login", true);
			intent.putExtra("force", forceLogin);
			intent.putExtra("no_guest", noGuest);
			intent.putExtra("prompt_binding", promptBinding);
			startActivity(intent);
			finish();
		} else if (id == ResourceHelper.getId("wy_ib_portrait_1")) {
			selectPortrait(1);
		} else if (id == ResourceHelper.getId("wy_ib_portrait_2")) {
			selectPortrait(2);
		} else if (id == ResourceHelper.getId("wy_ib_portrait_3")) {
			selectPortrait(3);
		} else if (id == ResourceHelper.getId("wy_ib_portrait_4")) {
			selectPortrait(4);
		} else if (id == ResourceHelper.getId("wy_ib_portrait_5")) {
			selectPortrait(5);
		}
	}

	@Override
	public void onCloudEvent(final CloudEvent event) {
		switch (event.type) {
		case 1:
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						GameUtils.enableViews(mainPanel);

						// Failure text is shown only if the event carries a non-empty message.
						if (!TextUtils.isEmpty((String) event.data)) {
							Toast.makeText(Login.this, (String) event.data,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				// A successful registration returns the nickname to log in with, which is kept and
				// passed straight to CloudApi.login.
				nickname = (String) event.data;
				CloudApi.login(nickname);
			}
			break;

		case 6:
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						GameUtils.enableViews(mainPanel);

						Toast.makeText(Login.this, (String) event.data,
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// The flag is set before the upload call, so a type 19 event that arrives while
				// the portrait is still uploading already passes the interceptor's check.
				portraitUploaded = true;

				if (portraitIndex == 5) {
					// Custom portraits are sent as raw bytes and then freed. Bundled ones are
					// rebuilt from their drawable name: for example, female with slot 3 gives
					// "wy_portrait_female_3".
					byte[] b = GameUtils.bitmapToBytes(customPortrait);

					customPortrait.recycle();
					customPortrait = null;
					CloudApi.uploadPortrait(b);
				} else {
					CloudApi.uploadEncodedPortrait(GameUtils.encodeBitmap(GameUtils.decodeResource(
							this,
							ResourceHelper.getDrawableId(String
									.format(maleButton.isSelected() ? "wy_portrait_male_%d"
											: "wy_portrait_female_%d",
											portraitIndex)))));
				}
			}

			// The event is marked as not to be propagated, whether it succeeded or failed.
			event.propagate = false;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android rejects it.
		setRequestedOrientation(WiGame.orientation);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getLayout("wy_activity_login"));

		initFromIntent();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		// The bitmap is freed and the activity unregisters from the dispatcher, so no later event
		// calls back into a destroyed activity.
		if (customPortrait != null) {
			customPortrait.recycle();
			customPortrait = null;
		}
		CloudEventDispatcher.getInstance().removeListener(this);
		CloudEventDispatcher.getInstance().removeInterceptor(this);
		super.onDestroy();
	}

	@Override
	public void onInterceptCloudEvent(CloudEvent event) {
		switch (event.type) {
		case 19:
			// Type 19 events that arrive before the portrait upload starts are ignored, so the
			// screen stays open.
			if (portraitUploaded) {
				// Users who asked for binding prompts and have no usable password go on to
				// AccountRetrieval with "process_pending"; everyone else ends the login here.
				if (promptBinding && !WiGame.getCurrentUser().isHasUsablePassword()) {
					Intent intent = new Intent(this, AccountRetrieval.class);
					intent.putExtra("process_pending", true);
					startActivity(intent);
				} else {
					WiGame.finishLogin();
				}
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back key-down is consumed without action; the decision is made on key-up.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backPressed = true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
			backPressed = false;
			// Force login cancels the whole login, no_guest simply closes the screen, and
			// otherwise back registers a guest, just like the guest button.
			if (forceLogin) {
				finish();
				WiGame.cancelLogin();
			} else if (noGuest) {
				finish();
			} else {
				CloudApi.register("", "M", true);
				finish();
			}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The account list is fetched only when nothing is cached yet; a null or empty list both
		// count as missing.
		if (WiGame.accountList == null || WiGame.accountList.isEmpty()) {
			CloudApi.requestAccounts();
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
