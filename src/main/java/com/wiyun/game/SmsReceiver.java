/*
 * Joins the bodies of the message parts in one SMS broadcast and shows them in the owner
 * ChargeBuy's extraText, making that view visible.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;

/**
 * Shows the text of a received SMS in ChargeBuy's extraText.
 */
class SmsReceiver extends BroadcastReceiver {
	final ChargeBuy owner;

	SmsReceiver(ChargeBuy owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// A broadcast with no parsable message leaves the view unchanged.
		if (messages == null || messages.length == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (SmsMessage m : messages) {
			// Null parts and null bodies are skipped. A message split into parts is joined in the
			// order the intent carries them.
			if (m != null && m.getMessageBody() != null) {
				sb.append(m.getMessageBody());
			}
		}
		owner.extraText.setText(sb.toString());
		owner.extraText.setVisibility(View.VISIBLE);
	}
}
