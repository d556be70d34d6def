/*
 * Redraws the current user's portrait on ChangeMyPortrait whenever a download broadcast arrives,
 * whichever image it names; with no current user it does nothing.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.game.model.data.UserProfile;

/**
 * Reloads ChangeMyPortrait's portrait when an image download finishes.
 */
class ImageDownloadReceiver extends BroadcastReceiver {
	final ChangeMyPortrait owner;

	ImageDownloadReceiver(ChangeMyPortrait owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		UserProfile myself = WiGame.getCurrentUser();
		if (myself != null) {
			// With a null cache the portrait is read from disk each time, and a missing one is
			// requested again.
			owner.portraitImage.setImageBitmap(GameUtils.loadPortrait(null, false, GameUtils.buildKey("p_", myself.getId()),
					myself.getAvatarUrl(), myself.isFemale()));
		}
	}
}
