/*
 * Lists accounts the user can switch to and logs in with the one that is tapped. Accounts come
 * from the "bound_users" extra. When that list is empty, the base onPostCreate calls loadData,
 * which asks the server for them and shows progress until onCloudEvent handles the reply. Tapping
 * a row sends a login request; a successful result only sets pendingResult, and the intercepted
 * type 19 event then finishes the login or opens AccountRetrieval before the screen closes. With
 * force login and no accounts, Back ends the whole session.
 */
package com.wiyun.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.model.data.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class SwitchAccount extends SingleListActivity {
    private TextView progressHint;
    private View progressPanel;
    private ViewGroup mainPanel;
    private long requestId;
    /**
     * Set only when a login with a chosen account succeeds; until then onInterceptCloudEvent
     * ignores type 19 events.
     */
    private boolean pendingResult;
    private boolean forceLogin;
    private boolean noGuest;
    private boolean promptBinding;
    /**
     * Records a Back press consumed by onKeyDown, so onKeyUp acts only on a press that began on
     * this screen.
     */
    private boolean backPressed;

    private List<UserProfile> accounts;

    private View bindAccountView(View view, ViewGroup parent, UserProfile user) {
        // convertView is reused only when its ViewHolder is of type 13. Otherwise a new row is
        // inflated and its child views are cached in a fresh holder, so later binds skip
        // findViewById.
        if (view == null || ((ViewHolder) view.getTag()).viewType != 13) {
            view = LayoutInflater.from(this).inflate(ResourceHelper.getLayout("wy_list_item_account"), null);

            final ViewHolder holder = new ViewHolder();
            holder.viewType = 13;
            holder.nameView = view.findViewById(ResourceHelper.getId("wy_tv_name"));
            holder.hintView = view.findViewById(ResourceHelper.getId("wy_tv_hint"));
            holder.honorView = view.findViewById(ResourceHelper.getId("wy_tv_honor"));
            holder.portraitView = view.findViewById(ResourceHelper.getId("wy_iv_portrait"));

            view.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.nameView.setText(user.getName());
        // Visibility is set in both branches because a reused row keeps whatever visibility its
        // previous account left.
        if (TextUtils.isEmpty(user.getLastAppName())) {
            holder.hintView.setVisibility(View.GONE);
        } else {
            holder.hintView.setVisibility(View.VISIBLE);
            holder.hintView.setText(String.format(ResourceHelper.getString("wy_label_last_played_x"), user.getLastAppName()));
        }
        holder.honorView.setText(String.valueOf(user.getHonor()));

        // The imageCache used here exists because this class keeps the base usesReceiver default
        // of true.
        holder.portraitView.setImageBitmap(GameUtils.loadPortrait(imageCache, false, GameUtils.buildKey("p_", user.getId()),
                user.getAvatarUrl(), user.isFemale()));
        return view;
    }

    // every row is an account row
    protected int getViewType(int position) {
        return 13;
    }

    protected View getItemView(int viewType, int position, View convertView, ViewGroup parent) {
        switch (viewType) {
            case 13:
                // getAccount returns Object, so the row's user is cast back here.
                return bindAccountView(convertView, parent, (UserProfile) getAccount(position));
            default:
                throw new IllegalArgumentException("unknown tag");
        }
    }

    @Override
    protected void readIntent(Intent intent) {
        // super still reads appId. Each of the three flags defaults to false when its extra is
        // missing.
        super.readIntent(intent);

        forceLogin = intent.getBooleanExtra("enable_force", false);
        noGuest = intent.getBooleanExtra("no_guest", false);
        promptBinding = intent.getBooleanExtra("prompt_binding", false);
    }

    @Override
    protected boolean interceptsCloudEvents() {
        return true;
    }

    protected Object getAccount(int position) {
        return accounts.get(position);
    }

    @Override
    protected boolean usesImageLoader() {
        return false;
    }

    @Override
    protected boolean loadsOnPostCreate() {
        return accounts.isEmpty();
    }

    /**
     * Blocks the list and buttons and keeps requestId so the type 3 reply can be matched.
     */
    protected void loadData() {
        GameUtils.disableViews(mainPanel);
        progressPanel.setVisibility(View.VISIBLE);
        progressHint.setText(ResourceHelper.getString("wy_progress_checking_account"));

        requestId = CloudApi.requestAccounts();
    }

    @Override
    protected boolean lockOrientation() {
        return true;
    }

    protected int getLayoutId() {
        return ResourceHelper.getLayout("wy_activity_switch_account");
    }

    @Override
    protected void initData() {
        // super runs readIntent and the registrations first. accounts is created afterwards,
        // before initViews installs the adapter that calls getItemCount.
        super.initData();
        accounts = new ArrayList<UserProfile>();
        List<UserProfile> l = getIntent().getParcelableArrayListExtra("bound_users");
        // A missing or empty extra leaves the list empty, and loadData later fetches accounts from
        // the server.
        if (!(l == null || l.isEmpty())) {
            accounts.addAll(l);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // These are looked up after super.initViews has bound the buttons and set the adapter.
        // loadData, called later from onPostCreate, needs them.
        mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        progressHint = findViewById(ResourceHelper.getId("wy_tv_progress_hint"));
    }

    @Override
    protected void bindButtons() {
        Button b = findViewById(ResourceHelper.getId("wy_b_use_bound_account"));
        b.setOnClickListener(this);

        b = findViewById(ResourceHelper.getId("wy_b_cancel"));
        b.setOnClickListener(this);

        b = findViewById(ResourceHelper.getId("wy_b_new_account"));
        b.setOnClickListener(this);
    }

    @Override
    protected int getItemCount() {
        return accounts.size();
    }

    public void onClick(View view) {
        final int id = view.getId();

        if (id == ResourceHelper.getId("wy_b_use_bound_account")) {
            final Intent intent = new Intent(this, UseAnotherAccount.class);
            intent.putExtra("from_login", false);
            intent.putExtra("prompt_binding", promptBinding);
            startActivity(intent);
            finish();
        } else if (id == ResourceHelper.getId("wy_b_cancel")) {
            WiGame.cancelLogin();
            finish();
        } else if (id == ResourceHelper.getId("wy_b_new_account")) {
            final Intent intent = new Intent(this, Login.class);
            intent.putExtra("prompt_binding", promptBinding);
            intent.putExtra("no_guest", noGuest);
            startActivity(intent);
            finish();
        }
    }

    public void onCloudEvent(CloudEvent event) {
        switch (event.type) {
            // bound accounts loaded
            case 3:
                // Replies to other requests are ignored. A failure shows the message in event.data
                // and closes. A String payload sends the user to Login, adding "force" when
                // forceLogin is set. Otherwise the list is appended and the adapter refreshed.
                if (event.requestId == requestId) {
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SwitchAccount.this, (String) event.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        if (event.data instanceof String) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(SwitchAccount.this, Login.class);
                                    intent.putExtra("prompt_binding", promptBinding);
                                    intent.putExtra("no_guest", noGuest);
                                    if (forceLogin) {
                                        intent.putExtra("force", true);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            final List<UserProfile> l = (List<UserProfile>) event.data;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // accounts is changed only on the UI thread, where the adapter
                                    // reads it.
                                    accounts.addAll(l);
                                    GameUtils.enableViews(mainPanel);
                                    progressPanel.setVisibility(View.INVISIBLE);
                                    refreshAdapter();
                                }
                            });
                        }
                    }
                }
                break;
            // login with a selected account
            case 6:
                // Login replies are not matched by request id. A failure re-enables the panel and
                // shows the message; a success waits for the intercepted type 19 event. Either way
                // the event stops here.
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            GameUtils.enableViews(mainPanel);
                            progressPanel.setVisibility(View.INVISIBLE);
                            Toast.makeText(SwitchAccount.this, (String) event.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    pendingResult = true;
                }
                event.propagate = false;
                break;
        }
    }

    public void onInterceptCloudEvent(CloudEvent event) {
        switch (event.type) {
            case 19:
                // Acts only after a successful login. When promptBinding is set and the user has
                // no usable password, AccountRetrieval opens; otherwise the login is finished. The
                // screen closes in both cases.
                if (pendingResult) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (promptBinding && !WiGame.getCurrentUser().isHasUsablePassword()) {
                                final Intent intent = new Intent(SwitchAccount.this, AccountRetrieval.class);
                                intent.putExtra("process_pending", true);
                                startActivity(intent);
                            } else {
                                WiGame.finishLogin();
                            }
                            finish();
                        }
                    });
                }
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when forceLogin is on and there is nothing to choose; the
        // repeat-count check ignores auto-repeat.
        if (accounts.isEmpty() && forceLogin && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On release the login is cancelled, the screen closes and the session is exited.
        if (accounts.isEmpty() && forceLogin && keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            WiGame.cancelLogin();
            finish();
            WiGame.exitSession();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        switch (getViewType(position)) {
            case 13:
                // Blocks the UI and logs in as the tapped account; the result arrives as a type 6
                // event.
                GameUtils.disableViews(mainPanel);
                progressPanel.setVisibility(View.VISIBLE);
                progressHint.setText(ResourceHelper.getString("wy_progress_logging_in"));
                CloudApi.loginAccount(((UserProfile) getAccount(position)).getId());
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after the base onPostCreate, so loadData may already have been sent. A null or
        // empty session token triggers a session refresh.
        if (WiGame.sessionToken == null || WiGame.sessionToken.isEmpty()) {
            CloudApi.refreshSession();
        }
    }
}
