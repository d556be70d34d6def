/*
 * Moves focus one field back when the back control is clicked. It starts from whichever of the
 * three fields is visible and focused; when none is, the useFirstField, useSecondField,
 * useThirdField and useFourthField flags choose a field to focus before stepping back.
 */
package com.zentezo.vending.billing;

import android.view.View;

class NavigateBackListener implements View.OnClickListener {
	final PaymentForm owner;

	NavigateBackListener(PaymentForm owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (this.owner.firstField.isShown() && this.owner.firstField.isFocused()) {
			PaymentForm.focusPrevious(this.owner, this.owner.firstField);
		} else if (this.owner.secondField.isShown() && this.owner.secondField.isFocused()) {
			PaymentForm.focusPrevious(this.owner, this.owner.secondField);
		} else if (this.owner.thirdField.isShown() && this.owner.thirdField.isFocused()) {
			PaymentForm.focusPrevious(this.owner, this.owner.thirdField);
		} else if (this.owner.useFirstField) {
			this.owner.firstField.requestFocus();
			PaymentForm.focusPrevious(this.owner, this.owner.firstField);
		} else if (this.owner.useSecondField) {
			// With useSecondField set but neither useThirdField nor useFourthField, the click does
			// nothing.
			if (this.owner.useThirdField) {
				this.owner.secondField.requestFocus();
				PaymentForm.focusPrevious(this.owner, this.owner.secondField);
			} else if (this.owner.useFourthField) {
				this.owner.thirdField.requestFocus();
				PaymentForm.focusPrevious(this.owner, this.owner.thirdField);
			}
		}
	}
}
