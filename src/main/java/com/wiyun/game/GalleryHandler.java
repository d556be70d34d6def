/*
 * Runs on the looper it was created on and drives the footer fades from messages. The footerShown
 * flag keeps a second fade-out from starting while the footer is hidden.
 */
package com.wiyun.game;

import android.os.Handler;
import android.os.Message;

/**
 * Fades FullImageGallery's footer: message 1 fades it out, message 2 fades it in (the fade-in
 * animation's end sets footerShown back to true).
 */
class GalleryHandler extends Handler {
	final FullImageGallery owner;

	GalleryHandler(FullImageGallery owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// The animations are dropped in onDestroy; a late message does nothing then.
			if (owner.footerShown && owner.fadeOut != null) {
				owner.footerShown = false;
				owner.footer.startAnimation(owner.fadeOut);
			}
			break;
		case 2:
			if (owner.fadeIn != null) {
				// The fade-in runs whatever footerShown is; the flag is not changed here.
				owner.footer.startAnimation(owner.fadeIn);
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
