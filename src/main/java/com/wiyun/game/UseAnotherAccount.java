/*
 * Reads its flags from the starting intent, registers as both listener and interceptor, and sends
 * the login once the form is valid. The login reply reaches onCloudEvent, filtered by request id:
 * a failure re-enables the form with the server's message, and a success only sets loggedIn. The
 * next user-info event, seen in onInterceptCloudEvent, then either opens AccountRetrieval or calls
 * WiGame.finishLogin, and closes the screen. Events arrive on CloudApi's worker thread, so all
 * view work is posted to the UI thread.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.event.CloudInterceptor;

/**
 * Logs in with an already bound mobile number or email and its password. The login (event 6) is
 * followed by the user info (event 19), which ends the login the same way Login does.
 */
public class UseAnotherAccount extends Activity implements View.OnClickListener,
	CloudInterceptor, CloudEventListener {

	private EditText accountEdit;
	private EditText passwordEdit;
	private View progressPanel;
	private ViewGroup mainPanel;

	/**
	 * These four flags come from the starting intent and are passed back to Login when back is
	 * pressed.
	 */
	private boolean fromLogin;
	private boolean forceLogin;
	private boolean noGuest;
	private boolean promptBinding;
	/**
	 * Set by an initial back press, so the release acts only on a press this screen saw.
	 */
	private boolean backPressed;
	/**
	 * Set by a successful login reply and cleared by the next event 19, so only the first
	 * user-info event after this screen's login ends it.
	 */
	private boolean loggedIn;
	/**
	 * Id of the last login request sent from this screen; it is 0 until the first submit.
	 */
	private long requestId;

	private void initFromIntent() {
		Intent intent = getIntent();
		fromLogin = intent.getBooleanExtra("from_login", false);
		forceLogin = intent.getBooleanExtra("force", false);
		noGuest = intent.getBooleanExtra("no_guest", false);
		promptBinding = intent.getBooleanExtra("prompt_binding", false);

		// Both are removed in onDestroy. If they stayed registered, the dispatcher would keep
		// calling a destroyed activity.
		CloudEventDispatcher.getInstance().addListener(this);
		CloudEventDispatcher.getInstance().addInterceptor(this);
	}

	private void bindViews() {
		progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
		mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
		accountEdit = findViewById(ResourceHelper.getId("wy_et_account"));
		passwordEdit = findViewById(ResourceHelper.getId("wy_et_password"));

		Button submitButton = findViewById(ResourceHelper.getId("wy_b_submit"));
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == ResourceHelper.getId("wy_b_submit")) {
			// Only the account is trimmed; the password is sent exactly as typed.
			String account = accountEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(account)) {
				Toast.makeText(this,
						ResourceHelper.getStringId("wy_toast_please_input_bound_info"),
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(this,
						ResourceHelper.getStringId("wy_toast_password_cannot_be_empty"),
						Toast.LENGTH_SHORT).show();
			} else {
				progressPanel.setVisibility(View.VISIBLE);
				// The form stays disabled until the reply: a failure enables it again, and a
				// success ends with the screen closing.
				GameUtils.disableViews(mainPanel);
				requestId = CloudApi.login(account, password);
			}
		}
	}

	@Override
	public void onCloudEvent(final CloudEvent event) {
		switch (event.type) {
		case 6:
			// Replies to other login requests, such as the guest login WiGame sends, are left for
			// other listeners.
			if (event.requestId != requestId) {
				break;
			}
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						GameUtils.enableViews(mainPanel);

						Toast.makeText(UseAnotherAccount.this, (String) event.data,
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// the SDK has stored the session and asked for the user info (event 19)
				loggedIn = true;
			}

			// The reply to this screen's request reaches no later listener, whether it failed or
			// not.
			event.propagate = false;
			break;
		}
	}

	@Override
	public void onInterceptCloudEvent(CloudEvent event) {
		switch (event.type) {
		case 19:
			if (loggedIn) {
				loggedIn = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The current user was set from the login reply by WiGame's interceptor.
						// With promptBinding, an account without a usable password goes to
						// AccountRetrieval with process_pending instead of calling finishLogin
						// here.
						if (promptBinding && !WiGame.getCurrentUser().isHasUsablePassword()) {
							Intent intent = new Intent(UseAnotherAccount.this, AccountRetrieval.class);
							intent.putExtra("process_pending", true);
							startActivity(intent);
						} else {
							WiGame.finishLogin();
						}
						finish();
					}
				});
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen takes the orientation the game set in WiGame.orientation.
		setRequestedOrientation(WiGame.orientation);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getLayout("wy_activity_use_another_account"));

		initFromIntent();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		CloudEventDispatcher.getInstance().removeListener(this);
		CloudEventDispatcher.getInstance().removeInterceptor(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The press is consumed here, and the action waits for the release in onKeyUp.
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
			// When opened from Login, back reopens Login with the same flags; otherwise the screen
			// only closes. Queued actions are not cancelled here.
			if (fromLogin) {
				Intent intent = new Intent(this, Login.class);
				intent.putExtra("force", forceLogin);
				intent.putExtra("no_guest", noGuest);
				intent.putExtra("prompt_binding", promptBinding);
				startActivity(intent);
			}
			finish();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
}
