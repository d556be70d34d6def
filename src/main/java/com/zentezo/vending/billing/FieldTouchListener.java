/*
 * On each press, records the touched view's id as the form's focused field and opens the keypad
 * for ids 0 and 1.
 */
package com.zentezo.vending.billing;

import android.view.MotionEvent;
import android.view.View;

class FieldTouchListener implements View.OnTouchListener {
	final PaymentForm owner;

	FieldTouchListener(PaymentForm owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// This runs once per touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN acts, and returning false leaves the event unconsumed, so the view
			// still handles the touch itself.
			this.owner.focusedId = v.getId();
			if ((this.owner.focusedId == 1) || (this.owner.focusedId == 0)) {
				PaymentForm.showKeypad(this.owner, v);
			}
		}
		return false;
	}
}
