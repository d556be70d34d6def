/*
 * Builds the whole form in the constructor: four EditTexts added in id order, then a hidden keypad
 * below them. Each field's id equals its index in fields(), which is how currentField and
 * moveFocus map between a view and its position. The digit keys share one PaymentClickListener;
 * the back and forward keys each get their own. The static helpers give package classes such as
 * ButtonTask the current field and focus moves.
 */
package com.zentezo.vending.billing;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The payment form: up to four input fields (ids 0 to 3, in this order) and a keypad of digits with
 * a back and a forward key. Fields 0 and 1 take codes of CODE_LENGTH digits from the keypad, which
 * shows when one of them gets focus; a full code moves focus on to the next field. The use flags
 * tell which fields the order needs; unused fields are not shown.
 */
public class PaymentForm extends LinearLayout {
	/**
	 * Also the length filter on fields 0 and 1, so a typed code can never grow past the length
	 * that triggers advancing.
	 */
	static final int CODE_LENGTH = 6;
	static final long ADVANCE_DELAY = 300;

	EditText firstField;
	EditText secondField;
	EditText thirdField;
	EditText lastField;
	boolean useFirstField;
	boolean useSecondField;
	boolean useThirdField;
	boolean useFourthField;
	/** The id of the field that last got focus or a touch. */
	int focusedId = NO_ID;
	private final LinearLayout keypad;

	public PaymentForm(Context context, boolean useFirstField, boolean useSecondField,
			boolean useThirdField, boolean useFourthField) {
		super(context);
		setOrientation(VERTICAL);
		this.useFirstField = useFirstField;
		this.useSecondField = useSecondField;
		this.useThirdField = useThirdField;
		this.useFourthField = useFourthField;
		firstField = addField(0, useFirstField);
		secondField = addField(1, useSecondField);
		thirdField = addField(2, useThirdField);
		lastField = addField(3, useFourthField);

		keypad = new LinearLayout(context);
		keypad.setOrientation(VERTICAL);
		keypad.setVisibility(GONE);
		PaymentClickListener digitListener = new PaymentClickListener(this);
		// Twelve keys in rows of three: 1-2-3, 4-5-6, 7-8-9, then back, 0, forward. A new row
		// starts whenever i is a multiple of 3.
		String keys = "123456789<0>";
		LinearLayout row = null;
		for (int i = 0; i < keys.length(); i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(context);
				keypad.addView(row);
			}
			char c = keys.charAt(i);
			Button key = new Button(context);
			key.setText(String.valueOf(c));
			key.setOnClickListener(c == '<' ? new NavigateBackListener(this)
					: c == '>' ? new NavigateForwardListener(this) : digitListener);
			// Width 0 with weight 1 splits each row evenly among its three keys.
			row.addView(key, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(keypad);
	}

	private EditText addField(int id, boolean used) {
		EditText field = new EditText(getContext());
		field.setId(id);
		field.setSingleLine();
		// Unused fields are still created and only hidden, so every entry in fields() is non-null.
		field.setVisibility(used ? VISIBLE : GONE);
		// Only fields 0 and 1 suppress the soft keyboard and cap their length, as their digits
		// come from the keypad. Fields 2 and 3 keep the default soft keyboard.
		if (id < 2) {
			field.setShowSoftInputOnFocus(false);
			field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(CODE_LENGTH) });
		}
		field.setOnFocusChangeListener(new FieldFocusListener(this));
		field.setOnTouchListener(new FieldTouchListener(this));
		addView(field);
		return field;
	}

	private EditText[] fields() {
		return new EditText[] { firstField, secondField, thirdField, lastField };
	}

	/**
	 * The focused field, else the one that last got focus; null before any did.
	 */
	EditText currentField() {
		EditText[] fields = fields();
		for (EditText f : fields) {
			if (f.isFocused()) {
				return f;
			}
		}
		// NO_ID is -1, so before any field got focus the range check gives null.
		return focusedId >= 0 && focusedId < fields.length ? fields[focusedId] : null;
	}

	/**
	 * Moves focus from field to the nearest shown field step places on, if there is one.
	 */
	private void moveFocus(EditText field, int step) {
		EditText[] fields = fields();
		int i = field.getId() + step;
		// Skips hidden fields: from field 0 with field 1 gone, step 1 lands on field 2. Running
		// off either end moves nothing.
		while (i >= 0 && i < fields.length && fields[i].getVisibility() != VISIBLE) {
			i += step;
		}
		if (i >= 0 && i < fields.length) {
			fields[i].requestFocus();
		}
	}

	/** Adds a keypad key's text to the current field; its length after that. */
	static int appendKey(PaymentForm form, String key) {
		EditText field = form.currentField();
		if (field == null) {
			// With no field yet, the key is dropped and 0 is returned, which ButtonTask treats as
			// too short to advance.
			return 0;
		}
		field.append(key);
		return field.length();
	}

	/** Shows the keypad in place of the soft keyboard for field. */
	static void showKeypad(PaymentForm form, View field) {
		InputMethodManager imm = (InputMethodManager) form.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
		}
		form.keypad.setVisibility(VISIBLE);
	}

	/** Moves focus on to the next shown field after field. */
	static void focusNext(PaymentForm form, EditText field) {
		form.moveFocus(field, 1);
	}

	/** Moves focus back to the shown field before field. */
	static void focusPrevious(PaymentForm form, EditText field) {
		form.moveFocus(field, -1);
	}
}
