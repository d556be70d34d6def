/*
 * Handles a keypad button press by making sure an input field has focus, appending the button's
 * label to the form, and passing the resulting length to a ButtonTask on a new thread.
 */
package com.zentezo.vending.billing;

import android.view.View;
import android.widget.Button;

class PaymentClickListener implements View.OnClickListener {
	final PaymentForm owner;

	PaymentClickListener(PaymentForm owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// When useFirstField and useSecondField are true and useThirdField is false, the first
		// field gets focus, since the second branch wins; when all three are true, no field is
		// focused.
		if (!this.owner.secondField.hasFocus() && !this.owner.firstField.hasFocus()) {
			if (!this.owner.useFirstField) {
				this.owner.secondField.requestFocus();
			} else if (this.owner.useSecondField) {
				this.owner.firstField.requestFocus();
			} else if (!this.owner.useThirdField) {
				this.owner.lastField.requestFocus();
			}
		}
		Button btn = (Button) v;
		String s = String.valueOf(btn.getText());
		// appendKey receives the button's label text, and the length it returns is what the
		// background task acts on.
		int len = PaymentForm.appendKey(this.owner, s);
		new Thread(new ButtonTask(this, len)).start();
	}
}
