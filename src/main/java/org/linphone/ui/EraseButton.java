/*
 * A delete key for an AddressText set through setAddressWidget; both handlers do nothing until
 * that field is set.
 */
package org.linphone.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Deletes the character before the cursor of its number field; a long press clears the field.
 */
public class EraseButton extends ImageView implements View.OnClickListener, View.OnLongClickListener {

	private AddressText address;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	@Override
	public void onClick(View v) {
		if (address == null) {
			return;
		}
		Editable text = address.getText();
		// A negative selection index means there is no cursor, so deletion works at the text's
		// end. For example, "1234" with no cursor loses its final "4".
		int end = address.getSelectionEnd() >= 0 ? address.getSelectionEnd() : text.length();
		int start = address.getSelectionStart() >= 0 ? address.getSelectionStart() : end;
		if (start != end) {
			// A selection is removed whole; min and max allow its start to lie after its end.
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (end > 0) {
			text.delete(end - 1, end);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (address != null) {
			address.getText().clear();
		}
		return true;
	}
}
