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
		// Action 0 is MotionEvent.ACTION_DOWN, so this runs once per touch.
		if (event.getAction() == 0) {
			this.owner.focusedId = v.getId();
			if ((this.owner.focusedId == 1) || (this.owner.focusedId == 0)) {
				PaymentForm.access$600(this.owner, v);
			}
		}
		// Returning false leaves the event unconsumed, so the view still handles the touch.
		return false;
	}
}
