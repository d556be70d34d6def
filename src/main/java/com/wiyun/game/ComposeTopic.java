/*
 * Provides the screen for writing and sending a text post, optionally with one picture, in the
 * mode given by the launching intent's "post_mode" extra: a new topic, a reply, an activity
 * message, feedback, or a post to a subject. The user can attach a picture from the camera or a
 * gallery, insert bracketed smiley tokens from a paged picker, or append a location tag. Pressing
 * post checks the input, locks the form and calls CloudApi. The screen then waits for a CloudEvent
 * from the dispatcher it registered with. On failure it unlocks the form, and on success it
 * broadcasts a reload and closes. A shared text watcher deletes a whole smiley token when its
 * closing bracket is deleted, and it can also enforce a length limit on the content field.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.common.WiCommon;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.widget.ScrollScreen;

import java.io.File;
import java.util.HashSet;

/**
 * Acts as its own listener for clicks, cloud events, text changes and touches, so each callback
 * below works out its source from view ids or identity.
 */
public class ComposeTopic extends Activity implements View.OnClickListener,
        CloudEventListener, TextWatcher, View.OnTouchListener {
    private ScrollScreen emotionScreen;
    private ScrollScreen.ScreenIndicator screenIndicator;
    /**
     * Token names in the order of the smiley drawables: entry i is inserted as "[name]" by the
     * button numbered 10000 + i and shows drawable wy_smile_(i+1).
     */
    private String[] smileNames;
    private HashSet<String> smileSet;
    private String appId;
    /**
     * The code also handles modes 5 to 7. These set the header from subjectName and post with
     * subjectId, and modes 6 and 7 hide both picture buttons and post without a picture.
     */
    private int postMode; // 1 = composing a topic; 2 = replying to a topic; 3 = compose activity message; 4 = Feedback
    private String topicId;
    private String prefill;
    private String title;
    private String subjectName;
    private String subjectId;
    private int selectionStart;
    private int selectionEnd;
    /**
     * Content length limit read from the "im_limits" extra, or -1 when the extra is absent; only a
     * value above zero turns on trimming in afterTextChanged.
     */
    private int imLimit;
    private EditText titleEdit;
    private EditText contentEdit;
    private ImageView pictureView;
    private View progressPanel;
    private ViewGroup mainPanel;
    private TextView titleView;
    private TextView hintView;
    private View smileyPanel;
    private ImageButton imagesButton;
    private ImageButton cameraButton;
    /**
     * File URI that the camera writes to; it is kept across recreation in onSaveInstanceState and
     * deleted once the picture has been read.
     */
    private Uri imageUri;
    /**
     * Full-size picture that is encoded into the post; null means the post goes without a picture.
     */
    private Bitmap bitmap;
    /**
     * Small copy of the picture shown in pictureView as a preview of the attachment.
     */
    private Bitmap thumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(ResourceHelper.getLayout("wy_activity_compose_topic"));
        // Restoring before initViews means a camera result delivered after recreation still finds
        // the file path.
        if (savedInstanceState != null) {
            // the camera may still be writing to it while this activity was recreated
            imageUri = savedInstanceState.getParcelable("image_uri");
        }
        readIntentExtras();
        initViews();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        postMode = intent.getIntExtra("post_mode", 1);
        topicId = intent.getStringExtra("topic_id");
        prefill = intent.getStringExtra("prefill");
        title = intent.getStringExtra("title");
        subjectName = intent.getStringExtra("subject_name");
        subjectId = intent.getStringExtra("subject_id");
        // The limit arrives as a string; Integer.valueOf throws NumberFormatException for a
        // non-numeric value, which would stop onCreate.
        String im = intent.getStringExtra("im_limits");
        Integer m = null;
        if (im != null) {
            m = Integer.valueOf(im);
        }
        if (m != null) {
            imLimit = m.intValue();
        } else {
            imLimit = -1;
        }

        smileNames = getResources().getStringArray(ResourceHelper.getArrayId("wb_smile_array"));
        smileSet = new HashSet<String>();
        for (String smile : smileNames) {
            smileSet.add(smile);
        }
        // Registered here and removed in onDestroy; the pairing keeps the dispatcher from reaching
        // this activity after it has been destroyed.
        CloudEventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        titleEdit = findViewById(ResourceHelper.getId("wy_et_title"));
        titleView = findViewById(ResourceHelper.getId("wy_tv_title"));
        hintView = findViewById(ResourceHelper.getId("wy_tv_hint"));
        contentEdit = findViewById(ResourceHelper.getId("wy_et_content"));
        pictureView = findViewById(ResourceHelper.getId("wy_iv_picture"));
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        smileyPanel = findViewById(ResourceHelper.getId("wy_tl_smily_panel"));
        cameraButton = findViewById(ResourceHelper.getId("wy_ib_camera"));
        imagesButton = findViewById(ResourceHelper.getId("wy_ib_images"));

        // Picks the header text per mode; a mode outside 1 to 7 leaves the header from the layout,
        // and every mode other than 1 shows hintView in place of the title field.
        switch (postMode) {
        case 1:
            titleView.setText(ResourceHelper.getStringId("wy_title_compose_topic"));
            break;
        case 2:
            titleView.setText(ResourceHelper.getStringId("wy_title_reply_topic"));
            hintView.setText(title);
            break;
        case 3:
            titleView.setText(ResourceHelper.getStringId("wy_title_compose_activity"));
            break;
        case 4:
            titleView.setText(ResourceHelper.getStringId("wy_title_send_feedback"));
            hintView.setText(ResourceHelper.getStringId("wy_label_send_feedback_hint"));
            break;
        case 5:
            titleView.setText(subjectName);
            break;
        case 6:
        case 7:
            titleView.setText(subjectName);
            cameraButton.setVisibility(View.INVISIBLE);
            imagesButton.setVisibility(View.INVISIBLE);
            break;
        }

        titleEdit.setVisibility(postMode == 1 ? View.VISIBLE : View.GONE);
        hintView.setVisibility(postMode == 1 ? View.GONE : View.VISIBLE);

        Button b = findViewById(ResourceHelper.getId("wy_b_cancel"));
        b.setOnClickListener(this);

        b = findViewById(ResourceHelper.getId("wy_b_post"));
        b.setOnClickListener(this);

        b = findViewById(ResourceHelper.getId("wb_delete"));
        b.setOnClickListener(this);

        b = findViewById(ResourceHelper.getId("wb_keyboard"));
        b.setOnClickListener(this);

        ImageButton ib = findViewById(ResourceHelper.getId("wy_ib_camera"));
        ib.setOnClickListener(this);

        ib = findViewById(ResourceHelper.getId("wy_ib_images"));
        ib.setOnClickListener(this);

        ib = findViewById(ResourceHelper.getId("wy_ib_smily"));
        ib.setOnClickListener(this);

        ib = findViewById(ResourceHelper.getId("wy_ib_my_location"));
        ib.setOnClickListener(this);

        // The same watcher and touch listener serve both fields, so smiley-token deletion applies
        // to the title too, while the length limit checks that the edited text belongs to
        // contentEdit.
        contentEdit.addTextChangedListener(this);
        contentEdit.setOnTouchListener(this);
        titleEdit.addTextChangedListener(this);
        titleEdit.setOnTouchListener(this);

        pictureView.setOnClickListener(this);

        emotionScreen = findViewById(ResourceHelper.getId("scroll_screen_emotion"));
        screenIndicator = findViewById(ResourceHelper.getId("screen_indicator"));
        if (screenIndicator != null) {
            emotionScreen.setIndicator(screenIndicator);
        }

        buildEmotionTables();

        ib = findViewById(ResourceHelper.getId("wy_ib_smily"));
        // If the layout shows the smiley panel at first, it is hidden and the toggle icon reset,
        // so the screen always opens with the panel closed.
        if (smileyPanel.getVisibility() == View.VISIBLE) {
            ib.setImageResource(ResourceHelper.getDrawableId("wy_post_smile"));
            smileyPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds four pages of 28 slots, giving 112 in all, as four rows of seven buttons, each
     * followed by a vertical separator, with a horizontal separator row between button rows. Slot
     * index t * 28 + r maps to button id 10000 + index and drawable wy_smile_(index + 1). For
     * example, page t = 1, slot r = 3 gives index 31, id 10031 and drawable wy_smile_32. Slots
     * past smileNames.length get an invisible placeholder with no click listener.
     */
    private void buildEmotionTables() {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int t = 0; t < 4; t++) {
            TableLayout table = (TableLayout) inflater.inflate(ResourceHelper.getLayout("wy_view_emotion_table"), null);
            // r is not stepped in the loop header but once per column below, so one pass of this
            // loop fills one row and moves r on by 7: 0, 7, 14, 21, then 28 ends the page.
            for (int r = 0; r < 28;) {
                TableRow tr = new TableRow(this);
                tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
                table.addView(tr);
                for (int c = 0; c < 7; c++) {
                    if (r < 28) {
                        ImageButton imageButton = new ImageButton(this);
                        imageButton.setBackgroundResource(ResourceHelper.getDrawableId("wy_smily_bg"));
                        if (t * 28 + r < smileNames.length) {
                            imageButton.setImageResource(ResourceHelper.getDrawableId(String.format("wy_smile_%d", t * 28 + r + 1)));
                            imageButton.setId(r + 10000 + (t * 28));
                            imageButton.setOnClickListener(this);
                        } else {
                            imageButton.setImageResource(ResourceHelper.getDrawableId(String.format("wy_smile_%d", 1)));
                            imageButton.setVisibility(View.INVISIBLE);
                        }
                        tr.addView(imageButton);
                    }

                    if (c < 7) {
                        ImageView vline = new ImageView(this);
                        vline.setImageResource(ResourceHelper.getDrawableId("wy_separator_v_style1"));
                        vline.setScaleType(ImageView.ScaleType.FIT_XY);
                        tr.addView(vline, new TableRow.LayoutParams(1, TableRow.LayoutParams.FILL_PARENT));
                    }

                    r++;
                }

                // A separator row follows each button row except the last, so only after r reaches
                // 7, 14 and 21.
                if (r < 28) {
                    tr = new TableRow(this);
                    table.addView(tr);

                    ImageView hline = new ImageView(this);
                    hline.setImageResource(ResourceHelper.getDrawableId("wy_separator_h_style1"));
                    hline.setScaleType(ImageView.ScaleType.FIT_XY);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 2);
                    lp.span = 13;
                    tr.addView(hline, lp);
                }
            }

            emotionScreen.addScreen(table);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera file URI, since the activity can be destroyed while the camera
        // app is in front.
        outState.putParcelable("image_uri", imageUri);
    }

    /**
     * Returns the file path from the first row of the media query. The cursor is managed by the
     * activity. A URI that no provider answers (a file URI) is its own path; a query without that
     * column or row gives null.
     */
    public String getRealPathFromUri(final Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        return column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including ones passed on to super, closes the smiley panel and puts focus
        // and the keyboard back on the content field.
        ImageButton ib = findViewById(ResourceHelper.getId("wy_ib_smily"));
        ib.setImageResource(ResourceHelper.getDrawableId("wy_post_smile"));
        smileyPanel.setVisibility(View.GONE);
        contentEdit.requestFocus();
        showKeyboard();

        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                // Request 1 takes the picture from the "data" extra. Failing that, it decodes the
                // file named by "filePath", which is deleted in finally whether decoding worked or
                // not. An OutOfMemoryError leaves bitmap null, so the post goes without a picture.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    bitmap = extras.getParcelable("data");
                    if (bitmap == null) {
                        String fn = extras.getString("filePath");
                        if (!TextUtils.isEmpty(fn)) {
                            try {
                                bitmap = BitmapFactory.decodeFile(fn);
                            } catch (OutOfMemoryError e) {
                                // picture too large, keep going without it
                            } finally {
                                File f = new File(fn);
                                if (f != null) {
                                    f.delete();
                                }
                            }
                        }
                    }
                }
            }

            // Removes any leftover camera file after request 1 whatever the result code, so it
            // does not stay in external storage.
            if (imageUri != null) {
                File f = new File(imageUri.getPath());
                if (f.exists()) {
                    f.delete();
                }
                imageUri = null;
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                // Request 2 is the camera intent from onClick, which wrote to imageUri; the
                // picture is fitted to 320 by 480.
                decodeScaledImage(320, 480, imageUri.getPath());
            }
            break;
        case 3:
            if (resultCode == RESULT_OK) {
                // Request 3 is the gallery chooser; its content URI is turned into a file path and
                // the picture is fitted to the screen size.
                decodeImageForDisplay(getRealPathFromUri(data.getData()));
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    private void decodeImageForDisplay(String imagePath) {
        Display display = getWindowManager().getDefaultDisplay();
        decodeScaledImage(display.getWidth(), display.getHeight(), imagePath);
    }

    /**
     * First reads only the image bounds to choose a subsample, then decodes and rescales it into
     * bitmap. From bitmap it makes a 32 dp thumbnail for pictureView and deletes the camera file
     * if there is one.
     */
    private void decodeScaledImage(final int reqWidth, final int reqHeight, final String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // only picture's size (without loading it inside the memory)
        BitmapFactory.decodeFile(imagePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;

        // The subsample is the mean of the two size ratios, using integer division. For example, a
        // 1600 x 1200 picture with a 320 x 480 target gives (5 + 2) / 2 = 3. A zero size, as when
        // bounds could not be read, keeps a sample size of 1.
        if ((width != 0) && (height != 0) && (reqWidth != 0) && (reqHeight != 0)) {
            options.inSampleSize = (width / reqWidth + height / reqHeight) / 2;
        }

        options.inJustDecodeBounds = false; // load picture into memory
        bitmap = BitmapFactory.decodeFile(imagePath, options);

        Bitmap source = BitmapFactory.decodeFile(imagePath, options);
        if (source == null) {
            // not a picture that can be read: nothing is attached
            pictureView.setVisibility(View.GONE);
            return;
        }
        float scaleWidth = 1;
        float scaleHeight = 1;
        width = source.getWidth();
        height = source.getHeight();

        // A landscape picture is matched against the target turned sideways. For example, 533 x
        // 400 with a 320 x 480 target gives scaleWidth 480 / 533 ≈ 0.90 and scaleHeight 320 / 400
        // = 0.8, so the result is about 480 x 320. The two factors are worked out separately, so
        // the aspect ratio can change.
        if (width > height) {
            scaleHeight = ((float) reqWidth) / height;
            scaleWidth = ((float) reqHeight) / width;
        } else {
            scaleHeight = ((float) reqHeight) / height;
            scaleWidth = ((float) reqWidth) / width;
        }

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        bitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        source.recycle();

        // Converts 32 dp to pixels for the current density, for example 48 px at a density of 1.5.
        final int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, this.getResources()
                .getDisplayMetrics());
        thumbnail = GameUtils.scaleBitmap(bitmap, thumbSize, thumbSize);
        pictureView.setVisibility(View.VISIBLE);
        pictureView.setImageBitmap(thumbnail);
        pictureView.requestLayout();

        // The camera file is only a way to carry the picture; once decoded, it is removed and
        // imageUri cleared so the same file is not deleted twice.
        if (imageUri != null) {
            File f = new File(imageUri.getPath());
            if (f.exists()) {
                f.delete();
            }
            imageUri = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceHelper.getId("wy_b_post")) {
            String content = contentEdit.getText().toString().trim();
            String title = titleEdit.getText().toString().trim();
            // In mode 5 a picture with no text still posts, using the default caption resource as
            // its text.
            if (postMode == 5 && content.length() == 0 && bitmap != null) {
                content = ResourceHelper.getString("wb_postimage_default_content");
            }
            // Content is needed in every mode, and a title only in mode 1, where the title field
            // is visible.
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_content_cannot_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            } else if (postMode == 1 && TextUtils.isEmpty(title)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_title_cannot_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            }

            // The form stays locked until onCloudEvent reports back; only a failure event unlocks
            // it again.
            progressPanel.setVisibility(View.VISIBLE);
            GameUtils.disableViews(mainPanel);

            switch (postMode) {
            case 1: // composing a topic
                CloudApi.postTopic(appId, title, content, GameUtils.encodeBitmap(bitmap));
                break;
            case 2: // replying to a topic
            case 4: // Feedback
            	// In modes 2 and 4 the launch extra "prefill", if present, is put in front of the
            	// typed text before the reply is sent.
            	if (!TextUtils.isEmpty(prefill)) {
                    content = prefill + content;
                }
                CloudApi.replyTopic(appId, topicId, content, GameUtils.encodeBitmap(bitmap));
                break;
            case 3: // postActivityMessage
                CloudApi.postActivityMessage(content, GameUtils.encodeBitmap(bitmap));
                break;
            case 5:
                CloudApi.postToSubject(subjectId, content, GameUtils.encodeBitmap(bitmap));
                break;
            case 6:
            case 7:
            	CloudApi.postToSubject(subjectId, content);
            	break;
            }

        } else if (id == ResourceHelper.getId("wy_b_cancel")) {
            smileyPanel.setVisibility(View.GONE);
            hideKeyboard();
            finish();
        } else if (id == ResourceHelper.getId("wy_ib_camera")) {
            try {
                // Each shot gets a new file in external storage named from the current time, for
                // example pic_<millis>.jpg; the URI is kept so that result code 2 can read the
                // file and delete it.
                imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic_"
                        + System.currentTimeMillis() + ".jpg"));
                startActivityForResult(GameUtils.createCameraIntent(imageUri), 2);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_no_camera"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceHelper.getId("wy_ib_images")) {
            try {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Uses a chooser so the user can pick any app that answers ACTION_GET_CONTENT for
                // images; the result comes back as request 3.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_no_image_gallery"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceHelper.getId("wy_ib_smily") || id == ResourceHelper.getId("wb_keyboard")) {
            ImageButton ib = findViewById(ResourceHelper.getId("wy_ib_smily"));
            if (smileyPanel.getVisibility() == View.VISIBLE) {
                ib.setImageResource(ResourceHelper.getDrawableId("wy_post_smile"));
                smileyPanel.setVisibility(View.GONE);
                showKeyboard();
            } else {
                smileyPanel.setVisibility(View.VISIBLE);
                ib.setImageResource(ResourceHelper.getDrawableId("post_keyboard"));
                hideKeyboard();
            }
        } else if (id == ResourceHelper.getId("wy_ib_my_location")) {
            if (WiCommon.hasLocation()) {
                // Adds a blank line only when there is earlier text, then a label followed by a
                // tag such as " [location=lat,lon]" with the current coordinates.
                if (contentEdit.getText().length() > 0) {
                    contentEdit.append("\n\n");
                }
                contentEdit.append(ResourceHelper.getString("wy_label_my_location_is_colon"));
                contentEdit.append(" [location=");
                contentEdit.append(String.valueOf(WiGame.getLatitude()));
                contentEdit.append(",");
                contentEdit.append(String.valueOf(WiGame.getLongitude()));
                contentEdit.append("]");
            } else {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_no_my_location"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceHelper.getId("wy_iv_picture") || id == ResourceHelper.getId("wb_table_index")) {
            // nothing to do for these views
        } else if (id == ResourceHelper.getId("wb_delete")) {
            // Sends a real delete key press, so the text watcher sees it and can remove a whole
            // smiley token at once.
            contentEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else if (id >= 10000 && id < smileNames.length + 10000) {
            int curPos = contentEdit.getSelectionEnd();
            StringBuffer sb = new StringBuffer();
            sb.append("[").append(smileNames[id - 10000]).append("]");
            contentEdit.getEditableText().insert(curPos, sb.toString());
        }
    }

    @Override
    public void onCloudEvent(final CloudEvent e) {
        // Handles only these four event types. The UI work is posted with runOnUiThread, so views
        // are changed on the UI thread whichever thread delivers the event.
        switch (e.type) {
        case 60:
        case 63:
        case 65:
        case 73:
            if (e.failed) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressPanel.setVisibility(View.INVISIBLE);
                        GameUtils.enableViews(mainPanel);
                        Toast.makeText(ComposeTopic.this, (String) e.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // FLAG_RECEIVER_REGISTERED_ONLY limits the reload broadcast to receivers
                        // registered at runtime.
                        Intent intent = new Intent("com.wiyun.game.RELOAD");
                        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        int id = 0;
                        switch (postMode) {
                        case 1:
                            id = ResourceHelper.getStringId("wy_toast_post_topic_successful");
                            break;
                        case 2:
                            id = ResourceHelper.getStringId("wy_toast_reply_topic_successful");
                            // After a reply, the broadcast carries the address of the topic's last
                            // page on the configured server, so a listener can show the new reply.
                            final String url = String.format("http://%s:%s/m/topic?id=%s&start=-1&last=true",
                                    CloudApi.getServerHost(), CloudApi.getServerPort(), topicId);
                            intent.putExtra("url", url);
                            break;
                        case 3:
                            id = ResourceHelper.getStringId("wy_toast_post_activity_successful");
                            break;
                        }

                        // Modes other than 1 to 3 leave id at 0 and close without a success toast.
                        if (id != 0) {
                            Toast.makeText(ComposeTopic.this, id, Toast.LENGTH_SHORT).show();
                        }

                        sendBroadcast(intent);
                        hideKeyboard();

                        ImageButton ib = findViewById(ResourceHelper.getId("wy_ib_smily"));
                        if (smileyPanel.getVisibility() == View.VISIBLE) {
                            ib.setImageResource(ResourceHelper.getDrawableId("wy_post_smile"));
                            smileyPanel.setVisibility(View.GONE);
                        }
                        finish();
                    }
                });
            }

            break;
        }
    }

    /**
     * Set by beforeTextChanged when the next change is the deletion of a single ']', and read once
     * in afterTextChanged.
     */
    private boolean pendingBracketDelete;
    private int bracketDeleteStart;

    @Override
    public void beforeTextChanged(final CharSequence s, int start, final int count, final int after) {
        // Matches only one character removed with nothing put in its place, as from a backspace or
        // the delete button. A paste, a typed character or the larger deletion made in
        // afterTextChanged clears the flag instead.
        if (s.length() > start && s.charAt(start) == ']' && count == 1 && after == 0) {
            pendingBracketDelete = true;
            bracketDeleteStart = start;
        } else {
            pendingBracketDelete = false;
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, final int before, final int count) {
        lastText = s;
    }

    private CharSequence lastText;

    @Override
    public void afterTextChanged(final Editable s) {
        if (pendingBracketDelete) {
            pendingBracketDelete = false;
            final String text = s.toString();
            // remove the rest of the smiley token whose closing bracket was deleted
            int begin = text.lastIndexOf('[', bracketDeleteStart);
            if (begin != -1) {
                s.delete(begin, bracketDeleteStart);
            }
        }

        // Applies only when a positive limit was given and the edit is in the content field. When
        // the text seen in onTextChanged is longer than the limit, the character before the cursor
        // through the selection end is removed. The trimmed text is then set back and the cursor
        // restored to where it was read before trimming.
        if (imLimit > 0 && s == contentEdit.getText()) {
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();

            if (lastText != null && lastText.length() > imLimit) {
                s.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionStart;
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Lifting a finger on either field closes the smiley panel and resets its icon. Returning
        // false lets the EditText still handle the touch, placing the cursor and raising the
        // keyboard.
        if (v == contentEdit || v == titleEdit) {
            switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                smileyPanel.setVisibility(View.GONE);

                ImageButton ib = findViewById(ResourceHelper.getId("wy_ib_smily"));
                ib.setImageResource(ResourceHelper.getDrawableId("wy_post_smile"));
                break;
            }
        }
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false turns off the search key on this screen.
        return false;
    }

    @Override
    protected void onDestroy() {
        // The bitmaps are freed here because both can be large and are held only by this activity;
        // recycled ones are skipped so recycle is not called twice.
        if (thumbnail != null && !thumbnail.isRecycled()) {
            thumbnail.recycle();
            thumbnail = null;
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        CloudEventDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }

    private void showKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            // Asks for the keyboard for the content field only, and does nothing when the input
            // service is not available.
            mgr.showSoftInput(contentEdit, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            // Uses the decor view's window token, so the keyboard closes whichever field has
            // focus.
            mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

}
