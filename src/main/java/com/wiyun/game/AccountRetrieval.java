/*
 * Lets the current user bind a mobile number or an email to the account and set a password, by
 * checking the form and sending it through CloudApi.bindAccount. onCreate reads the intent extras,
 * registers this activity with the CloudEventDispatcher and then builds the form. onCloudEvent
 * later receives the outcome, restores the form or updates the cached UserProfile, and closes the
 * screen. The forced flag hides the skip button and swallows the back key, so neither of them
 * closes the screen.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.codec.Encoder;
import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.model.data.UserProfile;

public class AccountRetrieval extends Activity implements OnClickListener, CloudEventListener {
    private ViewGroup mainPanel;
    private View progressPanel;

    private EditText usernameInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    /**
     * Read from the "process_pending" extra; when true, both the skip button and a handled type 25
     * event call WiGame.processPendingActions before finishing.
     */
    private boolean processPending;
    /**
     * Read from the "force" extra before initViews runs, because initViews uses it to hide the
     * skip button.
     */
    private boolean forced;

    /**
     * Set when a back key down is consumed, so the matching key up is consumed too.
     */
    private boolean backPressed;

    private void registerCloudListener() {
        CloudEventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));

        usernameInput = findViewById(ResourceHelper.getId("wy_et_username"));
        oldPasswordInput = findViewById(ResourceHelper.getId("wy_et_old_password"));
        newPasswordInput = findViewById(ResourceHelper.getId("wy_et_new_password"));
        confirmPasswordInput = findViewById(ResourceHelper.getId("wy_et_confirm_password"));

        UserProfile myself = WiGame.getCurrentUser();
        // The old password is asked for only when the profile already has a usable password;
        // without one, the next field is labelled as the plain password rather than the new one.
        oldPasswordInput.setVisibility(myself.isHasUsablePassword() ? View.VISIBLE : View.GONE);
        TextView tv = findViewById(ResourceHelper.getId("wy_tv_old_password"));
        tv.setVisibility(myself.isHasUsablePassword() ? View.VISIBLE : View.GONE);
        tv = findViewById(ResourceHelper.getId("wy_tv_new_password"));
        tv.setText(myself.isHasUsablePassword() ? ResourceHelper.getStringId("wy_label_new_password_colon") : ResourceHelper.getStringId("wy_label_password_colon"));

        // The prefill prefers the bound mobile over the email; with neither, the field stays
        // empty.
        if (!TextUtils.isEmpty(myself.getBoundMobile())) {
            usernameInput.setText(myself.getBoundMobile());
        } else if (!TextUtils.isEmpty(myself.getEmail())) {
            usernameInput.setText(myself.getEmail());
        }

        Button b = findViewById(ResourceHelper.getId("wy_b_submit"));
        b.setOnClickListener(this);
        b = findViewById(ResourceHelper.getId("wy_b_skip"));
        b.setOnClickListener(this);
        b.setVisibility(forced ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_submit")) {
            String username = usernameInput.getText().toString().trim();
            boolean isEmail = username.indexOf('@') != -1;
            String oldPassword = oldPasswordInput.getText().toString();
            String newPassword = newPasswordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_please_input_bound_info"), Toast.LENGTH_SHORT).show();
            } else if (isEmail && !GameUtils.isValidEmail(username)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_email_is_invalid"), Toast.LENGTH_SHORT).show();
            } else if (WiGame.getCurrentUser().isHasUsablePassword() && TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_old_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(newPassword)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_new_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_confirm_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (!newPassword.equals(confirmPassword)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_two_passwords_not_match"), Toast.LENGTH_SHORT).show();
            } else {
                progressPanel.setVisibility(View.VISIBLE);
                GameUtils.disableViews(mainPanel);
                // Exactly one of email and mobile is non-null, chosen by the '@' test. Both
                // passwords are digested and then encoded, and the old-password text goes through
                // this even when its field is hidden.
                CloudApi.bindAccount(isEmail ? username : null, isEmail ? null : username,
                        Encoder.encode(GameUtils.digest(oldPassword)),
                        Encoder.encode(GameUtils.digest(newPassword)));
            }
        } else if (id == ResourceHelper.getId("wy_b_skip")) {
            if (processPending) {
                WiGame.processPendingActions();
            }
            finish();
        }
    }

    @Override
    public void onCloudEvent(final CloudEvent e) {
        // Only type 25 is handled. On failure the form is restored on the UI thread and e.data is
        // shown as the toast text. On success the cached profile is updated from the username
        // field using the same '@' rule as onClick, marked as having a usable password, and a new
        // user info fetch is started.
        switch (e.type) {
            case 25:
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            GameUtils.enableViews(mainPanel);
                            Toast.makeText(AccountRetrieval.this, (String) e.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    UserProfile myself = WiGame.getCurrentUser();
                    String username = usernameInput.getText().toString().trim();
                    boolean isEmail = username.indexOf('@') != -1;
                    if (isEmail) {
                        myself.setEmail(username);
                    } else {
                        myself.setBoundMobile(username);
                    }
                    myself.setHasUsablePassword(true);
                    CloudApi.fetchUserInfo(WiGame.getMyId());
                }
                // Reached after either branch, so pending actions run and the activity finishes
                // whether or not the event failed.
                if (processPending) {
                    WiGame.processPendingActions();
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        processPending = intent.getBooleanExtra("process_pending", false);
        forced = intent.getBooleanExtra("force", false);

        setRequestedOrientation(WiGame.orientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_activity_account_retrieval"));

        // The listener is registered before the form can be submitted; onDestroy removes it.
        registerCloudListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        CloudEventDispatcher.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // when binding is forced, the back key is swallowed
        if (forced && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first down event is swallowed; repeated downs fall through to the default
            // handler.
            backPressed = true;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the key up only when its down was consumed, then clears the flag for the next
        // press.
        if (forced && keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
