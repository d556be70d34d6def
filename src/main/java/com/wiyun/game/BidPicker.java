/*
 * Shows a bid range and the user's honor, then returns the chosen bid to the caller as the "value"
 * extra with RESULT_OK. readExtras must run before initViews, because the message and the initial
 * input text come from the min, max and init extras. The first button checks the typed bid, the
 * second returns a bid of 0, and the third closes without setting a result.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.wiyun.game.iap.cmcc.SimNetworkUtils;

/**
 * Allow user to input a bid.
 */
public class BidPicker extends Activity implements OnClickListener {
    private TextView messageLabel;
    private EditText bidInput;

    /**
     * The bounds come from the "min" and "max" extras; a max of 0 means no upper limit, both in
     * the message and in the checks in onClick.
     */
    private int minBid;
    private int maxBid;
    private int initialBid;

    private void readExtras() {
        Intent intent = getIntent();
        minBid = intent.getIntExtra("min", 0);
        maxBid = intent.getIntExtra("max", 0);
        initialBid = intent.getIntExtra("init", 0);
        // An init of 0 falls back to the minimum, so min 10 with no init shows 10 in the input.
        if (initialBid == 0) {
            initialBid = minBid;
        }
    }

    private void initViews() {
        messageLabel = findViewById(ResourceHelper.getId("wy_text"));
        bidInput = findViewById(ResourceHelper.getId("wy_edit"));

        messageLabel.setText(String.format(ResourceHelper.getString("wy_label_about_make_a_bet"), String.valueOf(minBid),
                maxBid == 0 ? ResourceHelper.getString("wy_label_unlimited") : String.valueOf(maxBid), WiGame.getCurrentUser().getHonor()));

        bidInput.setText(String.valueOf(initialBid));

        Button b = findViewById(ResourceHelper.getId("wy_button"));
        b.setOnClickListener(this);
        b = findViewById(ResourceHelper.getId("wy_button2"));
        b.setOnClickListener(this);
        b = findViewById(ResourceHelper.getId("wy_button3"));
        b.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getId("wy_button")) {
            // The bid must be at least minBid, at most maxBid when maxBid is positive, and not
            // more than the current user's honor. For example, min 10, max 0 and honor 50 reject 5
            // and 60 but accept 30.
            int value = SimNetworkUtils.parseInt(bidInput.getText().toString().trim());
            if (value < minBid) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_bid_is_less_than_min"), Toast.LENGTH_SHORT).show();
            } else if (maxBid > 0 && value > maxBid) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_bid_is_larger_than_max"), Toast.LENGTH_SHORT).show();
            } else if (value > WiGame.getCurrentUser().getHonor()) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_bid_is_larger_than_your_points"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("value", value);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (id == ResourceHelper.getId("wy_button2")) {
            Intent intent = new Intent();
            intent.putExtra("value", 0);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (id == ResourceHelper.getId("wy_button3")) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_activity_bid_picker"));

        readExtras();
        initViews();
    }
}
