/*
 * Provides a base list screen that builds itself in a fixed order. onCreate may lock orientation,
 * hides the title, inflates the subclass layout, then runs initData and initViews; onPostCreate
 * calls loadData when loadsOnPostCreate allows it. Subclasses steer it through boolean hooks and
 * supply rows through getItemCount, getViewType and getItemView, which the inner adapter forwards
 * to. onDestroy undoes each registration made in initData by asking the same hooks again, so a
 * hook must give the same answer for the whole lifetime.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.game.event.CloudInterceptor;
import com.wiyun.game.image.ImageLoader;

import java.util.HashMap;
import java.util.Map;

abstract class SingleListActivity extends ListActivity implements OnClickListener, CloudInterceptor, CloudEventListener {
    /**
     * One receiver object serves the whole lifetime: the instance registered in initData is the
     * one unregisterReceiver needs in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new ImageLoadReceiver(this);
    /**
     * Created only when usesReceiver is true and stays null otherwise; recycleImages checks for
     * null.
     */
    protected Map<String, Bitmap> imageCache;
    protected ImageLoader imageLoader;
    protected String appId;

    protected FrameLayout contentFrame;

    /**
     * Holds no data itself: each call goes back to the activity's abstract row methods, so after a
     * subclass changes its data, refreshAdapter is enough to redraw.
     */
    private final class ItemAdapter extends BaseAdapter {
        public int getCount() {
            return getItemCount();
        }

        public Object getItem(int position) {
            // Rows are not exposed as objects; subclasses look up row data by position themselves.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(getViewType(position), position, convertView, parent);
        }
    }

    protected static class ViewHolder {
        int viewType;
        TextView nameView;
        TextView hintView;
        TextView honorView;
        ImageView portraitView;
    }

    /**
     * Overrides should call super so that appId is still read from the "app_id" extra.
     */
    protected void readIntent(Intent intent) {
        appId = intent.getStringExtra("app_id");
    }

    protected boolean usesReceiver() {
        return true;
    }

    protected void configureFilter(IntentFilter filter) {
    }

    protected boolean interceptsCloudEvents() {
        return false;
    }

    protected void handleIntent(Intent intent) {

    }

    protected boolean usesImageLoader() {
        return true;
    }

    protected boolean loadsOnPostCreate() {
        return true;
    }

    protected abstract void loadData();

    protected boolean lockOrientation() {
        return false;
    }

    protected abstract int getLayoutId();

    /**
     * Runs from onCreate after setContentView. The cache map is allocated before the receiver is
     * registered.
     */
    protected void initData() {
        Intent intent = getIntent();
        readIntent(intent);

        if (usesReceiver()) {
            imageCache = new HashMap<String, Bitmap>();
        }
        if (usesImageLoader()) {
            imageLoader = new ImageLoader(true);
        }

        if (usesReceiver()) {
            IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
            // The filter starts with the image-downloaded action, and subclasses may add to it
            // before it is registered.
            configureFilter(filter);
            registerReceiver(imageReceiver, filter);
        }

        // Every instance listens. Only those whose interceptsCloudEvents returns true are added as
        // interceptors, and onDestroy repeats this check when removing them.
        CloudEventDispatcher.getInstance().addListener(this);
        if (interceptsCloudEvents()) {
            CloudEventDispatcher.getInstance().addInterceptor(this);
        }
    }

    protected void initViews() {
        // This must come first so that contentFrame is set before onDestroy passes it to
        // disableViews.
        findContentFrame();
        bindButtons();

        getListView().setOnCreateContextMenuListener(this);

        setListAdapter(new ItemAdapter());
    }

    protected void bindButtons() {

    }

    protected abstract int getItemCount();

    protected abstract int getViewType(int position);

    protected abstract View getItemView(int viewType, int position, View convertView, ViewGroup parent);

    protected void findContentFrame() {
        contentFrame = findViewById(android.R.id.content);
    }

    /**
     * The cast holds for the ItemAdapter installed by initViews. The adapter is null before
     * initViews and after onDestroy clears it, and the null check covers both cases.
     */
    protected void refreshAdapter() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    public void onClick(View view) {

    }

    public void onCloudEvent(CloudEvent event) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (lockOrientation()) {
            setRequestedOrientation(WiGame.orientation);
        }
        // requestWindowFeature must come before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());

        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached first so the list stops binding rows before bitmaps are recycled
        // below.
        setListAdapter(null);
        GameUtils.disableViews(contentFrame);

        if (usesReceiver()) {
            unregisterReceiver(imageReceiver);
        }
        CloudEventDispatcher.getInstance().removeListener(this);
        if (interceptsCloudEvents()) {
            CloudEventDispatcher.getInstance().removeInterceptor(this);
        }

        recycleImages();
        super.onDestroy();
    }

    /**
     * Skips null or already recycled entries, then empties the map, so a second call does nothing.
     */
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

    public void onInterceptCloudEvent(CloudEvent event) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // loadData runs once the views from initViews exist. Subclasses that already hold their
        // data return false to skip the request.
        if (loadsOnPostCreate()) {
            loadData();
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
