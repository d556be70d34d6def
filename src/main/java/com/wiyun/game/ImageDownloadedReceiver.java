/*
 * One receiver class serves two screens. The constructor chosen sets one owner and leaves the
 * other null, and onReceive branches on which is set. For the gallery, the broadcast's key selects
 * a panel whose ImageSet tag gives the big image. For SubmitScore, both images are reloaded
 * whatever key arrived.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.wiyun.game.model.data.ImageSet;
import com.wiyun.game.model.data.RankPromo;
import com.wiyun.game.model.data.UserProfile;

/**
 * Handles com.wiyun.game.IMAGE_DOWNLOADED for FullImageGallery (fills the panel of the downloaded
 * image, found by the broadcast's "key") or for SubmitScore (reloads the portrait and promo icon).
 */
class ImageDownloadedReceiver extends BroadcastReceiver {
	final FullImageGallery gallery;
	final SubmitScore submitScore;

	ImageDownloadedReceiver(FullImageGallery owner) {
		this.gallery = owner;
		this.submitScore = null;
	}

	ImageDownloadedReceiver(SubmitScore owner) {
		this.gallery = null;
		this.submitScore = owner;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (gallery != null) {
			View v = gallery.panelsByKey.get(intent.getStringExtra("key"));
			// A key with no panel in the map is ignored.
			if (v != null) {
				ImageSet is = (ImageSet) v.getTag();
				// The big URL serves as both id and download URL under prefix bscr_. While the
				// file is still missing this requests it again, and the panel stays as it is.
				Bitmap b = GameUtils.loadBitmap(gallery.bitmapCache, false, "bscr_", is.getBigUrl(), is.getBigUrl());
				if (b != null) {
					((ImageView) v.findViewById(ResourceHelper.getId("wy_image"))).setImageBitmap(b);
					v.findViewById(ResourceHelper.getId("wy_panel")).setVisibility(View.GONE);
				}
			}
		} else {
			UserProfile user = WiGame.getCurrentUser();
			if (user != null) {
				submitScore.portraitView.setImageBitmap(GameUtils.loadPortrait(submitScore.imageCache, false,
						GameUtils.buildKey("p_", user.getId()), user.getAvatarUrl(), user.isFemale()));
			}
			RankPromo promo = submitScore.rankInfo;
			// The promo icon is reloaded only when the promo has a link.
			if (promo != null && !TextUtils.isEmpty(promo.getLink())) {
				submitScore.iconView.setImageBitmap(GameUtils.loadBitmap(submitScore.imageCache, false, "spi_",
						promo.getIcon(), promo.getIcon()));
			}
		}
	}
}
