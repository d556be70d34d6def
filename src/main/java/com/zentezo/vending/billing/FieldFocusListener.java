package com.zentezo.vending.billing;

import android.view.View;

class FieldFocusListener implements View.OnFocusChangeListener {
	final PaymentForm owner;

	FieldFocusListener(PaymentForm owner) {
		this.owner = owner;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus loss is ignored; focusedId records every gain, but only ids 0 and 1 reach
		// showKeypad.
		if (hasFocus) {
			this.owner.focusedId = v.getId();
			if ((this.owner.focusedId == 1) || (this.owner.focusedId == 0)) {
				PaymentForm.showKeypad(this.owner, v);
			}
		}
	}
}
