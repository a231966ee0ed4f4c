/*
 * A plain EditText with no added behaviour; CallButton and EraseButton read and edit its text.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The number field of the dialers and of a call's tab.
 */
public class AddressText extends EditText {

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
