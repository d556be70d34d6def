/*
 * Shows a score queued for submission and reports what the server answers. onCreate reads the
 * pending ScoreRecord from the intent, opens ScoreStore, registers for cloud events and image
 * downloads, and fills in the name, formatted score and portrait. onPostCreate then shows the
 * progress panel, disables the main panel and submits the score, keeping the request id.
 * onCloudEvent matches the result by that id and, on the UI thread, shows a cached-score notice,
 * the best score or today's rank, plus an optional promotion area whose link onClick opens.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.model.data.Leaderboard;
import com.wiyun.game.model.data.RankPromo;
import com.wiyun.game.model.data.UserProfile;
import com.wiyun.game.iap.cmcc.SimNetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class SubmitScore extends Activity implements OnClickListener, CloudEventListener {
    /**
     * Read once from the "pending_score" extra. bindViews, onPostCreate and onClick all
     * dereference it, so the activity needs that extra to start.
     */
    private WiGame.ScoreRecord pendingScore;
    private BroadcastReceiver downloadReceiver = new ImageDownloadedReceiver(this);
    protected Map<String, Bitmap> imageCache;
    /**
     * Holds the id returned by CloudApi.submitScore. onCloudEvent ignores submission results
     * carrying any other id.
     */
    private long requestId;

    private void initState() {
        pendingScore = (WiGame.ScoreRecord) getIntent().getSerializableExtra("pending_score");

        // ScoreStore is set up here on the app's files directory and closed in onDestroy. The
        // best-score handling in onCloudEvent reads and writes it in between.
        ScoreStore.init(getFilesDir());
        imageCache = new HashMap<String, Bitmap>();
        CloudEventDispatcher.getInstance().addListener(this);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(downloadReceiver, filter);
    }

    private View progressPanel;
    private ViewGroup mainPanel;
    ImageView portraitView;
    private TextView scoreView;
    private TextView rankView;
    ImageView iconView;
    private TextView usernameView;

    private void bindViews() {
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        portraitView = findViewById(ResourceHelper.getId("wy_iv_portrait"));
        usernameView = findViewById(ResourceHelper.getId("wy_tv_username"));
        scoreView = findViewById(ResourceHelper.getId("wy_tv_score"));
        rankView = findViewById(ResourceHelper.getId("wy_tv_rank"));
        iconView = findViewById(ResourceHelper.getId("wy_iv_icon"));

        usernameView.setText(WiGame.getMyName());
        // An unknown leaderboard, or one that is not time based, shows the raw integer.
        Leaderboard l = LeaderboardRegistry.findLeaderboard(pendingScore.leaderboardId);
        if (l != null) {
            // Time scores are milliseconds. For 125500: s=125, m=2, s becomes 5, and 500 ms
            // remain, giving "2:05.500". 65000 has no remainder and gives "1:05". 42000 gives
            // "42".
            if (l.isTime()) {
                int s = pendingScore.score / 1000;
                int m = s / 60;
                s %= 60;
                if (pendingScore.score % 1000 == 0) {
                    if (m == 0) {
                        scoreView.setText(String.valueOf(s));
                    } else {
                        scoreView.setText(String.format("%d:%02d", m, s));
                    }
                } else {
                    int ms = pendingScore.score % 1000;
                    if (m == 0) {
                        scoreView.setText(String.format("%d.%03d", s, ms));
                    } else {
                        scoreView.setText(String.format("%d:%02d.%03d", m, s, ms));
                    }
                }
            } else {
                scoreView.setText(String.valueOf(pendingScore.score));
            }
        } else {
            scoreView.setText(String.valueOf(pendingScore.score));
        }

        UserProfile user = WiGame.getCurrentUser();
        // The portrait is stored in imageCache under "p_" plus the user id, so it is recycled with
        // the other cached bitmaps in onDestroy.
        portraitView.setImageBitmap(GameUtils.loadPortrait(imageCache, false, GameUtils.buildKey("p_", user.getId()), user.getAvatarUrl(), user.isFemale()));

        // Both buttons, and later the info area, share this activity as listener; onClick tells
        // them apart by view id.
        Button btn = findViewById(ResourceHelper.getId("wy_b_close"));
        btn.setOnClickListener(this);

        btn = findViewById(ResourceHelper.getId("wy_b_open_leaderboard"));
        btn.setOnClickListener(this);
    }

    private void recycleImages() {
        if (imageCache != null) {
            for (Bitmap bmp : imageCache.values()) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            imageCache.clear();
        }
    }

    public void onClick(View view) {
        final int id = view.getId();
        // Ids are resolved by name through ResourceHelper on each click instead of being compared
        // with constants.
        if (id == ResourceHelper.getId("wy_b_close")) {
            finish();
        } else if (id == ResourceHelper.getId("wy_b_open_leaderboard")) {
            WiGame.openLeaderboard(pendingScore.leaderboardId);
            finish();
        } else if (id == ResourceHelper.getId("wy_info_area")) {
            // Links starting with "http" open in an outside viewer as a new task, and any
            // exception from starting it is swallowed. Any other link goes to WiGame.startUI.
            if (rankInfo.getLink().startsWith("http")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(rankInfo.getLink()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            } else {
                WiGame.startUI(rankInfo.getLink());
            }
        }
    }

    /**
     * Assigned from a successful submission result. The info area gets its click listener only
     * after this is set, which is what lets onClick read it.
     */
    RankPromo rankInfo;

    /**
     * Every view change is posted with runOnUiThread, so this method can be called from any
     * thread.
     */
    public void onCloudEvent(CloudEvent event) {
        switch (event.type) {
            // score submission result
            case 17:
                // Only the answer to this activity's own request is handled, and it is marked so
                // it does not propagate further.
                if (event.requestId == requestId) {
                    event.propagate = false;
                    // On failure the label says the score was cached, the panels are restored and
                    // the promotion area is hidden.
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                rankView.setText(ResourceHelper.getString("wy_label_your_score_cached"));
                                progressPanel.setVisibility(View.INVISIBLE);
                                GameUtils.enableViews(mainPanel);
                                findViewById(ResourceHelper.getId("wy_info_area")).setVisibility(View.GONE);
                            }
                        });
                    } else {
                        rankInfo = (RankPromo) event.data;
                        // A rank of 0 shows the best score instead of a rank.
                        if (rankInfo.getRank() == 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    final String lid = event.getParam("leaderboard_id");
                                    int score = SimNetworkUtils.parseInt(event.getParam("score"));
                                    Leaderboard l = LeaderboardRegistry.findLeaderboard(lid);
                                    // For unique leaderboards the stored best is raised when
                                    // beaten; otherwise the shown value becomes the stored best.
                                    // With a stored 1200, submitting 900 shows 1200, and
                                    // submitting 1500 stores and shows 1500.
                                    if (l != null && l.isUnique()) {
                                        int highest = ScoreStore.getHighest(lid);
                                        if (score > highest) {
                                            ScoreStore.saveHighest(lid, score);
                                        } else {
                                            score = highest;
                                        }
                                    }

                                    // Unlike bindViews, this always prints minutes, seconds and
                                    // milliseconds: 65000 becomes "1:05.000". For an unknown
                                    // leaderboard the rank text is left as it was.
                                    if (l != null) {
                                        if (l.isTime()) {
                                            int ms = score % 1000;
                                            int s = score / 1000;
                                            int m = s / 60;
                                            s %= 60;
                                            String ss = String.format("%d:%02d.%03d", m, s, ms);
                                            rankView.setText(String.format(ResourceHelper.getString("wy_label_your_best_score_is_x"), ss));
                                        } else {
                                            rankView.setText(String.format(ResourceHelper.getString("wy_label_your_best_score_is_x"), String.valueOf(score)));
                                        }
                                    }
                                    progressPanel.setVisibility(View.INVISIBLE);
                                    GameUtils.enableViews(mainPanel);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    final String lid = event.getParam("leaderboard_id");
                                    int score = SimNetworkUtils.parseInt(event.getParam("score"));
                                    Leaderboard l = LeaderboardRegistry.findLeaderboard(lid);
                                    // Here too a beaten best is stored, but the label shows
                                    // today's rank from rankInfo rather than a score.
                                    if (l != null && l.isUnique()) {
                                        int highest = ScoreStore.getHighest(lid);
                                        if (score > highest) {
                                            ScoreStore.saveHighest(lid, score);
                                        }
                                    }

                                    // The panels are restored only in this posted block, so the
                                    // screen stays blocked until the UI thread runs it.
                                    rankView.setText(String.format(ResourceHelper.getString("wy_label_your_today_rank_is_x"), rankInfo.getRank()));
                                    progressPanel.setVisibility(View.INVISIBLE);
                                    GameUtils.enableViews(mainPanel);
                                }
                            });
                        }

                        // Posted after the rank update. An empty link hides the promotion area;
                        // otherwise the area is filled from rankInfo and made clickable.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (TextUtils.isEmpty(rankInfo.getLink())) {
                                    findViewById(ResourceHelper.getId("wy_info_area")).setVisibility(View.GONE);
                                } else {
                                    TextView tv = findViewById(ResourceHelper.getId("wy_tv_title"));
                                    tv.setText(rankInfo.getTitle());

                                    tv = findViewById(ResourceHelper.getId("wy_tv_name"));
                                    tv.setText(rankInfo.getName());

                                    tv = findViewById(ResourceHelper.getId("wy_tv_desc"));
                                    tv.setText(rankInfo.getDesc());

                                    // The icon goes into the same imageCache, so onDestroy
                                    // recycles it along with the portrait.
                                    iconView.setImageBitmap(GameUtils.loadBitmap(imageCache, false, "spi_", rankInfo.getIcon(), rankInfo.getIcon()));

                                    View v = findViewById(ResourceHelper.getId("wy_info_area"));
                                    v.setOnClickListener(SubmitScore.this);
                                }
                            }
                        });
                    }
                }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen always applies WiGame.orientation and, as Android requires, requests no
        // title before setContentView.
        setRequestedOrientation(WiGame.orientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceHelper.getLayout("wy_activity_submit_score"));

        initState();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors initState: listener, receiver, then ScoreStore. The portrait view is
        // cleared before recycleImages recycles the bitmap it was showing.
        CloudEventDispatcher.getInstance().removeListener(this);
        unregisterReceiver(downloadReceiver);
        ScoreStore.close();
        portraitView.setImageBitmap(null);
        recycleImages();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The UI is blocked before the request goes out; only a result event with the matching id
        // restores it.
        progressPanel.setVisibility(View.VISIBLE);
        GameUtils.disableViews(mainPanel);

        // Every field of the pending record, including its sign and checksum, is passed through
        // unchanged.
        requestId = CloudApi.submitScore(pendingScore.leaderboardId, pendingScore.score, pendingScore.extra, pendingScore.rawData, pendingScore.sign,
                pendingScore.checksum);
    }
}
