/*
 * Given the field length after a keypad click, the task ends at once for lengths under
 * CODE_LENGTH. Otherwise it sleeps ADVANCE_DELAY milliseconds on whatever thread runs it. It then
 * posts the focus move to the form's UI thread.
 */
package com.zentezo.vending.billing;

import android.widget.EditText;

/**
 * Runs after a keypad digit: once the current field holds a full code, it waits a moment, so the
 * last digit is seen, and moves focus on to the next field.
 */
class ButtonTask implements Runnable {
	final PaymentClickListener listener;
	final int length;

	ButtonTask(PaymentClickListener listener, int length) {
		this.listener = listener;
		this.length = length;
	}

	@Override
	public void run() {
		if (length < PaymentForm.CODE_LENGTH) {
			return;
		}
		try {
			Thread.sleep(PaymentForm.ADVANCE_DELAY);
		} catch (InterruptedException e) {
			return;
		}
		final PaymentForm form = listener.owner;
		form.post(new Runnable() {
			@Override
			public void run() {
				EditText field = form.currentField();
				// Checked again after the wait, because focus or the field's text may have changed
				// meanwhile. An interrupted wait never advances.
				if (field != null && field.length() >= PaymentForm.CODE_LENGTH) {
					PaymentForm.focusNext(form, field);
				}
			}
		});
	}
}
