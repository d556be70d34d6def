/*
 * Drives PaymentForm inside a Robolectric activity. The form's fifth child is its own keypad,
 * which fills the focused field and moves focus with its < and > keys. Focus and touch decide
 * whether that keypad or the system soft keyboard is shown.
 */
package com.zentezo.vending.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.wiyun.game.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentFormTest {
	private PaymentForm form;

	/**
	 * For each character, clicks every keypad button whose label equals it; a character with no
	 * such button is skipped, and every row child is assumed to be a Button.
	 */
	private void press(String keys) {
		ViewGroup keypad = (ViewGroup) form.getChildAt(4);
		for (char c : keys.toCharArray()) {
			for (int r = 0; r < keypad.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) keypad.getChildAt(r);
				for (int k = 0; k < row.getChildCount(); k++) {
					Button b = (Button) row.getChildAt(k);
					if (b.getText().toString().equals(String.valueOf(c)))
						b.performClick();
				}
			}
		}
	}

	private static void touch(View v) {
		// A single ACTION_DOWN at (1, 1), with no matching UP, is all the form gets for a touch.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void keypadFocusAndTouchDriveTheFields() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With these flags the third field starts hidden, and so does the keypad until a field
		// takes focus.
		form = new PaymentForm(activity, true, true, false, true);
		activity.setContentView(form);
		View keypad = form.getChildAt(4);
		assertEquals(View.GONE, form.thirdField.getVisibility());
		assertEquals(View.GONE, keypad.getVisibility());
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(form.firstField, 0);
		// Focusing the first field shows the keypad and hides the soft keyboard opened just
		// before.
		form.firstField.requestFocus();
		assertEquals(View.VISIBLE, keypad.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());

		press("123456");
		assertEquals("123456", form.firstField.getText().toString());
		// Six digits fill the first field, and focus then moves to the second on its own; await
		// waits for that move.
		TestSupport.await(() -> form.secondField.isFocused());
		press("78");
		assertEquals("78", form.secondField.getText().toString());

		// > pressed on the second field skips the hidden third field and lands on the last one,
		// whose focusedId is 3.
		press(">");
		assertTrue(form.lastField.isFocused());
		assertEquals(3, form.focusedId);
		form.secondField.requestFocus();
		press("<");
		assertTrue(form.firstField.isFocused());

		imm.showSoftInput(form.lastField, 0);
		// Touching the last field keeps the system keyboard; touching the second field sets
		// focusedId 1 and hides that keyboard again.
		touch(form.lastField);
		assertEquals(3, form.focusedId);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		touch(form.secondField);
		assertEquals(1, form.focusedId);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
