/*
 * Turns digit key presses into letters, as on older phones. Pressing the same key again within a
 * second replaces the letter just typed with that key's next letter, cycling through its list. The
 * last key, tap index and tap time are fields, so they are shared by every field this listener is
 * attached to.
 */
package org.linphone;

import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.linphone.ui.AddressText;

/**
 * Multi-tap letter entry from a 3x4 hardware keypad (desk phones without a full keyboard). It acts
 * only on text fields and only for keys from a numeric keypad, so dialer fields keep plain digits.
 */
public class OnKeyListener3x4Mod implements View.OnKeyListener {
	/**
	 * Indexed by digit; each entry ends with the digit itself, so key 2 cycles a, b, c, 2, then
	 * back to a.
	 */
	private static final String[] LETTERS = {
		" 0", ".,@-_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
	};
	private static final long MULTI_TAP_TIMEOUT = 1000;

	private int lastKey = -1;
	private int tapIndex;
	private long lastTapTime;

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v instanceof EditText) {
			return transform3x4Key((EditText) v, event);
		}
		return false;
	}

	/**
	 * Applies a keypad press to the field as a letter; true if the key was consumed.
	 */
	protected boolean transform3x4Key(EditText field, KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Keys other than digits, and fields that are not letter fields, pass through unconsumed.
		if (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9 || !isLetterField(field, event)) {
			return false;
		}
		// Key-up events and held-key repeats of a handled digit are consumed without effect, so
		// one press counts as one tap.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getRepeatCount() > 0) {
			return true;
		}
		String letters = LETTERS[keyCode - KeyEvent.KEYCODE_0];
		Editable text = field.getText();
		int start = Math.max(field.getSelectionStart(), 0);
		int end = Math.max(field.getSelectionEnd(), 0);
		long now = SystemClock.uptimeMillis();
		// Cycling needs the same key within MULTI_TAP_TIMEOUT ms, no selection, and a character
		// before the cursor. Example: key 2 at 0 ms types "a"; key 2 again at 400 ms replaces it
		// with "b".
		if (keyCode == lastKey && now - lastTapTime < MULTI_TAP_TIMEOUT && start == end && start > 0) {
			// the same key again: replace the letter typed last by the next one of the key
			tapIndex = (tapIndex + 1) % letters.length();
			text.replace(start - 1, start, letters.substring(tapIndex, tapIndex + 1));
		} else {
			tapIndex = 0;
			// A different key, a late tap or a selection starts over: the selection, or the empty
			// cursor range, is replaced by the key's first letter.
			text.replace(Math.min(start, end), Math.max(start, end), letters.substring(0, 1));
		}
		lastKey = keyCode;
		lastTapTime = now;
		return true;
	}

	private static boolean isLetterField(EditText field, KeyEvent event) {
		if (field instanceof AddressText) {
			return false;
		}
		// Only text-class input types qualify; number and phone fields are excluded.
		if ((field.getInputType() & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
			return false;
		}
		KeyCharacterMap map = event.getKeyCharacterMap();
		return map != null && map.getKeyboardType() == KeyCharacterMap.NUMERIC;
	}
}
