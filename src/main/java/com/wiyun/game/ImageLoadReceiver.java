/*
 * Asks its SingleListActivity to refresh the adapter on every broadcast it receives, whatever the
 * broadcast carries.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws a SingleListActivity's rows when an image download finishes.
 */
class ImageLoadReceiver extends BroadcastReceiver {
	final SingleListActivity owner;

	ImageLoadReceiver(SingleListActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		owner.refreshAdapter();
	}
}
