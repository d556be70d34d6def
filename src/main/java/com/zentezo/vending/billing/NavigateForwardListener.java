/*
 * Moves focus one field forward when the forward control is clicked. It starts from the visible
 * focused field, or, when none of the three is focused, from a field chosen by the use flags,
 * which it focuses first.
 */
package com.zentezo.vending.billing;

import android.view.View;

class NavigateForwardListener implements View.OnClickListener {
	final PaymentForm owner;

	NavigateForwardListener(PaymentForm owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (this.owner.firstField.isShown() && this.owner.firstField.isFocused()) {
			PaymentForm.focusNext(this.owner, this.owner.firstField);
		} else if (this.owner.secondField.isShown() && this.owner.secondField.isFocused()) {
			PaymentForm.focusNext(this.owner, this.owner.secondField);
		} else if (this.owner.thirdField.isShown() && this.owner.thirdField.isFocused()) {
			// When the third field holds focus, it advances only if useThirdField is false;
			// otherwise the click leaves focus where it is.
			if (!this.owner.useThirdField) {
				PaymentForm.focusNext(this.owner, this.owner.thirdField);
			}
		} else if (this.owner.useFirstField) {
			this.owner.firstField.requestFocus();
			PaymentForm.focusNext(this.owner, this.owner.firstField);
		} else if (this.owner.useSecondField) {
			if (this.owner.useThirdField) {
				this.owner.secondField.requestFocus();
				PaymentForm.focusNext(this.owner, this.owner.secondField);
			} else if (this.owner.useFourthField) {
				this.owner.thirdField.requestFocus();
				PaymentForm.focusNext(this.owner, this.owner.thirdField);
			}
		}
	}
}
