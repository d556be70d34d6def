/*
 * Lets the user replace the avatar with a cropped gallery image, a cropped camera photo or one of
 * the built-in portraits for the profile's gender, then sends the choice through CloudApi. Gallery
 * and camera results arrive in onActivityResult and are held as pickedBitmap, while a tapped
 * built-in portrait is held as selectedItem; making one kind of choice clears the other. The
 * upload button sends whichever is set, preferring the bitmap. The outcome comes back as a cloud
 * event that shows a toast and closes the screen, and on success a reload broadcast is sent first.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.model.User;
import com.wiyun.game.model.data.UserProfile;
import com.wiyun.game.widget.PortraitItemLayout;

import java.io.File;

/**
 * Allow user to set his/her own avatar. He/she can load the image from SDCARD or take a photo by Camera or choose the system provided ones.
 */
public class ChangeMyPortrait extends Activity implements OnClickListener, CloudEventListener {
    /**
     * Resolved once when the class loads. Index i holds the drawable whose name ends in i + 1, and
     * onClick relies on this when it rebuilds the portrait name for useSystemPortrait.
     */
    private static int[] maleAvatars = {
            ResourceHelper.getDrawableId("wy_portrait_male_1"),
            ResourceHelper.getDrawableId("wy_portrait_male_2"),
            ResourceHelper.getDrawableId("wy_portrait_male_3"),
            ResourceHelper.getDrawableId("wy_portrait_male_4"),
            ResourceHelper.getDrawableId("wy_portrait_male_5"),
            ResourceHelper.getDrawableId("wy_portrait_male_6"),
            ResourceHelper.getDrawableId("wy_portrait_male_7")
    };
    private static int[] femaleAvatars = {
            ResourceHelper.getDrawableId("wy_portrait_female_1"),
            ResourceHelper.getDrawableId("wy_portrait_female_2"),
            ResourceHelper.getDrawableId("wy_portrait_female_3"),
            ResourceHelper.getDrawableId("wy_portrait_female_4"),
            ResourceHelper.getDrawableId("wy_portrait_female_5"),
            ResourceHelper.getDrawableId("wy_portrait_female_6"),
            ResourceHelper.getDrawableId("wy_portrait_female_7")
    };
    private View progressPanel;
    private ViewGroup mainPanel;
    ImageView portraitImage;
    private LinearLayout systemPortraits;
    /**
     * Image returned by the crop step; a built-in portrait tap and onDestroy recycle it and set it
     * to null.
     */
    private Bitmap pickedBitmap;
    /**
     * File URI on external storage that the camera writes to. It is handed to the crop step, and
     * the file is deleted when the crop result comes back.
     */
    private Uri cameraImageUri;
    /**
     * Static, and set in populatePortraits to the male or female array; onClick then uses it to
     * bound item ids and map them to drawables.
     */
    private static int[] selectedPortraits;
    /**
     * The built-in portrait item currently marked as selected, or null.
     */
    private PortraitItemLayout selectedItem = null;

    /**
     * Registered in setupReceiver for the IMAGE_DOWNLOADED broadcast and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver portraitReceiver = new ImageDownloadReceiver(this);

    private void setupReceiver() {
        CloudEventDispatcher.getInstance().addListener(this);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(portraitReceiver, filter);
    }

    private void initViews() {
        portraitImage = findViewById(ResourceHelper.getId("wy_iv_portrait"));
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        systemPortraits = findViewById(ResourceHelper.getId("wy_system_portraits"));

        Button b = findViewById(ResourceHelper.getId("wy_b_cancel"));
        b.setOnClickListener(this);
        b = findViewById(ResourceHelper.getId("wy_b_upload"));
        b.setOnClickListener(this);
        ImageButton ib = findViewById(ResourceHelper.getId("wy_ib_camera"));
        ib.setOnClickListener(this);
        ib = findViewById(ResourceHelper.getId("wy_ib_images"));
        ib.setOnClickListener(this);

        UserProfile myself = WiGame.getCurrentUser();
        // Shows the current avatar, loaded with a key built from the user id, before any new
        // choice is made.
        portraitImage.setImageBitmap(GameUtils.loadPortrait(null, false, GameUtils.buildKey("p_", myself.getId()),
                myself.getAvatarUrl(), myself.isFemale()));
        populatePortraits();
    }

    private void populatePortraits() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int portraitId;

        User me = WiGame.getCurrentUser();
        if (me.isFemale()) {
            selectedPortraits = femaleAvatars;
        } else {
            selectedPortraits = maleAvatars;
        }

        layoutParams.setMargins(10, 0, 10, 10);
        // system portrait items get view ids starting at 10000
        for (int i = 0; i < selectedPortraits.length; i++) {
            PortraitItemLayout v = new PortraitItemLayout(this);
            portraitId = selectedPortraits[i];
            v.setPortraitImage(portraitId);
            v.hidePortraitName();
            // The id offset lets onClick tell a portrait tap apart from the buttons and recover
            // the array index; for example, id 10003 is index 3.
            v.setId(i + 10000);
            v.setOnClickListener(this);
            systemPortraits.addView(v, layoutParams);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the crop step, started either from the gallery button or after the
        // camera. Request code 2 is the camera capture.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The cropped image may arrive as a "data" bitmap or, failing that, as a
                        // file at "filePath". That file is deleted once decoding has been tried,
                        // and an OutOfMemoryError while decoding leaves pickedBitmap null, so
                        // nothing is shown.
                        pickedBitmap = extras.getParcelable("data");
                        if (pickedBitmap == null) {
                            String filepath = extras.getString("filePath");
                            if (!TextUtils.isEmpty(filepath)) {
                                try {
                                    pickedBitmap = BitmapFactory.decodeFile(filepath);
                                } catch (OutOfMemoryError e) {
                                } finally {
                                    File f = new File(filepath);
                                    if (f != null) {
                                        f.delete();
                                    }
                                }
                            }
                        }
                        if (pickedBitmap != null) {
                            portraitImage.setVisibility(View.VISIBLE);
                            portraitImage.setImageBitmap(pickedBitmap);
                        }
                    }
                    // Any successful crop result deselects the built-in portrait, even when no
                    // bitmap could be read.
                    if (null != selectedItem) {
                        selectedItem.setSelected(false);
                        selectedItem = null;
                    }
                }
                // Runs whatever the result code is, so the camera's file is removed even when
                // cropping was cancelled.
                if (cameraImageUri != null) {
                    File f = new File(cameraImageUri.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                    cameraImageUri = null;
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // The photo at cameraImageUri is passed into the crop intent with the same
                    // size arguments as the gallery path, so its result comes back as request 1.
                    startActivityForResult(GameUtils.createCropIntent(256, 256, 1, 1, cameraImageUri), 1);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_upload")) {
            // With neither choice made, a toast asks for one. A picked bitmap takes priority over
            // a selected item, although selecting an item already recycles any bitmap.
            if (pickedBitmap == null && selectedItem == null) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_please_select_portrait"), Toast.LENGTH_SHORT).show();
            } else if (pickedBitmap != null) {
                // Nothing is sent if bitmapToBytes returns null. Otherwise the form is disabled
                // behind the progress panel until the cloud event closes the screen.
                byte[] imgBytes = GameUtils.bitmapToBytes(pickedBitmap);
                if (imgBytes != null) {
                    progressPanel.setVisibility(View.VISIBLE);
                    GameUtils.disableViews(mainPanel);
                    CloudApi.uploadPortrait(imgBytes);
                }
            } else {
                // The portrait name is rebuilt from the index: item id 10002 gives index 2 and,
                // for a male profile, "wy_portrait_male_3", which is the drawable at that position
                // in maleAvatars.
                int index = selectedItem.getId() - 10000;
                User my = WiGame.getCurrentUser();
                if (index >= 0 && index < selectedPortraits.length) {
                    CloudApi.useSystemPortrait(String.format(my.isFemale() ? "wy_portrait_female_%d" : "wy_portrait_male_%d", index + 1));
                }
            }
        } else if (id == ResourceHelper.getId("wy_b_cancel")) {
            finish();
        } else if (id == ResourceHelper.getId("wy_ib_camera")) {
            try {
                // The camera writes to a new timestamped .jpg in the external storage root, so
                // mounted storage is required; a device with no camera app shows up as
                // ActivityNotFoundException.
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    cameraImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic_" + System.currentTimeMillis() + ".jpg"));
                    startActivityForResult(GameUtils.createCameraIntent(cameraImageUri), 2);
                } else {
                    Toast.makeText(this, ResourceHelper.getStringId("wy_no_sdcard"), Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_no_camera"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceHelper.getId("wy_ib_images")) {
            try {
                // The gallery path goes straight to the crop step with no output URI, and its
                // result arrives as request 1.
                startActivityForResult(GameUtils.createCropIntent(256, 256, 1, 1, null), 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_no_image_gallery"), Toast.LENGTH_SHORT).show();
            }
        } else if (id >= 10000 && id < selectedPortraits.length + 10000) {
            PortraitItemLayout item = (PortraitItemLayout) v;
            // Marks the tapped item, previews its drawable and drops any picked bitmap so that
            // upload sends the built-in portrait. The previous item is deselected unless it is the
            // same one.
            item.setSelected(true);
            portraitImage.setImageResource(selectedPortraits[id - 10000]);
            if (pickedBitmap != null) {
                pickedBitmap.recycle();
                pickedBitmap = null;
            }
            if (null != selectedItem && selectedItem != item) {
                selectedItem.setSelected(false);
            }
            selectedItem = item;
        }
    }

    @Override
    public void onCloudEvent(final CloudEvent e) {
        // Only type 23 is handled. Both branches show a toast and finish on the UI thread; on
        // success a "com.wiyun.game.RELOAD" broadcast, limited to registered receivers, is sent
        // first.
        switch (e.type) {
            case 23:
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyPortrait.this, (String) e.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyPortrait.this, ResourceHelper.getStringId("wy_toast_portrait_renewed"), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("com.wiyun.game.RELOAD");
                            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            sendBroadcast(intent);
                            finish();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (WiGame.fullScreen) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(ResourceHelper.getLayout("wy_activity_change_my_portrait"));
        if (savedInstanceState != null) {
            // the camera may still be writing to it while this activity was recreated
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
        }

        // The listener and receiver registered here are paired with the removals in onDestroy.
        setupReceiver();
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a camera result delivered after the activity is recreated can still find
        // the file to crop and delete.
        outState.putParcelable("camera_image_uri", cameraImageUri);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(portraitReceiver);
        CloudEventDispatcher.getInstance().removeListener(this);
        // Releases the picked bitmap's pixels when the screen is destroyed.
        if (pickedBitmap != null) {
            pickedBitmap.recycle();
            pickedBitmap = null;
        }
        super.onDestroy();
    }
}
